/*
 * Stand-in for the imagelib bitmap library, which can't be had here: the save callback.
 */
package imagelib.bitmap.tools.io.save.media;

import android.net.Uri;

public interface ImageSaveCallback {
    void onSaved(Uri uri);

    void onSaveFailed(Exception e);
}
