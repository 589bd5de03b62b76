/*
 * Robolectric tests of the floating menu ball and the self-service web pages it opens. setUp
 * initialises the SDK, builds a game activity, sets a known token and clears the static float
 * manager and window manager, so each test's ball is built against its own application. touch, tap
 * and item drive the ball with synthetic motion events and find its menu entries by resource id;
 * page launches SelfServiceAccountActivity with a fun code and returns its WebView. The tests
 * cover the overlay-permission request, folding after three seconds, snapping to the nearer edge,
 * page URLs, the page's script interface, and the forum address.
 */
package com.zalmevik.higame.sdk.impl;

import static com.zalmevik.higame.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalmevik.higame.sdk.HiGameSDK;
import com.zalmevik.higame.sdk.SdkTestSupport;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.login.CommonDialogActivity;
import com.zalmevik.higame.sdk.login.LoginRegisterActivity;
import com.zalmevik.higame.sdk.login.RealNameActivity;
import com.zalmevik.higame.sdk.login.SelfServiceAccountActivity;
import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.higame.sdk.utils.SharePreUtil;
import com.zalmevik.higame.sdk.view.FloatView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The floating menu and the self-service pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class FloatAndPagesTest {
    private Application app;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.initSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Globle.setToken("page-token");
        // the ball and the window manager are kept in statics: start from this test's application
        FloatViewManager.instance = null;
        Field wm = Globle.class.getDeclaredField("windowManager");
        wm.setAccessible(true);
        wm.set(null, null);
    }

    @After
    public void tearDown() {
        // Clears static state that later tests would otherwise see.
        Globle.setToken(null);
        Globle.defaultBBSAddress = null;
        SdkTestSupport.server();
    }

    /** The floating balls among the windows (the game's own window is there too). */
    private static List<View> balls() {
        // Copies the shadow's view list, so the filter below leaves the window manager's own list
        // untouched.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(Globle.getWindowManager())).getViews());
        views.removeIf(v -> !(v instanceof FloatView));
        return views;
    }

    /** The finger at x on the screen; the ball follows it, so inside the ball it stays at 5. */
    private static void touch(View v, int action, float x) {
        // The event is made at x, then shifted by 5 - x, so its local x inside the ball is 5 while
        // the screen position stays x; for example x = 40 gives local x 5 at screen x 40.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 5, 0);
        e.offsetLocation(5 - x, 0);
        v.dispatchTouchEvent(e);
        // Recycling hands the event back to the pool once it has been dispatched.
        e.recycle();
    }

    /** A tap on the ball: down and up 3 px apart. */
    private static void tap(View ball) {
        touch(item(ball, "big"), MotionEvent.ACTION_DOWN, 5);
        touch(item(ball, "big"), MotionEvent.ACTION_UP, 8);
    }

    private static View item(View ball, String name) {
        return ball.findViewById(ResourceUtil.getId("imageView_" + name));
    }

    @Test
    public void floatMenuAsksForPermissionThenShowsTheBallAndOpensEachPage() {
        HiGameSDK.getInstance().showFloatView(game);
        // Without overlay permission the first call must start CommonDialogActivity for a result
        // with REQUEST_CODE_DIALOG and add no ball.
        ShadowActivity.IntentForResult ask = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(CommonDialogActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(HiGameSDKImpl.REQUEST_CODE_DIALOG, ask.requestCode);
        assertTrue(balls().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        HiGameSDK.getInstance().showFloatView(game);
        assertEquals(1, balls().size());
        View ball = balls().get(0);
        tap(ball);
        // names and funs run in parallel: clicking entry names[i] must open
        // SelfServiceAccountActivity with the extra fun set to funs[i], for example forum gives 4;
        // no entry here maps to 5.
        String[] names = {"cs", "me", "gift", "forum", "welfare"};
        int[] funs = {1, 2, 3, 4, 6};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], View.VISIBLE, item(ball, names[i]).getVisibility());
            item(ball, names[i]).performClick();
            Intent page = shadowOf(game).getNextStartedActivity();
            assertEquals(SelfServiceAccountActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(funs[i], page.getIntExtra("fun", 0));
        }
        // Moving the main looper clock forward three seconds runs the delayed fold.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, item(ball, "cs").getVisibility()); // folds after three seconds
        tap(ball); // one tap opens the folded menu again
        for (String name : names) {
            assertEquals(name, View.VISIBLE, item(ball, name).getVisibility());
        }
        tap(ball); // and one folds it
        assertEquals(View.GONE, item(ball, "cs").getVisibility());

        HiGameSDK.getInstance().hideFloatView(game);
        assertTrue(balls().isEmpty());
    }

    @Test
    public void ballSnapsToTheNearerEdge() {
        ShadowSettings.setCanDrawOverlays(true);
        HiGameSDK.getInstance().showFloatView(game);
        View big = item(balls().get(0), "big");
        // The drops below sit 40 px in from each edge, so a width above 100 puts them on different
        // halves of the screen.
        int width = FloatView.screenWidth;
        assertTrue(width > 100);
        // drops and edges pair up: a drop at width - 40 lies on the right half and snaps to x =
        // width, while a drop at 40 snaps to 0.
        float[] drops = {width - 40, 40};
        int[] edges = {width, 0};
        for (int i = 0; i < drops.length; i++) {
            touch(big, MotionEvent.ACTION_DOWN, 5);
            touch(big, MotionEvent.ACTION_MOVE, drops[i]);
            touch(big, MotionEvent.ACTION_UP, drops[i]);
            // Right after release the window x is the finger position minus the 5 px grab point,
            // for example 40 - 5 = 35; the snap comes only after the looper moves on 3.5 seconds.
            assertEquals((int) drops[i] - 5, Globle.getWindowParams().x);
            assertEquals(View.GONE, item(balls().get(0), "cs").getVisibility()); // a drag is no tap
            ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
            assertEquals(edges[i], Globle.getWindowParams().x);
            // The snapped position must also be stored in FloatViewManager.floatViewX.
            assertEquals(edges[i], FloatViewManager.floatViewX);
        }
        HiGameSDK.getInstance().hideFloatView(game);
    }

    private WebView page(int fun) {
        Activity a = Robolectric.buildActivity(SelfServiceAccountActivity.class,
                new Intent(app, SelfServiceAccountActivity.class).putExtra("fun", fun)).setup().get();
        return (WebView) a.findViewById(ResourceUtil.getId("webView"));
    }

    @Test
    public void selfServicePagesCarryTheTokenAndAnswerTheirScript() {
        // Indexed by fun - 1; fun 4 is the forum, whose address comes from the server, so its slot
        // is null and the loop skips it.
        String[] pages = {"service-new.html", "mine-new.html", "gift-new.html", null, "notice-new.html", "#/welfare"};
        for (int fun = 1; fun <= 6; fun++) {
            if (fun == 4) {
                continue;
            }
            String url = shadowOf(page(fun)).getLastLoadedUrl();
            // Each other page must load over https with the token and sdkVersion=1815 in its URL.
            assertTrue(url, url.startsWith("https://") && url.contains(pages[fun - 1])
                    && url.contains("accessToken=page-token") && url.contains("sdkVersion=1815"));
        }

        // The login name is the start of the key that setHasCert stores, so the flag checked below
        // is this name followed by key_cert_success_new.
        Globle.setLoginName("13600000000");
        WebView web = page(2);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        SelfServiceAccountActivity.TokenJavaScript js =
                (SelfServiceAccountActivity.TokenJavaScript) shadowOf(web).getJavascriptInterface("token");
        assertEquals("page-token", js.getToken());
        assertEquals(app.getPackageName(), js.getAppPackageName());
        js.setClipboard("GIFT-123");
        assertEquals("GIFT-123", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        js.setHasCert();
        assertTrue(SharePreUtil.getSharePre(app).getBoolean("13600000000key_cert_success_new", false));
        js.startRealNameVerify();
        assertEquals(RealNameActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        js.changeAccount();
        Intent change = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), change.getComponent().getClassName());
        // changeAccount must open LoginRegisterActivity with LoginType 2 and finish the page's
        // activity.
        assertEquals(2, change.getIntExtra("LoginType", 0));
        assertTrue(((Activity) web.getContext()).isFinishing());
        // isSupportAccountCancel is false with no account app installed, and true once
        // com.hmct.account is installed with version code 100070002.
        assertFalse(js.isSupportAccountCancel());
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.hmct.account";
        pi.versionCode = 100070002;
        shadowOf(app.getPackageManager()).installPackage(pi);
        assertTrue(js.isSupportAccountCancel());
    }

    @Test
    public void forumAddressComesFromTheServerOrTheDefault() {
        // The server's forum URL for this package must be loaded with sdkVersion=1815 added as a
        // query.
        SdkTestSupport.server().setForumUrl(app.getPackageName(), "http://bbs.example/game");
        WebView web = page(4);
        waitFor("forum page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("http://bbs.example/game?sdkVersion=1815", shadowOf(web).getLastLoadedUrl());

        // An empty server value makes the page fall back to Globle.defaultBBSAddress.
        SdkTestSupport.server().setForumUrl(app.getPackageName(), "");
        Globle.defaultBBSAddress = "http://bbs.example/all";
        WebView fallback = page(4);
        waitFor("default forum", () -> shadowOf(fallback).getLastLoadedUrl() != null);
        assertEquals("http://bbs.example/all?sdkVersion=1815", shadowOf(fallback).getLastLoadedUrl());

        System.setProperty("higame.server", "http://localhost:1"); // nothing answers
        WebView none = page(4);
        // With no answer from the server the page must show an error toast and load nothing.
        waitFor("error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("服务器无数据返回", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(none).getLastLoadedUrl());
    }
}
