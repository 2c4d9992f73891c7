/*
 * Drives AIImageProcess under Robolectric against ShadowAIImageProcess, an in-process service
 * whose effect inverts each pixel's colours, so the 64 by 48 photo of rgb(30, 160, 220) must come
 * back as about rgb(225, 95, 35). Every success or error the listener gets is appended to heard in
 * arrival order. A test waits for the n-th answer with heard(n) and counts what reached the
 * service with sent(), which reads the shadow's static request log. That log, the shadow's uploads
 * and jobs, and the chosen answer kind are static, so each test starts from reset() and calls
 * answer() before the request it should shape.
 */
package org.cyvirix.aiimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import org.cyvirix.aiimage.AIImageError.ErrorCode;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import support.Idle;

@RunWith(RobolectricTestRunner.class)
public class AIImageProcessTest {
    /**
     * The listener callbacks write this list while the test polls it through Idle.until, hence a
     * copy-on-write list; index n - 1 holds the n-th answer.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    private final Bitmap photo = picture(Color.rgb(30, 160, 220), 64, 48);
    private AIImageProcess client;

    @Before
    public void startTheServiceAndClient() {
        // The shadow's state is static and outlives a test, so uploads, jobs, the request log and
        // any faults set by answer() are wiped first.
        ShadowAIImageProcess.reset();
        client = newClient();
    }

    private AIImageProcess newClient() {
        // Both callbacks feed the same list, so a test tells a result from an error only by
        // casting the answer it waits for.
        return new AIImageProcess(RuntimeEnvironment.getApplication(), new AIImageProcess.ImageProcessListener() {
            @Override
            public void onSuccess(AIResult result) {
                heard.add(result);
            }

            @Override
            public void onError(AIImageError error) {
                heard.add(error);
            }
        });
    }

    private static Bitmap picture(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The n-th answer the listener heard, waiting for it. */
    private Object heard(int n) throws InterruptedException {
        // Fails with "no answer n" when Idle.until runs out of rounds without n answers; n counts
        // from 1 over every client made in the test, since newClient shares heard.
        assertTrue("no answer " + n, Idle.until(() -> heard.size() >= n));
        return heard.get(n - 1);
    }

    private static long sent(String call) {
        // The trailing space keeps "process" from also counting the shadow's "processed <id>"
        // fetches.
        return ShadowAIImageProcess.requests.stream().filter(r -> r.startsWith(call + " ")).count();
    }

    private static void assertInvertedPhoto(Bitmap result) {
        assertEquals(64, result.getWidth());
        assertEquals(48, result.getHeight());
        // The centre pixel must be within 7 of 255 minus each source channel: 255 - 30 = 225 red,
        // 255 - 160 = 95 green, 255 - 220 = 35 blue.
        int pixel = result.getPixel(32, 24);
        assertTrue(Math.abs(Color.red(pixel) - 225) < 8 && Math.abs(Color.green(pixel) - 95) < 8
                && Math.abs(Color.blue(pixel) - 35) < 8);
    }

    private static void assertError(ErrorCode code, int refCode, Object answer) {
        // A result arriving instead of an error fails here with a ClassCastException.
        assertEquals(code, ((AIImageError) answer).mCode);
        assertEquals(refCode, ((AIImageError) answer).mRefCode);
    }

    @Test
    public void processImageAnswersWithTheEffectPicture() throws Exception {
        assertEquals(ErrorCode.AIIMAGE_SUCCESS, client.processImage(photo, "cartoon"));
        // The first job is still running, so the second call is expected to be refused at once
        // rather than queued.
        assertEquals(ErrorCode.AIIMAGE_BUSY, client.processImage(photo, "cartoon"));

        AIResultImage result = (AIResultImage) heard(1);
        assertInvertedPhoto(result.getBitmap());
        // The shadow names jobs "job-" plus a random UUID, so this checks that the result carries
        // the job id rather than the upload's UUID.
        assertTrue(result.uuid.startsWith("job-"));
    }

    @Test
    public void processImageRefusesAMissingTypeOrPicture() {
        // Recycled before use, to check that a bitmap whose pixels are gone is rejected just as
        // null is.
        Bitmap recycled = picture(Color.RED, 4, 4);
        recycled.recycle();

        assertEquals(ErrorCode.AIIMAGE_UNSUPPORTED_TYPE, client.processImage(photo, ""));
        assertEquals(ErrorCode.AIIMAGE_UNSUPPORTED_TYPE, client.processImage(photo, null));
        assertEquals(ErrorCode.AIIMAGE_IMAGE_INVALID, client.processImage(null, "cartoon"));
        assertEquals(ErrorCode.AIIMAGE_IMAGE_INVALID, client.processImage(recycled, "cartoon"));
    }

    @Test
    public void resultCacheAnswersAgainUntilForcedOrCleared() throws Exception {
        // The test counts the files in this folder under the app's external cache dir to see what
        // the client cached.
        File processed = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "processed");
        client.processImage(photo, "cartoon");
        heard(1);
        client.processImage(photo, "cartoon");
        // The repeat is answered from the cache: still one upload, one process call and one cached
        // file.
        assertInvertedPhoto(((AIResultImage) heard(2)).getBitmap());
        assertEquals(1, sent("upload"));
        assertEquals(1, sent("process"));
        assertEquals(1, processed.list().length);

        // force = true skips the cache and a different config misses it, so each sends a process
        // call, 3 in all; the config reaches the service verbatim at the end of the request text.
        client.processImage(photo, "cartoon", true);
        heard(3);
        client.processImage(photo, "cartoon", "{\"strength\":2}");
        heard(4);
        assertEquals(3, sent("process"));
        assertTrue(ShadowAIImageProcess.requests.stream().anyMatch(r -> r.endsWith(" {\"strength\":2}")));

        client.clearProcessedImages();
        // clearProcessedImages empties the folder in the background, hence the wait; after it, the
        // same request must go to the service again.
        assertTrue(Idle.until(() -> processed.list().length == 0));
        client.processImage(photo, "cartoon");
        heard(5);
        assertEquals(4, sent("process"));
    }

    @Test
    public void unfinishedJobIsResumedNotStartedAgain() throws Exception {
        // With a job that never finishes, the first client polls its status and is released while
        // the job still runs.
        ShadowAIImageProcess.answer("pending", 30, 0, 0);
        client.processImage(photo, "cartoon");
        assertTrue(Idle.until(() -> sent("status") > 0));
        client.releaseAndClean();

        ShadowAIImageProcess.answer("image", 30, 0, 0);
        AIImageProcess again = newClient();
        // The fresh client must pick up the stored job: with the service now answering "image",
        // the picture arrives with still just one upload and one process call. heard(1) is this
        // client's, as the released one never answered.
        again.processImage(photo, "cartoon");

        assertInvertedPhoto(((AIResultImage) heard(1)).getBitmap());
        assertEquals(1, sent("upload"));
        assertEquals(1, sent("process"));
    }

    @Test
    public void uploadTheServiceForgotIsRefusedOnceThenSentAgain() throws Exception {
        client.processImage(photo, "cartoon");
        heard(1);
        // Drops the service's uploads and jobs while the client still holds its upload's UUID,
        // like a service that restarted.
        ShadowAIImageProcess.reset();

        client.processImage(photo, "cartoon", true);
        // force skips the result cache. The process call then gets 1012 for an unknown upload, and
        // the client must answer with that error instead of uploading again.
        assertError(ErrorCode.AIIMAGE_SERVER_ERROR, 1012, heard(2));
        assertEquals(0, sent("upload"));

        // The next forced try must upload anew, so the client must have dropped the UUID the
        // service refused.
        client.processImage(photo, "cartoon", true);
        assertInvertedPhoto(((AIResultImage) heard(3)).getBitmap());
        assertEquals(1, sent("upload"));
    }

    @Test
    public void networkErrorsAreRetriedThreeTimesOthersNot() throws Exception {
        // Code 7 lies below 200, a network error by the mapping tested last. The retries must
        // outlast three faulting status or fetch calls.
        ShadowAIImageProcess.answer("image", 30, 7, 3);
        client.processImage(photo, "cartoon");
        assertInvertedPhoto(((AIResultImage) heard(1)).getBitmap());

        // Four faults in a row exhaust the retries, and code 7 is reported.
        ShadowAIImageProcess.answer("image", 30, 7, 4);
        client.processImage(photo, "cartoon", true);
        assertError(ErrorCode.AIIMAGE_NETWORK_ERROR, 7, heard(2));

        long checks = sent("status");
        // Code 500 is an HTTP error, reported after a single status call with no retry.
        ShadowAIImageProcess.answer("image", 30, 500, 1);
        client.processImage(photo, "cartoon", true);
        assertError(ErrorCode.AIIMAGE_HTTP_ERROR, 500, heard(3));
        assertEquals(checks + 1, sent("status"));
    }

    @Test
    public void jobPastItsTimeoutFails() throws Exception {
        // A timeout of 0 seconds with a job that stays STARTED must end in a timeout error instead
        // of endless polling.
        ShadowAIImageProcess.answer("pending", 0, 0, 0);

        client.processImage(photo, "cartoon");

        assertEquals(ErrorCode.AIIMAGE_TIMEOUT, ((AIImageError) heard(1)).mCode);
    }

    @Test
    public void jsonAndImagesResultKinds() throws Exception {
        // The json kind answers {"width":64,"height":48}, read from the upload's bounds without
        // decoding its pixels.
        ShadowAIImageProcess.answer("json", 30, 0, 0);
        client.processImage(photo, "describe");
        JSONObject json = new JSONObject(((AIResultJson) heard(1)).getJsonStr());
        assertEquals(64, json.getInt("width"));
        assertEquals(48, json.getInt("height"));

        // The images kind lists "<id>-effect" and "<id>-original". The shadow returns the
        // untouched bytes only for a picture id ending in -original, so the second bitmap keeps
        // the photo's colour.
        ShadowAIImageProcess.answer("images", 30, 0, 0);
        client.processImage(photo, "variants");
        List<Bitmap> images = ((AIResultImages) heard(2)).getBitmaps();
        assertEquals(2, images.size());
        assertInvertedPhoto(images.get(0));
        assertEquals(Color.rgb(30, 160, 220), images.get(1).getPixel(32, 24), 0x080808);

        // An empty list of pictures must come back as a server error with code 1010.
        ShadowAIImageProcess.answer("noimages", 30, 0, 0);
        client.processImage(photo, "none");
        assertError(ErrorCode.AIIMAGE_SERVER_ERROR, 1010, heard(3));
    }

    @Test
    public void inpaintSendsTheMaskWithAPictureOrAnUpload() throws Exception {
        // The mask is 16 by 12, smaller than the 64 by 48 photo.
        Bitmap mask = picture(Color.WHITE, 16, 12);
        assertEquals(ErrorCode.AIIMAGE_SUCCESS, client.processInpaint(photo, null, mask));
        assertEquals(ErrorCode.AIIMAGE_BUSY, client.processInpaint(photo, null, mask));
        assertInvertedPhoto(((AIResultImage) heard(1)).getBitmap());

        // The request text is "process inpaint <uuid> <config>". A limit of 4 keeps the config
        // JSON whole even if it holds spaces, so process[2] is the upload's UUID and process[3] is
        // the config.
        String[] process = ShadowAIImageProcess.requests.stream().filter(r -> r.startsWith("process inpaint "))
                .findFirst().get().split(" ", 4);
        // The mask travels inside the config as Base64. Its first bytes 0x89 'P' 'N' 'G' are the
        // PNG signature, and its width of 16 shows it was sent unscaled.
        byte[] png = Base64.decode(new JSONObject(process[3]).getString("mask"), Base64.DEFAULT);
        Bitmap sentMask = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(16, sentMask.getWidth());
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));

        // Passing the earlier UUID in place of a picture must reuse that upload, so the upload
        // count stays at 1.
        assertEquals(ErrorCode.AIIMAGE_SUCCESS, client.processInpaint(null, process[2], mask));
        assertInvertedPhoto(((AIResultImage) heard(2)).getBitmap());
        assertEquals(1, sent("upload"));

        assertEquals(ErrorCode.AIIMAGE_IMAGE_INVALID, client.processInpaint(null, "", mask));
        assertEquals(ErrorCode.AIIMAGE_IMAGE_INVALID, client.processInpaint(photo, null, null));
    }

    @Test
    public void cancelledJobIsCancelledAtTheServiceAndNeverAnswers() throws Exception {
        ShadowAIImageProcess.answer("pending", 30, 0, 0);
        client.processImage(photo, "cartoon");
        assertTrue(Idle.until(() -> sent("status") > 0));

        client.cancelProcess();

        assertTrue(Idle.until(() -> sent("cancel") == 1));
        // Once the cancel has reached the service, the answer switches to a finished picture.
        // Idle.until(() -> false) then runs all 300 rounds so that any leftover status poll would
        // find it, yet no answer may arrive.
        ShadowAIImageProcess.answer("image", 30, 0, 0);
        Idle.until(() -> false);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void jobStartedAfterACancelHearsItsOwnAnswer() throws Exception {
        ShadowAIImageProcess.answer("pending", 30, 0, 0);
        client.processImage(photo, "cartoon");
        assertTrue(Idle.until(() -> sent("status") > 0));
        // Time for the cancelled job to queue its next status check.
        Thread.sleep(200);

        client.cancelProcess();
        ShadowAIImageProcess.answer("image", 30, 0, 0);
        // The new job must be accepted straight after the cancel, and the one answer heard must be
        // its own picture, with nothing from the cancelled job.
        assertEquals(ErrorCode.AIIMAGE_SUCCESS, client.processImage(photo, "cartoon"));

        assertInvertedPhoto(((AIResultImage) heard(1)).getBitmap());
    }

    @Test
    public void releasedClientCanNotProcess() {
        client.releaseAndClean();

        assertEquals(ErrorCode.AIIMAGE_IMAGE_THREAD_FAIL, client.processImage(photo, "cartoon"));
    }

    @Test
    public void baseUrlReachesTheServiceUnlessEmpty() {
        // Only the first, non-empty URL may reach the service; the empty and null ones must be
        // dropped before the native call.
        client.updateBaseUrl("https://ai.example.test/v2/");
        client.updateBaseUrl("");
        client.updateBaseUrl(null);

        assertEquals("https://ai.example.test/v2/", ShadowAIImageProcess.baseUrl);
        assertEquals(1, sent("baseUrl"));
    }

    @Test
    public void internalErrorsMapByRange() {
        // Internal codes map by range: 1000 (like 1010 and 1012 above) to a server error, 200 to
        // 999 to HTTP errors, 199 and below (like 7) to network errors, and -1 to a local error.
        // The internal code is kept as mRefCode.
        assertError(ErrorCode.AIIMAGE_SERVER_ERROR, 1000, client.internalError2Public(1000));
        assertError(ErrorCode.AIIMAGE_HTTP_ERROR, 200, client.internalError2Public(200));
        assertError(ErrorCode.AIIMAGE_HTTP_ERROR, 999, client.internalError2Public(999));
        assertError(ErrorCode.AIIMAGE_NETWORK_ERROR, 199, client.internalError2Public(199));
        assertError(ErrorCode.AIIMAGE_LOCAL_ERROR, -1, client.internalError2Public(-1));
    }
}
