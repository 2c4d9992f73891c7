/*
 * Stand-in for the imagelib bitmap library, which can't be had here: the load callback.
 */
package imagelib.bitmap.tools.io;

import android.graphics.Bitmap;

public interface BitmapLoadCallback {
    /**
     * The loaded bitmap, or null when the image can't be read.
     */
    void onBitmapLoaded(Bitmap bitmap);
}
