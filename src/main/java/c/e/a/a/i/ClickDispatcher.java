/*
 * One time-based gate: letThrough records the time of each click it accepts and refuses any click
 * that comes within 500 ms of it.
 */
package c.e.a.a.i;

import android.os.SystemClock;

/**
 * Lets a click through unless it comes less than MIN_INTERVAL after the last click it let
 * through.
 */
public class ClickDispatcher {
    public static final ClickDispatcher instance = new ClickDispatcher();

    private static final long MIN_INTERVAL = 500;
    /**
     * Long.MIN_VALUE marks "no click yet". letThrough tests for it before using the interval,
     * since now minus MIN_VALUE overflows.
     */
    private long lastClickTime = Long.MIN_VALUE;

    public synchronized boolean letThrough() {
        long now = SystemClock.elapsedRealtime();
        long sinceLast = now - lastClickTime;
        // With the last accepted click at 1000 ms, a click at 1400 gives 400 and is refused, and
        // one at 1500 gives 500 and passes. A refused click leaves lastClickTime alone, so taps
        // every 300 ms pass at 0, 600 and 1200.
        if (lastClickTime != Long.MIN_VALUE && sinceLast >= 0 && sinceLast < MIN_INTERVAL) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
