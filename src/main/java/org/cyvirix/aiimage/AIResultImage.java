/*
 * Result holding one encoded image as raw bytes, which are decoded to a Bitmap only when getBitmap
 * is called.
 */
package org.cyvirix.aiimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

public class AIResultImage extends AIResult {

	public AIResultImage() {
		super();
		this.resultType = AIResult.ResultType.AI_RESULT_TYPE_IMAGE;
	}
	
	public AIResultImage(byte[] imageBytes) {
		super();
		this.resultType = AIResult.ResultType.AI_RESULT_TYPE_IMAGE;
		// Stores the caller's array, not a copy.
		this.imageBytes = imageBytes;
	}

	private byte[] imageBytes;

	public byte[] getImageBytes() {
		return imageBytes;
	}

	public void setImageBytes(byte[] imageBytes) {
		this.imageBytes = imageBytes;
	}
	
	public Bitmap getBitmap()
	{
		// Returns null when the bytes cannot be decoded, and throws NullPointerException if no
		// bytes were ever set.
		return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
	}

	@Override
	@NonNull
	public String toString() {
		return "AIResultImage [resultType=" + resultType + "]";
	}
	
}
