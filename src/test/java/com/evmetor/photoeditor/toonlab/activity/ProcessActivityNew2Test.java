/*
 * Drives ProcessActivityNew2 through Robolectric with a 60 by 40 photo and the Sketch material. It
 * covers loading, the no-network tip, failure and Retry, reselecting, the back arrow and back key,
 * saving and sharing, ad requests and the picture view's own state. AI requests go to
 * ShadowAIImageProcess, whose request log the tests read. picShow finds the view that
 * EnhanceProcessor adds over the layout.
 */
package com.evmetor.photoeditor.toonlab.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evmetor.photoeditor.toonlab.MainJobTest;
import com.evmetor.photoeditor.toonlab.R;
import com.evmetor.photoeditor.toonlab.view.ViewAIPicShowNew2;

import common.ads.manager.nativead.NativeManager;
import common.ads.manager.reward.RewardAdManager;
import common.effect.ai.base.material.AiEffectMaterial;

import org.cyvirix.aiimage.ShadowAIImageProcess;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;

import support.Idle;

@RunWith(RobolectricTestRunner.class)
public class ProcessActivityNew2Test {
    /**
     * The name becomes the page title, the key fills the watch-ad tip, and the effect data is what
     * the reselect intent must carry.
     */
    private final AiEffectMaterial material = new AiEffectMaterial("Sketch", "sketch", "sketch");

    @Before
    public void restartTheAIService() {
        // Resets the shadow's static state so that request logs and scripted answers do not leak
        // between tests.
        ShadowAIImageProcess.reset();
    }

    private ActivityController<ProcessActivityNew2> open() throws Exception {
        // Gives the same extras that AISinglePhotoSelectorActivity sends, so the screen starts as
        // it would after a pick.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProcessActivityNew2.class)
                .putExtra("uri", Uri.fromFile(MainJobTest.photoFile(60, 40))).putExtra("ai_material", material);
        return Robolectric.buildActivity(ProcessActivityNew2.class, intent).setup();
    }

    private static ViewAIPicShowNew2 picShow(ProcessActivityNew2 activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // EnhanceProcessor adds the picture view with addContentView after the layout, so it is
        // the last child of the content frame.
        return (ViewAIPicShowNew2) content.getChildAt(content.getChildCount() - 1);
    }

    private static void tap(ProcessActivityNew2 activity, int id) {
        Idle.tap(activity.findViewById(id));
    }

    private static void pressBack(ProcessActivityNew2 activity) {
        // Both events are needed: Activity starts tracking the back key on key-down and calls
        // onBackPressed only on the tracked key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void withoutPhotoTheScreenTellsAndCloses() {
        // No uri extra, so the screen has no photo to load.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProcessActivityNew2.class)
                .putExtra("ai_material", material);
        ProcessActivityNew2 activity = Robolectric.buildActivity(ProcessActivityNew2.class, intent).setup().get();

        // The screen reports the missing photo in a toast and finishes within the same setup pass.
        assertEquals("Sorry, can't find your image!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsThePhotoWithTheEffectNameAndGo() throws Exception {
        ProcessActivityNew2 activity = open().get();

        // loading_image is hidden once the photo has loaded, which has happened by the end of
        // setup.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_image).getVisibility());
        assertTrue(picShow(activity).isShow());
        assertEquals("Sketch", ((TextView) activity.findViewById(R.id.empty_title)).getText().toString());
        assertEquals("Go", ((Button) activity.findViewById(R.id.btn_enhance_watch_ad)).getText().toString());
        // srcBmpFromUser keeps the photo at its own 60 pixel width.
        assertEquals(60, activity.srcBmpFromUser.getWidth());
    }

    @Test
    public void goWithoutNetworkShowsTheTipForThreeSecondsAndSendsNothing() throws Exception {
        ProcessActivityNew2 activity = open().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device reports itself offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        tap(activity, R.id.btn_enhance_watch_ad);

        View tip = activity.findViewById(R.id.picshow_tips_error);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(activity.getString(R.string.no_network_tip),
                ((TextView) activity.findViewById(R.id.picshow_txt_error)).getText().toString());
        // The tip is still shown after 2900 ms of main-looper time and gone at 3000, which pins
        // its life at three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, tip.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, tip.getVisibility());
        // Real time for any background work to send a request before the log is checked for being
        // empty.
        Thread.sleep(200);
        assertTrue(ShadowAIImageProcess.requests.isEmpty());
    }

    @Test
    public void failureOffersRetryAndTheBackKeyFirstClosesThePhotoTip() throws Exception {
        ProcessActivityNew2 activity = open().get();
        Button go = activity.findViewById(R.id.btn_enhance_watch_ad);
        View photoTip = activity.findViewById(R.id.photpselector_tips);
        // As the assertions show, this scripted answer makes the first Go end in failure and the
        // next one succeed.
        ShadowAIImageProcess.answer("image", 30, 1500, 1);

        tap(activity, R.id.btn_enhance_watch_ad);

        // Failure arrives through a posted runnable, so the test waits for the button text to turn
        // to Retry.
        assertTrue(Idle.until(() -> "Retry".equals(go.getText().toString())));
        assertEquals(View.VISIBLE, photoTip.getVisibility());
        // The first back press only closes the photo tip that showFailure opened, and the screen
        // keeps running.
        pressBack(activity);
        assertEquals(View.GONE, photoTip.getVisibility());
        assertFalse(activity.isFinishing());

        // Retry is the same button. The second run's image reaches AIResultActivity as a file path
        // in resultBmp, and then the screen finishes.
        tap(activity, R.id.btn_enhance_watch_ad);
        Intent started = MainJobTest.awaitStartedActivity(activity);
        assertEquals(AIResultActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getStringExtra("resultBmp"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoTipReselectsOrCancels() throws Exception {
        ProcessActivityNew2 activity = open().get();
        View photoTip = activity.findViewById(R.id.photpselector_tips);
        // Opens the tip directly on the view, without a failed run.
        picShow(activity).showPhotoSelectorTip();
        tap(activity, R.id.phtoseletor_cancel);
        assertEquals(View.GONE, photoTip.getVisibility());

        picShow(activity).showPhotoSelectorTip();
        // Got it starts the selector with the same material, AIBoxFirstOpenGallery false and
        // reselect true, and then finishes.
        tap(activity, R.id.phtoseletor_gotit);

        Intent reselect = shadowOf(activity).getNextStartedActivity();
        assertEquals(AISinglePhotoSelectorActivity.class.getName(), reselect.getComponent().getClassName());
        assertEquals("sketch", ((AiEffectMaterial) reselect.getSerializableExtra("ai_material")).getEffectData());
        assertFalse(reselect.getBooleanExtra("AIBoxFirstOpenGallery", true));
        assertTrue(reselect.getBooleanExtra("reselect", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backArrowOpensTheEffectList() throws Exception {
        ProcessActivityNew2 activity = open().get();

        // The back arrow fires onBack, which EnhanceProcessor forwards as onBackToList, and the
        // screen answers by starting HomeActivity.
        tap(activity, R.id.view_back_processing);

        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backKeyCancelsTheRunningJobAndCloses() throws Exception {
        ProcessActivityNew2 activity = open().get();
        // This answer keeps the job pending, and the status requests in the log show that the job
        // is running.
        ShadowAIImageProcess.answer("pending", 30, 0, 0);
        tap(activity, R.id.btn_enhance_watch_ad);
        assertTrue(Idle.until(() -> ShadowAIImageProcess.requests.stream().anyMatch(r -> r.startsWith("status"))));

        // With no tip open, the view does not use the press, so EnhanceProcessor cancels the job,
        // releases the client and the screen finishes.
        pressBack(activity);

        // The cancel is sent without blocking, so the test waits until a request starting with
        // "cancel job-" appears in the log.
        assertTrue(Idle.until(() -> ShadowAIImageProcess.requests.stream().anyMatch(r -> r.startsWith("cancel job-"))));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedPictureIsShared() throws Exception {
        ProcessActivityNew2 activity = open().get();

        // topToShare saves the given bitmap and opens ShareActivity with the saved file's URI.
        activity.topToShare(activity.srcBmpFromUser);

        assertEquals("picture save successfully", ShadowToast.getTextOfLatestToast());
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File saved = new File(((Uri) share.getParcelableExtra("uri")).getPath());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name));
        // Saved pictures go into a folder named after the app inside the public Pictures
        // directory.
        assertEquals(folder, saved.getParentFile());
        try (InputStream in = new FileInputStream(saved)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the file was written as JPEG.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }

        // Opening ShareActivity with the same intent must start a chooser whose inner ACTION_SEND
        // carries that URI as EXTRA_STREAM.
        ShareActivity shareScreen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        Intent chooser = shadowOf(shareScreen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(share.getParcelableExtra("uri"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void failedSaveStaysOnTheScreen() throws Exception {
        ProcessActivityNew2 activity = open().get();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name));
        folder.getParentFile().mkdirs();
        // A plain file where the app folder should be keeps the folder from being created, so the
        // save fails.
        assertTrue(folder.createNewFile());

        activity.topToShare(activity.srcBmpFromUser);

        // On a failed save nothing is started and the screen stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void everyResumeAsksForANativeAd() throws Exception {
        ActivityController<ProcessActivityNew2> controller = open();
        NativeManager ads = controller.get().getNativeManger();
        // Counted after setup, so the loads that setup itself asked for do not affect the check.
        int before = ads.getLoadRequests();

        // One pause and resume must add exactly one native ad load.
        controller.pause().resume();

        assertEquals(before + 1, ads.getLoadRequests());
        // The screen's reward manager is the shared instance registered under "ai_reward".
        assertSame(RewardAdManager.getInstance("ai_reward"), controller.get().getReWardAdManager());
    }

    @Test
    public void viewShowsTheWatchAdTipAndItsOwnState() throws Exception {
        ProcessActivityNew2 activity = open().get();
        ViewAIPicShowNew2 view = picShow(activity);

        // The tip text is get_watch_ad_tip formatted with the material key "sketch".
        view.showWatchAdTip();
        assertEquals(View.VISIBLE, view.tWatchAd.getVisibility());
        assertEquals(activity.getString(R.string.get_watch_ad_tip, "sketch"), view.tWatchAd.getText().toString());
        view.hideWatchAdTip();
        // Hiding leaves the tip INVISIBLE, not GONE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, view.tWatchAd.getVisibility());
        view.setIconFreeShow();
        assertEquals(View.VISIBLE, view.icon_free.getVisibility());
        view.hide();
        assertFalse(view.isShow());
        // With the view hidden and no tip open, backKey returns false, which lets EnhanceProcessor
        // go on to dismiss.
        assertFalse(view.backKey());
    }
}
