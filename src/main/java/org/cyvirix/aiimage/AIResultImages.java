/*
 * Result holding several encoded images as a list of byte arrays. getBitmap decodes one entry by
 * index and getBitmaps decodes all of them, with a fresh decode on every call.
 */
package org.cyvirix.aiimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class AIResultImages extends AIResult {

	public AIResultImages() {
		super();
		this.resultType = AIResult.ResultType.AI_RESULT_TYPE_IMAGES;
	}
	
	public AIResultImages(ArrayList<byte[]> images) {
		super();
		this.resultType = AIResult.ResultType.AI_RESULT_TYPE_IMAGES;
		this.images = images;
	}

	private ArrayList<byte[]> images;
	
	public ArrayList<byte[]> getImages() {
		return images;
	}

	public void setImages(ArrayList<byte[]> images) {
		this.images = images;
	}
	
	public Bitmap getBitmap(int i)
	{
		// An index past the end gives null; a negative index reaches images.get and throws.
		if ( i >= images.size() )
			return null;
		byte[] imageBytes = images.get(i);
		return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
	}
	
	public ArrayList<Bitmap> getBitmaps()
	{
		// Presized to the image count.
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>(images.size());
		for ( byte[] imageBytes : images ) {
			// An undecodable entry adds null, so each bitmap keeps the same position as its bytes
			// in images.
			bitmaps.add(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
		}
		return bitmaps;
	}

	@Override
	@NonNull
	public String toString() {
		// Throws NullPointerException if images was never set.
		return "AIResultImages [resultType=" + resultType + ", images count: " + images.size() + "]";
	}
	
	
	
}
