/*
 * Stand-in for the native library "aiimage" and the AI service behind it, which can't be had
 * here: a Robolectric shadow of AIImageProcess's native methods, named in robolectric.properties,
 * holding a plain in-process service. Its "effect" inverts the colours of the uploaded picture.
 * Every answer is computed from what it was sent; answer() lets a test ask for another result
 * kind or for faults, and reset() for a restart.
 */
package org.cyvirix.aiimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Implements(AIImageProcess.class)
public class ShadowAIImageProcess {
    private static final int FILE_NOT_FOUND = -101;
    private static final int UNKNOWN_UPLOAD = 1012;
    private static final int UNKNOWN_JOB = 1011;

    /** Every call the service received, in order: its name, then what it was sent. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public static volatile String baseUrl;

    private static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private static final Map<String, String> jobs = new ConcurrentHashMap<>();
    private static volatile String kind = "image";
    private static volatile int timeout = 30;
    private static int fault;
    private static int faults;

    /**
     * What the service answers from now on. kind is the result of a finished job: "image",
     * "json" (the picture's size), "images" (the effect and the original, in that order),
     * "noimages" (an empty list) or "pending" (a job that never finishes); timeoutSeconds is the
     * time a job is given. The next faultCount status and fetch calls answer faultCode instead.
     */
    public static synchronized void answer(String resultKind, int timeoutSeconds, int faultCode, int faultCount) {
        kind = resultKind;
        timeout = timeoutSeconds;
        fault = faultCode;
        faults = faultCount;
    }

    /**
     * Forgets everything, as a restarted service would.
     */
    public static synchronized void reset() {
        requests.clear();
        baseUrl = null;
        uploads.clear();
        jobs.clear();
        answer("image", 30, 0, 0);
    }

    @Implementation
    protected String request_image_upload_jni(Context context, String imagePath) {
        requests.add("upload " + imagePath);
        try {
            String uuid = UUID.randomUUID().toString();
            uploads.put(uuid, Files.readAllBytes(new File(imagePath).toPath()));
            return json(0, "uuid", uuid);
        } catch (IOException e) {
            return json(FILE_NOT_FOUND);
        }
    }

    @Implementation
    protected String request_image_process_jni(Context context, String process, String uuid, String config) {
        requests.add("process " + process + " " + uuid + " " + config);
        if (!uploads.containsKey(uuid)) {
            return json(UNKNOWN_UPLOAD);
        }
        String id = "job-" + UUID.randomUUID();
        jobs.put(id, uuid);
        return json(0, "id", id, "timeout", timeout);
    }

    @Implementation
    protected String request_image_status_jni(String id) {
        requests.add("status " + id);
        if (takeFault()) {
            return json(fault);
        }
        if (!jobs.containsKey(id)) {
            return json(UNKNOWN_JOB);
        }
        return json(0, "status", kind.equals("pending") ? "STARTED" : "OK",
                "type", kind.equals("noimages") ? "images" : kind);
    }

    /**
     * id is a job id, or "jobId?uuid=imageId" for one picture of an images result.
     */
    @Implementation
    protected byte[] request_image_processed_jni(String id, ImageResult imageResult) {
        requests.add("processed " + id);
        String[] parts = id.split("\\?uuid=");
        String upload = jobs.get(parts[0]);
        if (takeFault() || upload == null) {
            imageResult.error = upload == null ? UNKNOWN_JOB : fault;
            return null;
        }
        byte[] picture = uploads.get(upload);
        imageResult.error = 0;
        return parts.length > 1 && parts[1].endsWith("-original") ? picture : inverted(picture);
    }

    @Implementation
    protected String request_image_result_jni(String id) {
        requests.add("result " + id);
        String upload = jobs.get(id);
        if (takeFault() || upload == null) {
            return json(upload == null ? UNKNOWN_JOB : fault);
        }
        if (kind.equals("json")) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(uploads.get(upload), 0, uploads.get(upload).length, size);
            return json(0, "data", "{\"width\":" + size.outWidth + ",\"height\":" + size.outHeight + "}");
        }
        JSONArray images = new JSONArray();
        if (kind.equals("images")) {
            images.put(id + "-effect").put(id + "-original");
        }
        return json(0, "data", images);
    }

    @Implementation
    protected String request_image_cancel_jni(String id) {
        requests.add("cancel " + id);
        return json(jobs.remove(id) == null ? UNKNOWN_JOB : 0);
    }

    @Implementation
    protected void update_base_url_jni(String url) {
        requests.add("baseUrl " + url);
        baseUrl = url;
    }

    private static synchronized boolean takeFault() {
        if (faults <= 0) {
            return false;
        }
        faults--;
        return true;
    }

    /**
     * The answer {"result": result, name: value, ...}.
     */
    private static String json(int result, Object... namesAndValues) {
        try {
            JSONObject answer = new JSONObject().put("result", result);
            for (int i = 0; i < namesAndValues.length; i += 2) {
                answer.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            return answer.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The picture with the colours of every pixel inverted, as PNG bytes.
     */
    private static byte[] inverted(byte[] picture) {
        Bitmap source = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] ^= 0x00FFFFFF;
        }
        Bitmap result = Bitmap.createBitmap(pixels, source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        result.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
