/*
 * Stand-in for the imagelib bitmap library, which can't be had here: decodes an image uri
 * through the ContentResolver, no larger than asked.
 */
package imagelib.bitmap.tools.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

    /**
     * Decodes the image at uri so that its longer side is at most maxSize and hands it to the
     * callback, or null when it can't be read.
     */
    public static void loadBitmap(Context context, Uri uri, int maxSize, BitmapLoadCallback callback) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(context, uri, options);
            int longer = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (longer / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            bitmap = longer > 0 ? decode(context, uri, options) : null;
            if (bitmap != null && Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSize) {
                float scale = maxSize / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
        } catch (IOException | RuntimeException e) {
            bitmap = null;
        }
        callback.onBitmapLoaded(bitmap);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
