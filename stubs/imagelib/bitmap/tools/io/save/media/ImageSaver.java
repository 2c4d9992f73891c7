/*
 * Stand-in for the imagelib bitmap library, which can't be had here: writes a bitmap as a file
 * under a public folder of the external storage.
 */
package imagelib.bitmap.tools.io.save.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageSaver {

    /**
     * Writes the bitmap in the given format to folder/folderName and hands on the file's uri, or
     * the reason it could not be written.
     */
    public static void saveImage(Context context, Bitmap bitmap, SaveFolder folder, String folderName,
                                 Bitmap.CompressFormat format, ImageSaveCallback callback) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(folder.directory), folderName);
        File file = new File(dir, "IMG_" + System.currentTimeMillis()
                + (format == Bitmap.CompressFormat.JPEG ? ".jpg" : format == Bitmap.CompressFormat.PNG ? ".png" : ".webp"));
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("can't make " + dir);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(format, 95, out)) {
                    throw new IOException("can't encode the picture");
                }
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            callback.onSaveFailed(e);
            return;
        }
        callback.onSaved(Uri.fromFile(file));
    }
}
