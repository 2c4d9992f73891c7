/*
 * Pairs an error category for an image operation with a numeric reference code.
 */
package org.cyvirix.aiimage;

public class AIImageError {
	
	public ErrorCode mCode;
	/**
	 * Stays 0 until assigned directly; the constructor sets only mCode.
	 */
	public int mRefCode;
	
	public AIImageError(ErrorCode mCode) {
		super();
		this.mCode = mCode;
	}



	public enum ErrorCode {
		AIIMAGE_SUCCESS,
		AIIMAGE_UNSUPPORTED_TYPE,
		AIIMAGE_BUSY,
		AIIMAGE_TIMEOUT,
		AIIMAGE_IMAGE_INVALID,
		AIIMAGE_IMAGE_THREAD_FAIL,
		AIIMAGE_NETWORK_ERROR,
		AIIMAGE_HTTP_ERROR,
		AIIMAGE_SERVER_ERROR,
		AIIMAGE_LOCAL_ERROR,		
		AIIMAGE_UNKNOWN_ERROR,
	};
}
