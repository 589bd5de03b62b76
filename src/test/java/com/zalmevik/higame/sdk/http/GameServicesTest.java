/*
 * Robolectric tests of the SDK's game-service calls against the platform server: pay results,
 * real-name info, play time with its reports, and logout records. Before each test the SDK is
 * initialised and given a fresh token from System.nanoTime, so server data keyed by token or order
 * number does not collide between tests. await passes a Rec to the call, waits until it has been
 * answered at least once, and returns it so the test can check the reply or the failure code.
 */
package com.zalmevik.higame.sdk.http;

import static com.zalmevik.higame.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.os.Bundle;

import com.ju.lib.datareport.Reporter;
import com.sun.net.httpserver.HttpServer;
import com.zalmevik.higame.sdk.HiGameSDK;
import com.zalmevik.higame.sdk.bean.RealInfoReply;
import com.zalmevik.higame.sdk.callback.HiGameSDKCallback;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.standin.server.GameServiceHandlers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.Period;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    /**
     * Generic over the reply type; where the lambda alone does not fix the type, callers name it,
     * as in GameServicesTest.<RealInfoReply>await.
     */
    private static <D> Rec<D> await(Consumer<Rec<D>> call) {
        Rec<D> r = new Rec<>();
        call.accept(r);
        waitFor("answer", () -> r.calls > 0);
        return r;
    }

    @Before
    public void signedIn() {
        initSdk();
        Globle.setToken("t" + System.nanoTime());
    }

    @Test
    public void payResultComesFromServer() {
        String no = "o" + System.nanoTime();
        // Seeds status 2 for this order, which the reply must echo with resultCode 0; an order
        // number the server does not know, made by prefixing x, must fail with 2002.
        GameServiceHandlers.setOrderStatus(no, 2, "支付成功");
        Rec<Bundle> r = await(c -> HiGameSDK.getInstance().getPayResult(no, c));
        assertEquals(0, r.reply.getInt("resultCode"));
        assertEquals(2, r.reply.getInt("orderStatus"));
        assertEquals("支付成功", r.reply.getString("tradeStatusDesc"));
        Rec<Bundle> unknown = await(c -> HiGameSDK.getInstance().getPayResult("x" + no, c));
        assertEquals(Integer.valueOf(2002), unknown.code);
    }

    /** A gateway answering 200 with a page that is not JSON (the stand-in server never does), then none. */
    @Test
    public void payResultFallbacks() throws Exception {
        // A local HTTP server on a free loopback port answers every path with 200 and an HTML
        // body.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", ex -> {
            byte[] body = "<html>busy</html>".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        page.start();
        // Pointing higame.server here sends the SDK's next request to this server; the page that
        // is not JSON must map to orderStatus -2.
        System.setProperty("higame.server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + page.getAddress().getPort());
        try {
            Rec<Bundle> r = await(c -> HiGameSDK.getInstance().getPayResult("o1", c));
            assertEquals(-2, r.reply.getInt("orderStatus"));
        } finally {
            page.stop(0);
        }
        // After stop(0) the port no longer answers, which gives the empty-reply case with
        // orderStatus -1.
        try {
            // nobody answers there any more: the reply is empty
            Rec<Bundle> r = await(c -> HiGameSDK.getInstance().getPayResult("o1", c));
            assertEquals(-1, r.reply.getInt("orderStatus"));
        } finally {
            // Points higame.server back at the platform server for the tests that follow.
            server();
        }
    }

    @Test
    public void realInfoOnlyForCertifiedAccountInEachOfItsSessions() {
        String phone = newPhone();
        // A newly registered account has no real-name certification, so getRealInfo fails with
        // 1003.
        Globle.setToken(register(phone, "abc123"));
        Rec<RealInfoReply> none = await(c -> HiGameSDK.getInstance().getRealInfo(c));
        assertEquals(Integer.valueOf(1003), none.code);
        GameServicesTest.<RealInfoReply>await(c -> HttpDataUtil.verifyRealInfo("110105199003071239", "张三", c));
        Globle.setToken(signIn(phone, "abc123")); // logs in again: a new token
        Rec<RealInfoReply> info = await(c -> HiGameSDK.getInstance().getRealInfo(c));
        // The server masks the name and the ID number; the expected age is computed with
        // Period.between, so the check holds on any day it runs.
        assertEquals("张*", info.reply.getRealName());
        assertEquals("1101**********1239", info.reply.getIdNum());
        assertEquals(Period.between(LocalDate.of(1990, 3, 7), LocalDate.now()).getYears(), info.reply.getAge());
    }

    @Test
    public void playTimeFromServerAndReportsSent() {
        // Adds entries (1000, 30), (2000, 15) and (5000, 99); the query over 0 to 3000 must total
        // only the first two, 30 + 15 = 45.
        GameServiceHandlers.addPlayTime(Globle.getToken(), 1000, 30);
        GameServiceHandlers.addPlayTime(Globle.getToken(), 2000, 15);
        GameServiceHandlers.addPlayTime(Globle.getToken(), 5000, 99);
        Rec<Bundle> r = await(c -> HiGameSDK.getInstance().getPlayTime(0, 3000, c));
        assertEquals(45, r.reply.getInt("PlayTime"));
        // Clearing first makes the two reports below sent[0] and sent[1], in call order.
        Reporter.clearReported();
        HiGameSDK.getInstance().reportPlayTime(45);
        HiGameSDK.getInstance().reportOverPlayTime();
        List<Map<String, String>> sent = Reporter.reported();
        assertEquals("400001", sent.get(0).get("eventcode"));
        assertEquals("45", sent.get(0).get("duration"));
        assertEquals("200200", sent.get(1).get("eventcode"));
        assertEquals("overtime", sent.get(1).get("args"));
    }

    @Test
    public void loginoutRecordedByServer() {
        Rec<RealInfoReply> r = await(c -> HiGameSDK.getInstance().reportLoginout("sys", 7, 9, "player", c));
        // A null code means onFailure was never called.
        assertNull(r.code);
        // Other tests' reports share the server, so only the report carrying this test's token is
        // picked.
        Map<String, String> got = GameServiceHandlers.loginoutReports().stream()
                .filter(m -> Globle.getToken().equals(m.get("token"))).findFirst().get();
        assertEquals("sys|7|9|player|0", String.join("|", got.get("outSystem"), got.get("subsUserId"),
                got.get("projId"), got.get("outSystemUserName"), got.get("type")));
    }
}
