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
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
            int longer = bitmap == null ? 0 : Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longer > maxSize) {
                float scale = maxSize / (float) longer;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
        } catch (IOException | RuntimeException e) {
            bitmap = null;
        }
        callback.onBitmapLoaded(bitmap);
    }
}
