/*
 * Size cap for loaded photos taken from the display metrics: a 1080 by 2340 display gives 2340 in
 * either orientation.
 */
package common.effect.ai.base.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class TempFileHelper {

    /**
     * The longer side of this device's display, in pixels: the largest a loaded photo may be.
     */
    public static int getMaxImageSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
