/*
 * Fixed distribution-channel name, returned as it is with no lookup at run time.
 */
package common.effect.ai.base.config;

public class AppChannel {
    private static final String CHANNEL = "googleplay";

    /**
     * The channel this build of the app is published on.
     */
    public static String getChannel() {
        return CHANNEL;
    }
}
