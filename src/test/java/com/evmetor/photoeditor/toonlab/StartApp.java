/*
 * Command-line entry run as a test. It reads the photo path from -Dphoto, plays the full path with
 * effect 0 through MainJobTest's helpers and saves the bitmap that AIResultActivity shows as a
 * lossless PNG. A path that is missing or is not a file stops it before the app starts.
 */
package com.evmetor.photoeditor.toonlab;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: the README's start command. Runs the app under Robolectric from its launcher on
 * the photo given as -Dphoto=PATH with the first effect, and writes the AI result it shows to
 * -Dout (target/ai-result.png unless given).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File photo = new File(System.getProperty("photo", ""));
        // An unset or wrong property names no file, so the run fails here with a usage message
        // that echoes what was given.
        if (!photo.isFile()) {
            throw new IllegalArgumentException("give a photo file: -Dphoto=PATH (was '" + photo + "')");
        }
        Bitmap result = MainJobTest.shownResult(MainJobTest.runFromLauncher(photo, 0));
        // Made absolute so that the printed location does not depend on the working directory.
        File out = new File(System.getProperty("out", "target/ai-result.png")).getAbsoluteFile();
        try (OutputStream stream = new FileOutputStream(out)) {
            result.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("AI result: " + out + " (" + result.getWidth() + "x" + result.getHeight() + ")");
    }
}
