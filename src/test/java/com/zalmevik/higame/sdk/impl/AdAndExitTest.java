/*
 * Robolectric tests of the reward-video lifecycle and of leaving the game. One test drives create,
 * request, show and destroy, and checks the listener's sequence of events. Another runs the
 * recommendation service and shows the float ball; destroy must then clear the token, the ball and
 * the account receiver and open ExitActivity, whose list and buttons act on the fetched apps. A
 * third checks that a failed fetch keeps the values from the previous one. Static state such as
 * Globle.appinfoList and higame.server is reset after every test.
 */
package com.zalmevik.higame.sdk.impl;

import static com.zalmevik.higame.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huanju.fs.sdk.HjAdClient;
import com.huanju.fs.sdk.listener.HjVideolistener;
import com.zalmevik.higame.sdk.HiGameSDK;
import com.zalmevik.higame.sdk.SdkTestSupport;
import com.zalmevik.higame.sdk.bean.HiGameSettings;
import com.zalmevik.higame.sdk.callback.AccountManagerReceiver;
import com.zalmevik.higame.sdk.exit.ExitActivity;
import com.zalmevik.higame.sdk.exit.GetRecommendIntentService;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.higame.sdk.view.FloatView;
import com.zalmevik.standin.server.PlatformServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The reward video ad and leaving the game, with the exit recommendations. */
@RunWith(RobolectricTestRunner.class)
public class AdAndExitTest {

    /**
     * Runs after each test, pass or fail, undoing the static ad, app-list and forum state.
     */
    @After
    public void tearDown() {
        HjAdClient.onDestroy();
        Globle.appinfoList = null;
        Globle.defaultBBSAddress = null;
        SdkTestSupport.server(); // points higame.server back at the server
    }

    @Test
    public void rewardVideoLoadsShowsAndIsReleased() {
        SdkTestSupport.server();
        HiGameSDK sdk = HiGameSDK.getInstance();
        sdk.init(SdkTestSupport.app(), new HiGameSettings.Builder().appKey(SdkTestSupport.APP_KEY)
                .appSecret(SdkTestSupport.APP_SECRET).adAppId("ad-app-1").build());
        List<String> heard = new ArrayList<>();
        sdk.createRewardVideo("reward-1", Robolectric.buildActivity(Activity.class).setup().get(), new HjVideolistener() {
            public void onAdLoaded() {
                heard.add("loaded");
            }

            public void onAdShow() {
                heard.add("show");
            }

            public void onReward() {
                heard.add("reward");
            }

            public void onAdClose() {
                heard.add("close");
            }

            public void onAdError(String message) {
                heard.add("error " + message);
            }
        });
        sdk.showRewardVideo(); // not loaded yet: nothing plays
        ShadowLooper.idleMainLooper();
        assertTrue(heard.isEmpty());
        sdk.requestRewardVideo();
        // Idling the main looper is what lets the load callback arrive before the check.
        ShadowLooper.idleMainLooper();
        assertEquals("[loaded]", heard.toString());
        sdk.showRewardVideo();
        sdk.showRewardVideo(); // played already: needs a new load
        ShadowLooper.idleMainLooper();
        // One show yields show, reward and close once, and the second show adds nothing.
        assertEquals("[loaded, show, reward, close]", heard.toString());
        // After destroy a new request brings no callback, so the count stays at four.
        sdk.onDestoryRewardVideo();
        sdk.requestRewardVideo();
        ShadowLooper.idleMainLooper();
        assertEquals(4, heard.size());
    }

    /** Runs the parameter service as the login screens start it; returns the code it sent. */
    private static int runRecommendService() {
        // A one-element array lets the anonymous receiver write the code; 0 means no answer yet,
        // so the service must send a code other than zero.
        int[] code = {0};
        Intent i = new Intent(SdkTestSupport.app(), GetRecommendIntentService.class)
                .putExtra(GetRecommendIntentService.KEY_RECEIVER, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        code[0] = resultCode;
                    }
                });
        // startCommand(0, 1) delivers the intent with start id 1; the result comes back through
        // the ResultReceiver on the main looper, which waitFor idles.
        Robolectric.buildService(GetRecommendIntentService.class, i).create().startCommand(0, 1);
        waitFor("service result", () -> code[0] != 0);
        return code[0];
    }

    /**
     * Scans Robolectric's list of registered receivers for any AccountManagerReceiver.
     */
    private static boolean accountReceiverRegistered(Application app) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof AccountManagerReceiver) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void destroyEndsTheSessionAndShowsTheExitApps() throws Exception {
        // Adds one recommended app on the server; it must come back as the last entry of
        // Globle.appinfoList, so last holds its index.
        SdkTestSupport.server().addExitRecommend("星际远征", "http://img.example/star.png", "http://apps.example/star");
        Application app = SdkTestSupport.initSdk();
        assertEquals(1, runRecommendService());
        int last = Globle.appinfoList.size() - 1;
        assertEquals("星际远征", Globle.appinfoList.get(last).getAppName());

        Globle.setToken("exit-token");
        // With overlay permission granted, showFloatView adds the ball at once instead of asking
        // for permission first.
        ShadowSettings.setCanDrawOverlays(true);
        // The float manager and Globle's window manager are statics; clearing them makes
        // showFloatView build the ball against this test's application.
        FloatViewManager.instance = null;
        Field wm = Globle.class.getDeclaredField("windowManager");
        wm.setAccessible(true);
        wm.set(null, null);
        HiGameSDK.getInstance().showFloatView(Robolectric.buildActivity(Activity.class).setup().get());
        ShadowWindowManagerImpl windows = Shadow.extract(Globle.getWindowManager());
        assertTrue(windows.getViews().stream().anyMatch(v -> v instanceof FloatView));
        assertTrue(accountReceiverRegistered(app));

        HiGameSDK.getInstance().destroy();
        assertNull(HiGameSDK.getInstance().getHiGameToken());
        assertFalse(windows.getViews().stream().anyMatch(v -> v instanceof FloatView));
        assertFalse(accountReceiverRegistered(app));
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(ExitActivity.class, exit).setup().get();
        ListView list = (ListView) screen.findViewById(ResourceUtil.getId("exit_app_list"));
        // The exit list shows every fetched app, so its count is last + 1.
        assertEquals(last + 1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(last, null, list);
        assertEquals("星际远征", ((TextView) row.findViewById(ResourceUtil.getId("tv_exit_app_name"))).getText().toString());
        // Clicking the recommended row must open its link with ACTION_VIEW, and the leave button
        // must finish the exit screen.
        list.performItemClick(row, last, last);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://apps.example/star", open.getDataString());
        screen.findViewById(ResourceUtil.getId("btn_exit_leave")).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recommendServiceAppliesTheServersParamsAndKeepsThemWhenTheFetchFails() {
        PlatformServer server = SdkTestSupport.server();
        String forum = server.baseUrl() + "/forum";
        SdkTestSupport.initSdk();
        assertEquals(1, runRecommendService());
        // A successful fetch sets the forum to the server's /forum page; the app list and show
        // count are kept to compare after the failed fetch.
        assertEquals(forum, Globle.defaultBBSAddress);
        List<?> apps = Globle.appinfoList;
        int shows = Globle.maxShowTime;

        System.setProperty("higame.server", "http://localhost:1"); // nothing answers
        // The service still reports code 1 when the fetch fails, and all three values must stay as
        // they were.
        assertEquals(1, runRecommendService());
        assertEquals(forum, Globle.defaultBBSAddress);
        assertEquals(apps, Globle.appinfoList);
        assertEquals(shows, Globle.maxShowTime);
    }
}
