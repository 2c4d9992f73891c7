/*
 * Tests the two reward-ad panels on stock list-item layouts. WatchAdDialog plays an ad through a
 * RewardAdManager on each watch click and reports every stage to its listener. WatchAdGifDialog
 * maps its two buttons to apply and close. Every listener call is appended to heard, so each test
 * checks the order of events.
 */
package com.miribex.ui.rewardad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import common.ads.manager.reward.RewardAdManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardAdPanelsTest {
    /**
     * JUnit builds a new test instance for every test, so each one gets a fresh activity and an
     * empty event list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> heard = new ArrayList<>();

    @After
    public void adsWorkAgain() {
        // setFailure sets switches shared by every RewardAdManager user, so resetting them after
        // each test keeps a forced failure from reaching later tests.
        RewardAdManager.setFailure(false, false);
    }

    private WatchAdDialog watchAdDialog(RewardAdManager manager) {
        WatchAdDialog dialog = new WatchAdDialog(activity);
        // Borrows the two text views of simple_list_item_2 as the panel's controls, and the watch
        // tests click text1.
        dialog.setLayout(android.R.layout.simple_list_item_2, android.R.id.text1, android.R.id.text2);
        dialog.setRewardAdManager(manager, 5000);
        dialog.setShowAdActivity(activity);
        dialog.setOnWatchAdDialogListener(new WatchAdDialog.WatchAdListener() {
            @Override
            public void onAdStart() {
                heard.add("start");
            }

            @Override
            public void onRewardEarned() {
                heard.add("reward");
            }

            @Override
            public void onAdLoadFailed() {
                heard.add("loadFailed");
            }

            @Override
            public void onAdShowFailed() {
                heard.add("showFailed");
            }

            @Override
            public void onAdClose() {
                heard.add("close");
            }
        });
        return dialog;
    }

    @Test
    public void watchButtonPlaysARewardAdAndLoadsTheNext() {
        RewardAdManager manager = RewardAdManager.getInstance("panel");
        int loads = manager.getLoadRequests();
        WatchAdDialog dialog = watchAdDialog(manager);

        // Two clicks in a row each run a full start, reward, close cycle, so the dialog works
        // again after an ad closes.
        dialog.findViewById(android.R.id.text1).performClick();
        dialog.findViewById(android.R.id.text1).performClick();

        assertEquals(List.of("start", "reward", "close", "start", "reward", "close"), heard);
        // Each watch click plays an ad and then asks the manager for the next one, so two clicks
        // add two load requests.
        assertEquals(loads + 2, manager.getLoadRequests());
    }

    @Test
    public void adFailuresReachTheListener() {
        WatchAdDialog dialog = watchAdDialog(RewardAdManager.getInstance("panel"));

        // The first argument forces a load failure and the second a show failure, as the expected
        // order loadFailed then showFailed confirms.
        RewardAdManager.setFailure(true, false);
        dialog.findViewById(android.R.id.text1).performClick();
        RewardAdManager.setFailure(false, true);
        dialog.findViewById(android.R.id.text1).performClick();

        // A failed ad reports only its failure, with no start, reward or close.
        assertEquals(List.of("loadFailed", "showFailed"), heard);
    }

    @Test
    public void gifPanelButtonsReachTheListener() {
        WatchAdGifDialog dialog = new WatchAdGifDialog(activity);
        dialog.setLayout(android.R.layout.simple_list_item_2, android.R.id.text1, android.R.id.text2);
        dialog.setupView();
        dialog.setOnWatchAdGifDialogListener(new WatchAdGifDialog.WatchAdGifListener() {
            @Override
            public void onApply() {
                heard.add("apply");
            }

            @Override
            public void onClose() {
                heard.add("close");
            }
        });

        dialog.findViewById(android.R.id.text1).performClick();
        dialog.findViewById(android.R.id.text2).performClick();
        dialog.findViewById(android.R.id.text1).performClick();

        // text1 is apply and text2 is close, and the dialog still answers apply after close was
        // clicked.
        assertEquals(List.of("apply", "close", "apply"), heard);
    }
}
