/*
 * Helpers that let Robolectric tests wait for background work and click views: until polls a
 * condition while advancing the main looper's clock, and tap spaces clicks at least a second
 * apart.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Idle {
    private static long lastTap = Long.MIN_VALUE;

    /**
     * Taps the view the way a user would, a second after the last tap: the app's click guard
     * outlives each test, whose clock starts again.
     */
    public static void tap(View view) {
        long wait = lastTap + 1000 - SystemClock.elapsedRealtime();
        if (wait > 0) {
            SystemClock.sleep(wait);
        }
        view.performClick();
        // The time is stamped after the click, so whatever the click itself took counts toward the
        // next second.
        lastTap = SystemClock.elapsedRealtime();
    }

    /**
     * Lets background threads work and the main looper's clock run until done holds; false when
     * it never does.
     */
    public static boolean until(BooleanSupplier done) throws InterruptedException {
        // Runs up to 300 rounds. Each round gives background threads 20 ms of real sleep and
        // delayed posts 500 ms of main-looper time, so it gives up after about 6 s of wall time
        // and 150 s of looper time.
        for (int i = 0; i < 300; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // One last check, so work that finished during the final round still counts.
        return done.getAsBoolean();
    }
}
