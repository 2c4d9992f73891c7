/*
 * Sends a bitmap through a remote processing service using native calls that return JSON or bytes.
 * The JPEG encoding of the bitmap is hashed to MD5, checked against on-disk caches, uploaded,
 * submitted for a processing type, polled, and its result fetched. The public entry points set
 * per-job fields and post a PREPROCESS message. Each step reads those fields and posts the next
 * step, so the fields are state shared by the one running job. Under the cache path, request/
 * holds serialized upload and process requests for an hour, and processed/ holds serialized
 * results keyed by MD5 and type. Success and failure both go through notify methods, which call
 * the listener and reset the fields.
 */
package org.cyvirix.aiimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one job at a time as a chain of messages on a single HandlerThread, so every step and all
 * cache file access happen in order on that thread. Each step schedules the next through a helper
 * that returns when mProcessing is false, which is how cancelProcess stops the chain, or when the
 * step's job has been replaced by a newer one.
 */
public class AIImageProcess {
    private final boolean DEBUG = false;
    private final String TAG = "AI-Library";

    /**
     * Message what codes for the handler steps. CANCELPROCESS, REMOVEREUQESTCACHE, CLEARCACHE and
     * CLEARPROCESSED are sent with arg1 left at 0, so the job filter in handleMessage lets them
     * run whichever job is current.
     */
    private final int PREPROCESS = 0;
    private final int REQUESTUPLOAD = 1;
    private final int REQUESTPROCESS = 2;
    private final int CHECKSTATUS = 3;
    private final int FETCHRESULT = 4;
    private final int CANCELPROCESS = 5;
    private final int CHECKSTATUSORNEW = 6;
    private final int REMOVEREUQESTCACHE = 7;
    private final int CLEARCACHE = 8;
    private final int CLEARPROCESSED = 9;

    /**
     * Retry budget for the whole job. mRetry is reset only at job start and in the notify methods,
     * so status checks, resume checks and fetches all draw on these three retries.
     */
    private final int MAXRETRY = 3;
    private final long MILLISECONDS = 1000;
    /**
     * Delay before each status poll and before a retried resume check or fetch: 3 * 1000 = 3000
     * ms.
     */
    private final long CHECKINTERVAL = 3 * MILLISECONDS;
    /**
     * In seconds; it is multiplied by MILLISECONDS wherever mProcessTimeout is set, giving 30000 ms.
     */
    private final long DEFAULTPROCESSTIMEOUT = 30;
    /**
     * Lifetime of request cache entries: 3600 * 1000 = 3600000 ms, one hour. On read it is
     * compared with the stored request date; when clearing, with the file's modification time.
     */
    private final long RESULTKEEPTIME = 3600 * MILLISECONDS;

    /**
     * True while a job owns the per-job fields below. The entry points set it on the caller's
     * thread. cancelProcess, releaseAndClean or the notify methods clear it. Until then a second
     * job is refused with AIIMAGE_BUSY.
     */
    private boolean mProcessing;
    /**
     * Counts the jobs started; each job's step messages carry its number in arg1.
     */
    private volatile int mJobId;
    /**
     * The job whose step the handler thread is running.
     */
    private int mStepJobId;
    /**
     * Server id of the running process. It is set when REQUESTPROCESS succeeds or a cached request
     * is resumed, and cancelProcess sends a cancel only when it is non-empty.
     */
    private String mProcessingUUID = "";
    /**
     * Lowercase hex MD5 of the JPEG written in PREPROCESS. Joined with "_" and the type, it names
     * the result and request cache files; joined with "_upload", it names the upload cache file.
     * It stays empty for inpaint by uuid.
     */
    private String mProcessingMD5;
    private String mProcessingType;
    /**
     * Taken from the "cache" flag of the process reply, default true. FETCHRESULT writes to
     * processed/ only when this is true and caches aren't ignored.
     */
    private boolean mIsCacheResult = true;
    /**
     * When true, PREPROCESS skips the result and request cache lookups, and no process request or
     * result is saved. uploadImage still reuses and saves upload entries.
     */
    private boolean mIsIgnoreCache = false;
    /**
     * Start time in epoch ms for the timeout in checkStatus. It is set at job start and reset when
     * the process request is accepted, so a fresh process's polling time counts from acceptance.
     */
    private long mProcessTime;
    /**
     * Poll deadline in ms: the server's "timeout" seconds times 1000, or 30000 by default.
     */
    private long mProcessTimeout;
    private int mRetry;
    private String mCachePath;

    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private ImageProcessListener mImageProcessListener;
    private Context mContext;

    public AIImageProcess(Context context, ImageProcessListener listener) {
        // Only the application context is kept; it is passed to the native upload and process
        // calls and used by clearCachedImages.
        mContext = context.getApplicationContext();
        mCachePath = getCachePath(context);
        // add extra cache directory
        new File(mCachePath + "/request/").mkdirs();
        // With the line above, creates both subdirectories up front, because saveRequestCache and
        // cacheResult open files in them without creating parents. mkdirs does nothing if they
        // already exist.
        new File(mCachePath + "/processed/").mkdirs();

        mImageProcessListener = listener;
        // One background thread runs every step, poll and cache read and write. The handler
        // therefore never runs two messages at once, and the blocking native calls stay off the
        // caller's thread.
        mHandlerThread = new HandlerThread("AI");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                // A step of a job that was cancelled and replaced by a newer one is dropped.
                if (message.arg1 != 0 && message.arg1 != mJobId)
                    return;
                // Records which job this step belongs to, so isStaleStep can stop a step that is
                // still running when a newer job starts. Maintenance messages set it to 0.
                mStepJobId = message.arg1;
                switch (message.what) {
                    case PREPROCESS:
                        File imgFile;
                        String imgMD5;
                        try {
                            // The JPEG goes to a temp file named img_*.jpg at quality 75;
                            // clearCachedImages later deletes files of that name pattern. A null
                            // or recycled bitmap throws here and ends the job with a local error.
                            imgFile = File.createTempFile("img_", ".jpg");
                            Bitmap bitmap = message.getData().getParcelable("bitmap");

                            FileOutputStream imgStream = new FileOutputStream(imgFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, imgStream);
                            imgStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            AIImageError error = new AIImageError(AIImageError.ErrorCode.AIIMAGE_LOCAL_ERROR);
                            // FileNotFoundException is tested first because it is a subclass of
                            // IOException. Other exceptions leave the reference code unset.
                            if (e instanceof FileNotFoundException)
                                error.mRefCode = -101;
                            else if (e instanceof IOException)
                                error.mRefCode = -103;
                            notifyFailedAndClear(error);
                            break;
                        }

                        // The hash covers the encoded JPEG bytes, so the cache key depends on the
                        // pixels and the fixed quality, not on the Bitmap object.
                        imgMD5 = getFileMD5(imgFile);
                        if (imgMD5 == null) {
                            AIImageError error = new AIImageError(AIImageError.ErrorCode.AIIMAGE_LOCAL_ERROR);
                            error.mRefCode = -103;
                            notifyFailedAndClear(error);
                            break;
                        }
                        mProcessingMD5 = imgMD5;

                        // The order matters: a finished result wins over a pending request, and
                        // either wins over a new upload. Example: with MD5 m and type t,
                        // processed/m_t.bin is tried first, then request/m_t.txt.
                        if (!mIsIgnoreCache) {
                            AIResult oldResult = checkCachedResult(mProcessingMD5 + "_" + mProcessingType);
                            if (oldResult != null) {
                                notifySuccessAndClear(oldResult);
                                break;
                            }
                        }

                        if (!mIsIgnoreCache) {
                            RequestCache cacheRequest = checkValidRequestCache(mProcessingMD5 + "_" + mProcessingType);
                            if (cacheRequest != null) {
                                // The cached entry's value is replaced in memory with this job's
                                // new temp file. If CHECKSTATUSORNEW must start over, it uploads
                                // the current JPEG.
                                cacheRequest.setReqValue(imgFile.getAbsolutePath());
                                checkStatusOrNew(cacheRequest, 0);
                                break;
                            }
                        }

                        // Falls through to upload when caches are ignored or both lookups miss.
                        // uploadImage may still skip the network if an upload entry for this MD5
                        // exists.
                        requestUpload(imgFile.getAbsolutePath(), message.getData().getString("extraJson"));
                        break;

                    case REQUESTUPLOAD:
                        String uuid = null;
                        try {
                            String imgPath = message.getData().getString("imgPath");
                            String extraJson = message.getData().getString("extraJson");
                            // uploadImage returns null only after it has already reported the
                            // failure, so this case just stops.
                            uuid = uploadImage(imgPath);
                            if (uuid == null) {
                                break;
                            }

                            requestProcess( uuid, extraJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                            AIImageError error = new AIImageError(AIImageError.ErrorCode.AIIMAGE_LOCAL_ERROR);
                            if (e instanceof FileNotFoundException)
                                error.mRefCode = -101;
                            else if (e instanceof IOException)
                                error.mRefCode = -103;
                            // JSON parse errors thrown inside uploadImage also land here, with no
                            // reference code set.
                            notifyFailedAndClear(error);
                        }
                        break;

                    case REQUESTPROCESS:
                        String uploadUuid = message.getData().getString("uuid");
                        String extraJson = message.getData().getString("extraJson");
                        try {
                            // The native call returns a JSON string. "result" 0 means the request
                            // was accepted and carries an "id" to poll.
                            String requestResult = request_image_process_jni(mContext, mProcessingType, uploadUuid, extraJson);
                            JSONObject jsonObject = new JSONObject(requestResult);
                            int errno = jsonObject.getInt("result");

                            if (errno == 0) {
                                String processId = jsonObject.getString("id");
                                mProcessingUUID = processId;
                                mProcessTime = new Date().getTime();
                                // Example: a reply with "timeout": 60 gives 60000 ms; without the
                                // key, 30 * 1000 = 30000 ms.
                                mProcessTimeout = MILLISECONDS * jsonObject.optLong("timeout", DEFAULTPROCESSTIMEOUT);
                                mIsCacheResult = jsonObject.optBoolean("cache", true);

                                // checkStatus only posts a delayed message, so the request cache
                                // entry below is written before the first poll runs on this same
                                // thread.
                                checkStatus(processId);
                                if (!mIsIgnoreCache)
                                    saveRequestCache(processId, mProcessingType, uploadUuid, mProcessingMD5 + "_" + mProcessingType);
                            } else {
                                // For errno 1012 the upload entry for this image is dropped, so a
                                // later job uploads the image again instead of reusing the old
                                // uuid.
                                if (errno == 1012)
                                    removeRequestCache(mProcessingMD5 + "_" + "upload");
                                notifyFailedAndClear(internalError2Public(errno));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AIImageError error = new AIImageError(AIImageError.ErrorCode.AIIMAGE_LOCAL_ERROR);
                            error.mRefCode = -102;
                            notifyFailedAndClear(error);
                        }
                        break;

                    case CHECKSTATUSORNEW:
                        // Resumes a process saved by an earlier job for the same MD5 and type.
                        final RequestCache cacheRequest = (RequestCache)message.obj;
                        try {
                            // Set before the status call so that cancelProcess can cancel the
                            // resumed process.
                            mProcessingUUID = cacheRequest.getReqId();
                            String requestResult = request_image_status_jni(cacheRequest.getReqId());
                            JSONObject jsonObject = new JSONObject(requestResult);
                            int errno = jsonObject.getInt("result");

                            if (errno == 0) {
                                // Unlike CHECKSTATUS, any status other than OK, STARTED or PENDING
                                // is treated as a dead request. The image is then uploaded again,
                                // without the extra JSON the first request carried.
                                String processStatus = jsonObject.getString("status");
                                if (processStatus.equals("OK")) {
                                    // success, fetch result
                                    fetchResult(cacheRequest.getReqId(), jsonObject.optString("type", "image"), 0);
                                } else if (processStatus.equals("STARTED") || processStatus.equals("PENDING")) {
                                    // continue check status
                                    checkStatus(cacheRequest.getReqId());
                                } else {
                                    // send new request, upload image
                                    requestUpload(cacheRequest.getReqValue(), null);
                                }
                            } else {
                                AIImageError error = internalError2Public(errno);
                                // HTTP and server errors start over with a new upload. Network
                                // errors retry this check after 3000 ms while the retry budget
                                // lasts. Any other error ends the job. Example: with mRetry at 0,
                                // three network errors are retried and the fourth fails.
                                if (error.mCode == AIImageError.ErrorCode.AIIMAGE_HTTP_ERROR ||
                                        error.mCode == AIImageError.ErrorCode.AIIMAGE_SERVER_ERROR) {
                                    // send new request
                                    requestUpload(cacheRequest.getReqValue(), null);
                                } else if (error.mCode == AIImageError.ErrorCode.AIIMAGE_NETWORK_ERROR && mRetry < MAXRETRY) {
                                    // continue check status
                                    mRetry = mRetry + 1;
                                    checkStatusOrNew(cacheRequest, 1 * CHECKINTERVAL);
                                } else {
                                    notifyFailedAndClear(error);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AIImageError error = new AIImageError(AIImageError.ErrorCode.AIIMAGE_LOCAL_ERROR);
                            error.mRefCode = -102;
                            notifyFailedAndClear(error);
                        }
                        break;

                    case CHECKSTATUS:
                        // check status
                        try {
                            // message.obj holds the process id passed to checkStatus.
                            String requestResult = request_image_status_jni((String)message.obj);
                            JSONObject jsonObject = new JSONObject(requestResult);
                            int errno = jsonObject.getInt("result");
                            if (errno == 0) {
                                String processStatus = jsonObject.getString("status");
                                // Every status other than OK keeps polling, so a job whose process
                                // never reports OK ends through the timeout in checkStatus.
                                if (processStatus.equals("OK")) {
                                    // success, fetch result
                                    fetchResult((String)message.obj, jsonObject.optString("type", "image"), 0);
                                } else {
                                    // continue check status
                                    checkStatus((String)message.obj);
                                }
                            } else {
                                AIImageError error = internalError2Public(errno);
                                // Only network errors are retried; checkStatus applies the timeout
                                // again before rescheduling.
                                if (error.mCode == AIImageError.ErrorCode.AIIMAGE_NETWORK_ERROR && mRetry < MAXRETRY) {
                                    // continue check status
                                    mRetry = mRetry + 1;
                                    checkStatus((String)message.obj);
                                } else {
                                    notifyFailedAndClear(error);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AIImageError error = new AIImageError(AIImageError.ErrorCode.AIIMAGE_LOCAL_ERROR);
                            error.mRefCode = -102;
                            notifyFailedAndClear(error);
                        }
                        break;

                    case FETCHRESULT:
                        AIResult finalResult = null;
                        String processId = message.getData().getString("uuid");
                        String type = message.getData().getString("type");
                        // The type comes from the status reply, "image" by default, so it is never
                        // null. An unknown type leaves finalResult null and ends in
                        // AIIMAGE_UNSUPPORTED_TYPE below.
                        if (type.equals("image")) {
                            ImageResult imageResult = new ImageResult();
                            // The native call returns the bytes and writes its error code into
                            // imageResult; 0 means success.
                            byte[] imageBinary = request_image_processed_jni(processId, imageResult);
                            if (imageResult.error == 0) {
                                finalResult = new AIResultImage(imageBinary);
                            } else {
                                if (internalError2Public(imageResult.error).mCode
                                        == AIImageError.ErrorCode.AIIMAGE_NETWORK_ERROR && mRetry < MAXRETRY) {
                                    // continue fetch result
                                    mRetry = mRetry + 1;
                                    fetchResult(processId, type, 1 * CHECKINTERVAL);
                                } else {
                                    notifyFailedAndClear(internalError2Public(imageResult.error));
                                }
                                // Leaves the switch and skips the success and unsupported-type
                                // handling below, whether a retry was scheduled or the job failed.
                                break;
                            }
                        } else if (type.equals("json") || type.equals("images")) {
                            try {
                                // For json and images a JSON reply is fetched first. For json, its
                                // "data" string is the result; for images, "data" is an array of
                                // image uuids, each fetched as binary.
                                String requestResult = request_image_result_jni(processId);
                                JSONObject jsonObject = new JSONObject(requestResult);
                                int errno = jsonObject.getInt("result");
                                if (errno == 0) {
                                    if (type.equals("json"))
                                        finalResult = new AIResultJson(jsonObject.getString("data"));
                                    else {
                                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                                        // An empty array is reported as a server error with
                                        // reference code 1010.
                                        if (jsonArray.length() == 0) {
                                            AIImageError error = new AIImageError(AIImageError.ErrorCode.AIIMAGE_SERVER_ERROR);
                                            error.mRefCode = 1010;
                                            notifyFailedAndClear(error);
                                            break;
                                        }
                                        ArrayList<byte[]> resultList = new ArrayList<>();
                                        ArrayList<String> uuidList = new ArrayList<>();
                                        for (int i = 0; i < jsonArray.length(); i++)
                                            uuidList.add(jsonArray.getString(i));
                                        // Images are fetched in array order, and the head is
                                        // removed only on success. A failed fetch is retried at
                                        // once, with no delay and for any error code, within the
                                        // job's retry budget. Example: with mRetry at 0, three
                                        // failures are retried and a fourth fails the job.
                                        while (uuidList.size() > 0) {
                                            String imageUuid = uuidList.get(0);
                                            ImageResult imageResult = new ImageResult();
                                            byte[] images = request_image_processed_jni(processId + "?uuid=" + imageUuid, imageResult);
                                            if (imageResult.error == 0) {
                                                resultList.add(images);
                                                uuidList.remove(0);
                                            } else {
                                                if (mRetry < MAXRETRY)
                                                    mRetry = mRetry + 1;
                                                else {
                                                    notifyFailedAndClear(internalError2Public(imageResult.error));
                                                    return;
                                                }
                                            }
                                        }

                                        if (resultList.size() > 0)
                                            finalResult = new AIResultImages(resultList);
                                    }
                                } else {
                                    AIImageError error = internalError2Public(errno);
                                    // Same retry rule as the single-image path: network errors are
                                    // refetched after 3000 ms within the budget; other errors
                                    // fail.
                                    if (error.mCode == AIImageError.ErrorCode.AIIMAGE_NETWORK_ERROR && mRetry < MAXRETRY) {
                                        mRetry = mRetry + 1;
                                        fetchResult(processId, type, 1 * CHECKINTERVAL);
                                    } else {
                                        notifyFailedAndClear(error);
                                    }
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                AIImageError error = new AIImageError(AIImageError.ErrorCode.AIIMAGE_LOCAL_ERROR);
                                error.mRefCode = -102;
                                notifyFailedAndClear(error);
                                break;
                            }
                        }

                        // The result is written to cache before its uuid field is assigned, under
                        // the MD5 and type key. The listener receives it with the process id set.
                        if (finalResult != null) {
                            if (mIsCacheResult && !mIsIgnoreCache) {
                                cacheResult(finalResult, mProcessingMD5 + "_" + mProcessingType);
                            }
                            // process success
                            finalResult.uuid = processId;
                            notifySuccessAndClear(finalResult);
                        } else {
                            // unsupported result
                            notifyFailedAndClear(new AIImageError(AIImageError.ErrorCode.AIIMAGE_UNSUPPORTED_TYPE));
                        }
                        break;

                    case CANCELPROCESS:
                        try {
                            // Sent by cancelProcess with arg1 0, so it runs even after a newer job
                            // has started. No listener is called for a cancel.
                            String requestResult = request_image_cancel_jni((String)message.obj);
                            JSONObject jsonObject = new JSONObject(requestResult);
                            int errno = jsonObject.getInt("result");
                        } catch (JSONException ignored) { }
                        break;

                    case REMOVEREUQESTCACHE:
                        // Posted by removeRequestCache, so deletions run on this thread in order
                        // with the cache reads and writes of job steps.
                        String file = (String)message.obj;
                        File cacheFile = new File(mCachePath + "/request/", file + ".txt");
                        if (cacheFile.exists()) {
                            cacheFile.delete();
                        }
                        break;

                    case CLEARCACHE:
                        // Posted by releaseAndClean. It removes leftover temp JPEGs and request
                        // entries older than RESULTKEEPTIME.
                        clearCachedImages();
                        clearInvalidRequestCache();
                        break;

                    case CLEARPROCESSED:
                        // Deletes every cached result but leaves request entries alone, so a later
                        // job may still resume a process or reuse an upload.
                        File cacheDirectory = new File(mCachePath + "/processed/" );
                        File[] resultFiles = cacheDirectory.listFiles();
                        // listFiles returns null when the directory is missing or can't be read.
                        if (resultFiles == null)
                            break;
                        for (File resultFile: resultFiles) {
                            if (resultFile.isDirectory()) continue;
                            if (!resultFile.getName().endsWith(".bin")) continue;
                            resultFile.delete();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Prefers the external cache directory when external storage is mounted or built in; otherwise
     * it uses the internal cache directory. It is called once, from the constructor.
     */
    private String getCachePath(Context context) {
        String cachePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getAbsolutePath();
        } else {
            cachePath = context.getCacheDir().getAbsolutePath();
        }
        return cachePath;
    }

    /**
     * Turns each byte into two lowercase hex digits, padding single digits with 0. Example: 0x0A
     * gives "0a", and -1 & 0xFF = 255 gives "ff". Null or empty input returns null.
     */
    private static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Reads the file in 1024-byte chunks into an MD5 digest; a 16-byte digest becomes 32 hex
     * characters. It returns null if the path is not a regular file or any read fails, which
     * PREPROCESS reports as error -103.
     */
    private static String getFileMD5(File file) {
        if (!file.isFile()){
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer,  0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bytesToHexString(digest.digest());
    }

    /**
     * Returns the uuid of an upload of this image, reusing a cached upload under 1 hour old before
     * calling the network. Parse and I/O exceptions propagate to REQUESTUPLOAD.
     */
    private String uploadImage(final String imgPath) throws Exception {
        // check cached upload result
        RequestCache cacheUploadResult = checkValidRequestCache(mProcessingMD5 + "_" + "upload");
        if (cacheUploadResult != null){
            return cacheUploadResult.getReqId();
        }

        // The native upload returns JSON; "result" 0 carries the new "uuid".
        String uploadResult = request_image_upload_jni(mContext, imgPath);
        JSONObject jsonObject = new JSONObject(uploadResult);
        int errno = jsonObject.getInt("result");
        if (errno == 0) {
            String uid = jsonObject.getString("uuid");
            // The upload entry stores the image path as its value. It is keyed by MD5 alone, so an
            // identical image of any type reuses this uuid for an hour.
            saveRequestCache(uid, "upload", imgPath, mProcessingMD5 + "_" + "upload");
            return uid;
        } else {
            // Reports the failure itself and returns null, so the caller must not report again.
            notifyFailedAndClear(internalError2Public(errno));
        }

        return null;
    }

    private void saveRequestCache(final String reqId, final String reqType, final String reqValue, final String file) {
        File cacheFile = new File(mCachePath + "/request/", file + ".txt");
        RequestCache cacheRequest = new RequestCache(reqId, reqType, reqValue);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(cacheFile.getAbsolutePath());
            ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
            outputStream.writeObject(cacheRequest);
            outputStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private AIResult checkCachedResult(final String file) {
        if (file.length() == 0) return null;
        Object result;
        File cacheResultFile = new File(mCachePath + "/processed/", file + ".bin" );
        if (cacheResultFile.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(cacheResultFile.getAbsolutePath());
                ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
                result = objectInputStream.readObject();
                objectInputStream.close();
                return (AIResult)result;
            } catch (Exception e) {
                cacheResultFile.delete();
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Writes the result with Java object serialization, overwriting an older copy. Errors are
     * printed and ignored, and the success is still reported.
     */
    private void cacheResult(final AIResult result, final String file) {
        if (file.length() == 0) return;
        File cacheResultFile = new File(mCachePath + "/processed/", file + ".bin" );
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(cacheResultFile.getAbsolutePath());
            ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
            outputStream.writeObject(result);
            outputStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * All schedule helpers return without sending once mProcessing is false, which ends the chain
     * after a cancel or completion, and in a step of a replaced job.
     */
    private void requestUpload(final String imgPath, final String extraJson) {
        if (!mProcessing || isStaleStep()) return;

        Message message = Message.obtain();
        // Tags the message with the current job; handleMessage drops it if another job has begun
        // by the time it runs.
        message.arg1 = mJobId;
        message.what = REQUESTUPLOAD;
        Bundle bundle = new Bundle();
        bundle.putString("imgPath", imgPath);
        bundle.putString("extraJson", extraJson);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * Also called from the caller's thread by processInpaint with a uuid. There isStaleStep is
     * false, because it only applies on the handler thread.
     */
    private void requestProcess(final String uuid, final String extraJson) {
        if (!mProcessing || isStaleStep()) return;

        Message message = Message.obtain();
        message.arg1 = mJobId;
        message.what = REQUESTPROCESS;
        Bundle bundle = new Bundle();
        bundle.putString("uuid", uuid);
        bundle.putString("extraJson", extraJson);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    private void checkStatus(final String uuid) {
        if (!mProcessing || isStaleStep()) return;

        // The timeout is tested only here, when the next poll would be scheduled. Example: with
        // the default 30000 ms and polls 3000 ms apart, about ten polls run before
        // AIIMAGE_TIMEOUT.
        if (new Date().getTime() - mProcessTime > mProcessTimeout) {
            notifyFailedAndClear(new AIImageError(AIImageError.ErrorCode.AIIMAGE_TIMEOUT));
            return;
        }

        Message message = Message.obtain();
        message.arg1 = mJobId;
        message.what = CHECKSTATUS;
        message.obj = uuid;

        // This delay is also why the first poll comes 3000 ms after the process request.
        mHandler.sendMessageDelayed(message, CHECKINTERVAL);
    }

    /**
     * A delay of 0 or less sends at once, as for the first resume check from PREPROCESS. Network
     * retries pass 3000 ms.
     */
    private void checkStatusOrNew(RequestCache cacheRequest, long delay) {
        if (!mProcessing || isStaleStep()) return;

        Message message = Message.obtain();
        message.arg1 = mJobId;
        message.what = CHECKSTATUSORNEW;
        message.obj = cacheRequest;
        if (delay <= 0) {
            mHandler.sendMessage(message);
        } else {
            mHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * A delay of 0 or less sends at once, as after an OK status. Network retries pass 3000 ms.
     */
    private void fetchResult(final String uuid, final String type, long delay) {
        if (!mProcessing || isStaleStep()) return;

        Message message = Message.obtain();
        message.arg1 = mJobId;
        message.what = FETCHRESULT;
        Bundle bundle = new Bundle();
        bundle.putString("uuid", uuid);
        bundle.putString("type", type);
        message.setData(bundle);
        if (delay <= 0) {
            mHandler.sendMessage(message);
        } else {
            mHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * True on the handler thread while it runs a step of a job that has been replaced since the
     * step began.
     */
    private boolean isStaleStep() {
        return Thread.currentThread() == mHandlerThread && mStepJobId != mJobId;
    }

    /**
     * The listener fires only while the job is still marked processing, so a late result after
     * cancelProcess is dropped; the state is cleared either way, unless a newer job has replaced
     * this one. Removing the request cache entry here means only a job that never finished can be
     * resumed.
     */
    private void notifySuccessAndClear(AIResult result) {
        // Returning before anything changes keeps a stale step from calling the listener or
        // resetting fields that now belong to the newer job.
        if (isStaleStep()) return;
        if (mProcessing) {
            if (mImageProcessListener != null)
                mImageProcessListener.onSuccess(result);
        }

        // Resets every per-job field to its start value. mIsIgnoreCache is left as is; each entry
        // point sets it again.
        mProcessing = false;
        mProcessTime = 0;
        mProcessTimeout = DEFAULTPROCESSTIMEOUT * MILLISECONDS;
        mIsCacheResult = true;
        mRetry = 0;
        // The removal is posted with a name built before the MD5 and type are cleared below. An
        // empty MD5, as for inpaint by uuid or a failure before hashing, skips it.
        if (mProcessingMD5.length() > 0)
            removeRequestCache(mProcessingMD5 + "_" + mProcessingType);
        mProcessingUUID = "";
        mProcessingMD5 = "";
        mProcessingType = "";
    }

    /**
     * Same guard and reset as notifySuccessAndClear, but it calls onError.
     */
    private void notifyFailedAndClear(AIImageError error) {
        if (isStaleStep()) return;
        if (mProcessing) {
            if (mImageProcessListener != null)
                mImageProcessListener.onError(error);
        }

        mProcessing = false;
        mProcessTime = 0;
        mProcessTimeout = DEFAULTPROCESSTIMEOUT * MILLISECONDS;
        mIsCacheResult = true;
        mRetry = 0;
        if (mProcessingMD5.length() > 0)
            removeRequestCache(mProcessingMD5 + "_" + mProcessingType);
        mProcessingUUID = "";
        mProcessingMD5 = "";
        mProcessingType = "";
    }

    /**
     * Clearing mProcessing stops the schedule helpers, silences the listener for any step still
     * running, and lets a new job start at once. The server is asked to cancel only when a process
     * id is known. The fields are not reset here; the running step's notify call or the next entry
     * point resets them.
     */
    public void cancelProcess() {
        if (mProcessing) {
            mProcessing = false;
            if (mProcessingUUID.length() > 0) {
                Message message = Message.obtain();
                message.what = CANCELPROCESS;
                message.obj = mProcessingUUID;
                mHandler.sendMessage(message);
            }
        }
    }

    /**
     * Posted rather than run directly, so the cleanup happens on the handler thread after messages
     * already queued.
     */
    private void clearCache() {
        Message message = Message.obtain();
        message.what = CLEARCACHE;
        mHandler.sendMessage(message);
    }

    /**
     * Posted to the handler thread so the deletion can't interleave with a FETCHRESULT writing a
     * result file.
     */
    public void clearProcessedImages() {
        Message message = Message.obtain();
        message.what = CLEARPROCESSED;
        mHandler.sendMessage(message);
    }

    /**
     * Scans the context's internal cache directory, not mCachePath, deleting only files named
     * img_*.jpg, the names createTempFile gives in PREPROCESS.
     */
    private void clearCachedImages() {
        File cacheDirectory = mContext.getCacheDir( );
        File[] cacheFiles = cacheDirectory.listFiles();
        if (cacheFiles == null)
            return;
        for (File cacheFile: cacheFiles) {
            if (cacheFile.isDirectory()) continue;
            if (!cacheFile.getName().startsWith("img_")) continue;
            if (!cacheFile.getName().endsWith(".jpg")) continue;
            cacheFile.delete();
        }
    }

    /**
     * Uses each file's modification time. Because the test is >=, an entry exactly RESULTKEEPTIME
     * old is deleted.
     */
    private void clearInvalidRequestCache() {
        File cacheDirectory = new File(mCachePath + "/request/" );
        File[] cacheFiles = cacheDirectory.listFiles();
        if (cacheFiles == null)
            return;
        for (File cacheFile: cacheFiles) {
            if (cacheFile.isDirectory()) continue;
            if (!cacheFile.getName().endsWith(".txt")) continue;
            Date lastModifiedDate = new Date(cacheFile.lastModified());
            if (new Date().getTime() - lastModifiedDate.getTime() >= RESULTKEEPTIME) {
                cacheFile.delete();
            }
        }
    }

    /**
     * Returns the deserialized entry only while its stored date is under an hour old. Example: an
     * entry dated 3599000 ms ago is returned; at 3600000 ms the sum no longer exceeds now, so the
     * file is deleted and null returned. Unreadable or wrongly typed files are deleted too.
     */
    private RequestCache checkValidRequestCache(final String file) {
        Object result;
        File cacheRequest = new File(mCachePath + "/request/", file + ".txt" );
        if (cacheRequest.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(cacheRequest.getAbsolutePath());
                ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
                result = objectInputStream.readObject();
                objectInputStream.close();
                if (result != null) {
                    RequestCache requestCache = (RequestCache)result;
                    Date requestDate = requestCache.getReqDate();
                    if (requestDate.getTime() + RESULTKEEPTIME > new Date().getTime())
                        return requestCache;
                    cacheRequest.delete();
                }
            } catch (Exception e) {
                cacheRequest.delete();
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Does not delete directly but posts REMOVEREUQESTCACHE, so the file is removed after steps
     * already queued. An empty name is ignored.
     */
    private void removeRequestCache(final String file) {
        if (file.length() == 0) return;

        Message message = Message.obtain();
        message.what = REMOVEREUQESTCACHE;
        message.obj = file;
        mHandler.sendMessage(message);
    }

    /**
     * The clear message is posted before quitSafely, which still runs messages already due but
     * drops delayed ones such as pending polls. After this, the entry points that post PREPROCESS
     * get AIIMAGE_IMAGE_THREAD_FAIL.
     */
    public void releaseAndClean() {
        clearCache();
        mProcessing = false;
        if (mHandlerThread != null)
            mHandlerThread.quitSafely();
    }

    /**
     * Null or empty values are ignored; any other value is passed to the native layer.
     */
    public void updateBaseUrl(String baseUrl) {
        if (baseUrl == null || baseUrl.length() == 0)
            return;
        update_base_url_jni(baseUrl);
    }

    /**
     * No extra JSON; all caches are read and written.
     */
    public AIImageError.ErrorCode processImage(Bitmap bitmap, String type) {
        return processImage(bitmap, type, null, false);
    }

    /**
     * Supplying extraJson sets forceRecompute to true, so result and request caches are neither
     * read nor written.
     */
    public AIImageError.ErrorCode processImage(Bitmap bitmap, String type, String extraJson) {
        return processImage(bitmap, type, extraJson, true);
    }

    /**
     * forceRecompute true skips the result and request caches; false uses them.
     */
    public AIImageError.ErrorCode processImage(Bitmap bitmap, String type, Boolean forceRecompute) {
        return processImage(bitmap, type, null, forceRecompute);
    }

    /**
     * Runs the "inpaint" type on a bitmap, or on an earlier upload uuid, using a mask.
     */
    public AIImageError.ErrorCode processInpaint(Bitmap bitmap, String uuid, Bitmap mask) {
        if (mProcessing)
            return AIImageError.ErrorCode.AIIMAGE_BUSY;
        // Needs either a usable bitmap or a non-empty uuid, plus a usable mask. When both a bitmap
        // and a uuid are given, the bitmap is used.
        if ((uuid == null || uuid.equals(""))&& (bitmap == null || bitmap.isRecycled()))
            return AIImageError.ErrorCode.AIIMAGE_IMAGE_INVALID;
        if (mask == null || mask.isRecycled())
            return AIImageError.ErrorCode.AIIMAGE_IMAGE_INVALID;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(); //output stream
        mask.compress(Bitmap.CompressFormat.PNG, 100, bos);
        // The mask travels as base64 PNG inside the extra JSON, as {"mask":"..."}. NO_WRAP keeps
        // line breaks out of the JSON string.
        String extraJson = "{\"mask\":\"" + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP) + "\"}";

        mProcessing = true;
        mJobId++;
        mProcessTime = new Date().getTime();
        mProcessTimeout = DEFAULTPROCESSTIMEOUT * MILLISECONDS;
        // Inpaint never reads or writes result or request caches, though an upload of the bitmap
        // can still be reused through the upload cache.
        mIsCacheResult = false;
        mIsIgnoreCache = true;
        mRetry = 0;
        mProcessingMD5 = "";
        mProcessingType = "inpaint";

        if (bitmap != null) {
            Message message = Message.obtain();
            message.arg1 = mJobId;
            message.what = PREPROCESS;
            Bundle bundle = new Bundle();
            bundle.putParcelable("bitmap", bitmap);
            bundle.putString("extraJson", extraJson);
            message.setData(bundle);
            if (!mHandler.sendMessage(message)) {
                mProcessing = false;
                return AIImageError.ErrorCode.AIIMAGE_IMAGE_THREAD_FAIL;
            }
            return AIImageError.ErrorCode.AIIMAGE_SUCCESS;
        } else {
            // Goes straight to the process request with the given uuid. mProcessingMD5 stays
            // empty, so no cache file is named for this job.
            requestProcess(uuid, extraJson);
            return AIImageError.ErrorCode.AIIMAGE_SUCCESS;
        }
    }

    /**
     * Marks the job busy and bumps mJobId before posting, so steps of any earlier job are dropped
     * from here on.
     */
    private AIImageError.ErrorCode processImage(Bitmap bitmap, String type, String extraJson, Boolean forceRecompute) {
        if (mProcessing)
            return AIImageError.ErrorCode.AIIMAGE_BUSY;
        // Checks run in order: busy, then type, then bitmap. Example: a null bitmap passed while
        // another job runs returns AIIMAGE_BUSY.
        if (type == null || type.equals(""))
            return AIImageError.ErrorCode.AIIMAGE_UNSUPPORTED_TYPE;
        if (bitmap == null || bitmap.isRecycled())
            return AIImageError.ErrorCode.AIIMAGE_IMAGE_INVALID;

        mProcessing = true;
        mJobId++;
        mProcessTime = new Date().getTime();
        mProcessTimeout = DEFAULTPROCESSTIMEOUT * MILLISECONDS;
        mIsCacheResult = true;
        mIsIgnoreCache = forceRecompute;
        mRetry = 0;
        mProcessingMD5 = "";
        mProcessingType = type;

        Message message = Message.obtain();
        message.arg1 = mJobId;
        message.what = PREPROCESS;
        Bundle bundle = new Bundle();
        bundle.putParcelable("bitmap", bitmap);
        bundle.putString("extraJson", extraJson);
        message.setData(bundle);
        // sendMessage returns false once the looper has quit, as after releaseAndClean. The busy
        // flag is undone so a later call is not refused as busy.
        if (!mHandler.sendMessage(message)) {
            mProcessing = false;
            return AIImageError.ErrorCode.AIIMAGE_IMAGE_THREAD_FAIL;
        }
        return AIImageError.ErrorCode.AIIMAGE_SUCCESS;
    }

    /**
     * Maps native codes by range: 1000 and up is a server error, 200 to 999 HTTP, below 0 local,
     * and 0 to 199 network. Example: 1012 is a server error, 404 HTTP, -102 local, 7 network. The
     * raw code is kept in mRefCode.
     */
    public AIImageError internalError2Public(int innerErrorCode) {
        AIImageError.ErrorCode publicErrorCode = AIImageError.ErrorCode.AIIMAGE_UNKNOWN_ERROR;
        if (innerErrorCode >= 1000)
            publicErrorCode = AIImageError.ErrorCode.AIIMAGE_SERVER_ERROR;
        else if (innerErrorCode >= 200)
            publicErrorCode = AIImageError.ErrorCode.AIIMAGE_HTTP_ERROR;
        else if (innerErrorCode < 0)
            publicErrorCode = AIImageError.ErrorCode.AIIMAGE_LOCAL_ERROR;
        else
            publicErrorCode = AIImageError.ErrorCode.AIIMAGE_NETWORK_ERROR;

        AIImageError error = new AIImageError(publicErrorCode);
        error.mRefCode = innerErrorCode;
        return error;
    }

    /**
     * Callbacks run on the handler thread named "AI", not on the caller's thread. At most one
     * fires per job, because each notify method clears mProcessing before any later one is
     * reached.
     */
    public interface ImageProcessListener {
        void onSuccess(AIResult result);
        void onError(AIImageError error);
    }

    /**
     * Native entry points in the aiimage library. The string-returning ones reply with JSON whose
     * "result" code internalError2Public maps.
     */
    private native String request_image_upload_jni(Context context, String imagePath);
    private native String request_image_process_jni(Context context, String process, String uuid, String config);
    private native String request_image_status_jni(String uuid);
    private native byte[] request_image_processed_jni(String uuid, ImageResult imageResult);
    private native String request_image_cancel_jni(String uuid);
    private native void update_base_url_jni(String baseUrl);
    private native String request_image_result_jni(String uuid);

    static {
        // Loads the native library when the class is first initialized, before any instance can
        // call the methods above.
        System.loadLibrary("aiimage");
    }
}
