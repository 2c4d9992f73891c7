/*
 * Stand-in for the imagelib bitmap library, which can't be had here: the public folders that
 * ImageSaver writes into.
 */
package imagelib.bitmap.tools.io.save.media;

import android.os.Environment;

public enum SaveFolder {
    PICTURES(Environment.DIRECTORY_PICTURES);

    final String directory;

    SaveFolder(String directory) {
        this.directory = directory;
    }
}
