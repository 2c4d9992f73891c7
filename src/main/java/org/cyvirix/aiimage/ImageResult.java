package org.cyvirix.aiimage;

/**
 * Filled in by the native call that fetches a processed image.
 */
public class ImageResult {
    /**
     * 0 on success, otherwise an internal error code (see AIImageProcess.internalError2Public).
     */
    public int error;
}
