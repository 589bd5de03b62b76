/*
 * Checks the SDK's debug logging switch and the data reports the SDK sends. The first test logs
 * one line through SdkLog and one through PayLog, first with debug off and then on, and reads them
 * back from ShadowLog. The second drives five events in order: SDK start, a failed login with a
 * saved account, a refused real-name check, play time and over-time. It then matches each recorded
 * report's code and its own fields, plus the fields every report shares.
 */
package com.zalmevik.higame.sdk.utils;

import static com.zalmevik.higame.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ju.lib.datareport.Reporter;
import com.zalmevik.higame.sdk.HiGameSDK;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.http.HttpDataUtil;
import com.zalmevik.higame.sdk.login.LoginRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportsAndLogTest {

    @Test
    public void debugSwitchTurnsSdkAndPayLogsOn() {
        try {
            for (boolean on : new boolean[] {false, true}) {
                // The switch is global on the singleton, so the finally block turns it off again
                // for later tests.
                HiGameSDK.getInstance().setDebug(on);
                // Cleared on each pass so the second pass counts only its own lines.
                ShadowLog.clear();
                SdkLog.d("Game", "sdk line");
                PayLog.d("Pay", "pay line");
                List<ShadowLog.LogItem> sdk = ShadowLog.getLogsForTag("Game");
                // PayLog writes under the tag "HttpHandler" rather than the tag it is given, with
                // a message starting "Pay==>".
                List<ShadowLog.LogItem> pay = ShadowLog.getLogsForTag("HttpHandler");
                // With debug off, neither line is logged; with it on, each appears once, ending in
                // its text after a colon.
                assertEquals(on, sdk.size() == 1 && sdk.get(0).msg.endsWith(": sdk line"));
                assertEquals(on, pay.size() == 1 && pay.get(0).msg.startsWith("Pay==>")
                        && pay.get(0).msg.endsWith(": pay line"));
            }
        } finally {
            HiGameSDK.getInstance().setDebug(false);
        }
    }

    /** App start, a failed saved-account login, a refused certification, play time, over-time. */
    @Test
    public void eventsCarryTheirCodesAndFields() throws Exception {
        // The customer id is set before initSdk so every report below carries it.
        Globle.setCustomerId("c42");
        Reporter.clearReported();
        initSdk();
        // Saves an encrypted account under keys N and P so the login screen tries it; the login
        // fails, giving report 200001 with typecode 4022.
        SharePreUtil.getSharePre(app()).edit().putString("N", EncryptUtils.AESEncrypt("13900000000"))
                .putString("P", EncryptUtils.AESEncrypt("nopass1")).commit();
        resetLoginUtils(); // no account app on this device
        Robolectric.buildActivity(LoginRegisterActivity.class).setup();
        // Two seconds of main-looper time are run so that posted or delayed work on the login
        // screen can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // By now there are two reports: SDK start and the login result.
        waitFor("login report", () -> Reporter.reported().size() == 2);
        Globle.setToken("t" + System.nanoTime());
        HttpDataUtil.verifyRealInfo("110105199003071238", "张三", null);
        waitFor("real-name report", () -> Reporter.reported().size() == 3);
        HiGameSDK.getInstance().reportPlayTime(60);
        HiGameSDK.getInstance().reportOverPlayTime();

        // Each row is an event code followed by field name and value pairs, e.g. {"400001",
        // "duration", "60"} is the report with code 400001 and a duration of 60.
        String[][] expected = {{"200000"}, {"200001", "eventresult", "0", "typecode", "4022"},
                {"200100", "eventresult", "0", "realnametype", "2"}, {"400001", "duration", "60"},
                {"200200", "args", "overtime", "age", String.valueOf(Globle.getAge())}};
        List<Map<String, String>> sent = Reporter.reported();
        assertEquals(expected.length, sent.size());
        for (int i = 0; i < expected.length; i++) {
            Map<String, String> r = sent.get(i);
            String code = expected[i][0];
            assertEquals(code, r.get("eventcode"));
            // The code splits into type and position: "200001" gives eventType "200" and eventPos
            // "001".
            assertEquals(code.substring(0, 3), r.get("eventType"));
            assertEquals(code.substring(3), r.get("eventPos"));
            for (int k = 1; k < expected[i].length; k += 2) {
                assertEquals(code + " " + expected[i][k], expected[i][k + 1], r.get(expected[i][k]));
            }
            assertEquals(Globle.getDeviceId(), r.get("deviceid"));
            assertEquals("c42", r.get("customerid"));
            assertEquals("9996", r.get("productcode"));
            assertEquals(app().getPackageName(), r.get("apppackage"));
            // The four version fields are joined so they can be compared in one assertion.
            assertEquals("1815|1.8.1.5|134|1.0", String.join("|", r.get("appversioncode"),
                    r.get("appversionname"), r.get("logstamp"), r.get("version")));
            // eventtime is only required to be a positive number.
            assertTrue(Long.parseLong(r.get("eventtime")) > 0);
        }
    }
}
