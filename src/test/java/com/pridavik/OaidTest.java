/*
 * Checks how AppUtils gets the device id to the game. A certificate cached in the activity's
 * preferences goes to the id SDK, and the outcome is read from the calls NativeCalls records and
 * from the messages ShadowLog captures. Each test starts a fresh AppActivity, seeds the cache or
 * the server reply, and then calls AppUtils.
 */
package com.pridavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.pridavik.certserver.ShadowCertServer;
import com.pridavik.nativeside.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OaidTest {
    private AppActivity activity;
    private SharedPreferences certCache;
    private String certKey;

    @Before
    public void setUp() {
        // NativeCalls is used through static methods, so its recorded calls are emptied first and
        // index 0 is this test's first call.
        NativeCalls.clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        certCache = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // The certificate is written under the package-named preferences file and the key
        // "<package>.cert.pem".
        certKey = activity.getPackageName() + ".cert.pem";
    }

    @Test
    public void cachedCertificateGivesTheGameTheOaid() throws Exception {
        certCache.edit().putString(certKey, testCertificate()).commit();
        AppUtils.getMiitOAid();
        assertOaidDelivered(NativeCalls.calls().get(0));
    }

    @Test
    public void rejectedCertificateIsClearedAndTheNetworkAsked() throws Exception {
        certCache.edit().putString(certKey, "not a certificate").commit();
        AppUtils.getMiitOAid();
        // A rejected certificate must be overwritten with an empty string, not removed.
        assertEquals("", certCache.getString(certKey, null));
        // The request ends asynchronously, and whatever it posts to the main looper runs only when
        // the looper is idled. The loop sleeps and idles until the failure is logged, or fails
        // after 30 seconds.
        long deadline = System.currentTimeMillis() + 30000;
        while (ShadowLog.getLogsForTag("OaIdPemCheckUtils").stream().noneMatch(l -> l.msg.startsWith("onResponse onCancel"))) {
            assertTrue("the failed request must be logged", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowLog.getLogsForTag("CSRequestPemAsyTask").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.contains("packageName=com.pridavik.xnafxd")));
        assertTrue(NativeCalls.calls().isEmpty());
    }

    @Test
    public void phoneLoginAsksForTheOaidAndRelaysTheSignInAnswer() throws Exception {
        certCache.edit().putString(certKey, testCertificate()).commit();
        AppUtils.phoneLogin();
        List<String> calls = NativeCalls.calls();
        // The id answer comes first and the sign-in answer second, carrying a numeric code and a
        // non-empty msg in JSON.
        assertEquals(2, calls.size());
        assertOaidDelivered(calls.get(0));
        assertTrue(calls.get(1), calls.get(1).matches("onPhoneAuthResp\\(\\{\"code\":\"\\d+\",\"msg\":\".+\"\\}\\)"));
    }

    @Test
    public void refusedCertificateRequestIsReported() {
        ShadowCertServer.reply = "{\"code\":\"1\",\"msg\":\"refused\"}";
        AppUtils.getMiitOAid();
        assertEquals("false", ShadowLog.getLogsForTag("证书初始化结果").get(0).msg);
        assertTrue(NativeCalls.calls().isEmpty());
    }

    private static void assertOaidDelivered(String call) {
        // Thirty-six characters of lowercase hex and hyphens is the shape of UUID.toString, which
        // MdidSdkHelper uses to make each id.
        assertTrue(call, call.matches("onMiitResp\\(1, [0-9a-f-]{36}\\)"));
    }

    private static String testCertificate() throws Exception {
        // MdidSdkHelper.InitCert also checks the validity dates, so this resource must be within
        // them when the tests run.
        try (InputStream in = OaidTest.class.getResourceAsStream("/oaid/cert.pem")) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }
}
