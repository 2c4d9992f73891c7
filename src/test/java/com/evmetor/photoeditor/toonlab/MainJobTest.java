/*
 * End-to-end tests and shared helpers that drive the app through Robolectric, with
 * ShadowAIImageProcess answering the AI requests. runFromLauncher plays the whole path from
 * HomeActivity through the selector to ProcessActivityNew2 and returns the intent for
 * AIResultActivity. shownResult opens that screen and reads back its bitmap. StartApp and
 * ProcessActivityNew2Test reuse these static helpers.
 */
package com.evmetor.photoeditor.toonlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evmetor.photoeditor.toonlab.activity.AIResultActivity;
import com.evmetor.photoeditor.toonlab.activity.AISinglePhotoSelectorActivity;
import com.evmetor.photoeditor.toonlab.activity.HomeActivity;
import com.evmetor.photoeditor.toonlab.activity.ProcessActivityNew2;

import org.cyvirix.aiimage.ShadowAIImageProcess;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import support.Idle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainJobTest {

    @Before
    public void restartTheAIService() {
        // The shadow keeps static state, so it is cleared before each test to keep one test's
        // requests and scripted answers out of the next.
        ShadowAIImageProcess.reset();
    }

    @Test
    public void effectPhotoGoShowsTheInvertedPhoto() throws Exception {
        // Effect 0 is the first entry of the effect list.
        Bitmap result = shownResult(runFromLauncher(photoFile(200, 100), 0));

        assertEquals(200, result.getWidth());
        assertEquals(100, result.getHeight());
        // The photo is rgb(200, 40, 90) everywhere. Inverting each channel as 255 minus it gives
        // 55, 215 and 165, and the tolerance of 8 absorbs JPEG loss.
        int pixel = result.getPixel(100, 50);
        assertTrue(Math.abs(Color.red(pixel) - 55) < 8);
        assertTrue(Math.abs(Color.green(pixel) - 215) < 8);
        assertTrue(Math.abs(Color.blue(pixel) - 165) < 8);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void fullSizeResultReachesTheResultScreenWithinBindersLimit() throws Exception {
        Intent shown = runFromLauncher(photoFile(1200, 900), 0);

        // Writing the intent to a parcel measures what crosses the Binder on startActivity. A 1200
        // by 900 ARGB_8888 bitmap alone is 4,320,000 bytes, so under 1 MiB the result can only
        // travel as something small, such as the resultBmp file path.
        Parcel parcel = Parcel.obtain();
        shown.writeToParcel(parcel, 0);
        assertTrue("intent of " + parcel.dataSize() + " bytes", parcel.dataSize() < 1024 * 1024);
        assertEquals(1200, shownResult(shown).getWidth());
    }

    /**
     * A photo of one colour, as the user's picture file.
     */
    public static File photoFile(int width, int height) throws IOException {
        // One flat colour makes every pixel equal, so the centre pixel checked later stands for
        // the whole image and JPEG blocks add little error.
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 40, 90));
        // createTempFile gives a unique name on each call, so tests that make several photos do
        // not overwrite each other.
        File file = File.createTempFile("photo", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Plays the host and the user: launches HomeActivity, taps the effect, answers the system
     * picker with the photo, taps Go and returns the intent that opens AIResultActivity.
     */
    public static Intent runFromLauncher(File photo, int effect) throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Selecting a row only queues the selector's start intent on the home shadow; the selector
        // is built explicitly from it below.
        shadowOf(home.getListView()).performItemClick(effect);

        AISinglePhotoSelectorActivity selector = Robolectric.buildActivity(AISinglePhotoSelectorActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(selector).getNextStartedActivityForResult();
        // Answers the pick request as the system picker would, with a file URI in the result's
        // data.
        shadowOf(selector).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent processing = shadowOf(selector).getNextStartedActivity();
        // Clears the remaining queued starts, so a later look at this selector's shadow sees only
        // new ones.
        shadowOf(selector).clearNextStartedActivities();
        ProcessActivityNew2 process = Robolectric.buildActivity(ProcessActivityNew2.class, processing).setup().get();
        // btn_enhance_watch_ad is the button that reads Go, so this is the Go tap.
        Idle.tap(process.findViewById(R.id.btn_enhance_watch_ad));

        // The result comes back through a runnable posted to the main looper, so the start of the
        // result screen must be waited for, not read at once.
        Intent shown = awaitStartedActivity(process);
        assertNotNull("no result screen", shown);
        return shown;
    }

    /**
     * The picture that AIResultActivity shows when opened with the given intent.
     */
    public static Bitmap shownResult(Intent shown) {
        AIResultActivity resultScreen = Robolectric.buildActivity(AIResultActivity.class, shown).setup().get();
        ViewGroup content = resultScreen.findViewById(android.R.id.content);
        // getChildAt(0) works because AIResultActivity sets its ImageView as the only content
        // view.
        return ((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap();
    }

    /**
     * Waits for the next activity that the given one starts, or null.
     */
    public static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda store the intent it finds, since a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        // Each poll pops the next queued start and the loop stops at the first one; if Idle.until
        // gives up, the slot stays null.
        Idle.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void cancelledPickClosesTheSelector() {
        AISinglePhotoSelectorActivity selector = Robolectric.buildActivity(AISinglePhotoSelectorActivity.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(selector).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Drops the picker intent from the queue, so the null check below sees only starts that
        // follow the cancel.
        shadowOf(selector).clearNextStartedActivities();

        shadowOf(selector).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);

        // A cancelled result still reaches finish and starts nothing.
        assertTrue(selector.isFinishing());
        assertNull(shadowOf(selector).getNextStartedActivity());
    }
}
