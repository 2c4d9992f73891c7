/*
 * Log-only event tracking: track joins event, key and value with spaces under one tag, and
 * trackExposure logs the view's toString.
 */
package c.e.a.a.i;

import android.util.Log;
import android.view.View;

/**
 * Usage events. There is no analytics service, so they are written to the Android log.
 */
public class EventTracker {
    private static final String TAG = "EventTracker";

    public static void track(String event, String key, String value) {
        Log.i(TAG, event + " " + key + " " + value);
    }

    public static void trackExposure(View view) {
        Log.i(TAG, "exposure " + view);
    }
}
