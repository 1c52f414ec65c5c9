/*
 * Checks AppUtils' Alipay bridge under Robolectric through the calls it makes to the game, which
 * NativeCalls records. Some tests start a real pay or auth, which fails without the Alipay app and
 * is awaited by polling. Others skip the SDK and put a ready answer straight onto AppUtils'
 * handler through reflection. setUp clears the recorded calls and moves the clock on before each
 * test.
 */
package com.pridavik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ls.gamebox.GBActivity;
import com.pridavik.nativeside.NativeCalls;
import com.pridavik.xnafxd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlipayTest {
    /**
     * Static, so the count keeps growing across the instances JUnit makes for each test.
     */
    private static int tests;
    private AppActivity activity;

    @Before
    public void setUp() {
        // Cleared first so that each test sees only its own calls.
        NativeCalls.clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The SDK answers 5000 (duplicate) within 3 s of its last call, which it keeps while the clock
        // restarts with each test: each test moves the clock further on than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10L * ++tests));
    }

    @Test
    public void payWithoutTheAlipayAppFailsWithTheSystemBusyText() throws Exception {
        AppUtils.aliPay("app_id=2021&biz_content=%7B%7D&sign=x");
        // Without the Alipay app, a payment ends with the status 4000 text.
        assertEquals(Collections.singletonList("onAlipayFail(" + activity.getString(R.string.result_4000) + ")"), awaitCalls());
    }

    @Test
    public void purchaseGoesThroughAlipayAndIsUnpaid() throws Exception {
        GBActivity.purchase("product-1");
        assertEquals(Collections.singletonList("onAlipayFail(" + activity.getString(R.string.result_4000) + ")"), awaitCalls());
    }

    @Test
    public void authWithoutTheAlipayAppFailsAsASystemError() throws Exception {
        AppUtils.aliPayAuthInfo("apiname=com.alipay.account.auth&app_id=2021&sign=x");
        // An auth failure without the app reports a fixed text rather than a string resource.
        assertEquals(Collections.singletonList("onAlipayauthinfoFail(系统异常)"), awaitCalls());
    }

    @Test
    public void eachPayStatusGivesItsOwnText() throws Exception {
        // 7777 is a status with no text of its own and maps to result_other; only 9000 is a
        // success.
        String[] statuses = {"9000", "8000", "4000", "5000", "6001", "6002", "6004", "7777"};
        int[] texts = {R.string.result_9000, R.string.result_8000, R.string.result_4000, R.string.result_5000,
                R.string.result_6001, R.string.result_6002, R.string.result_6004, R.string.result_other};
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < statuses.length; i++) {
            deliver("SDK_PAY_FLAG", statuses[i], "");
            expected.add((i == 0 ? "onAlipaySuccess(" : "onAlipayFail(") + activity.getString(texts[i]) + ")");
        }
        assertEquals(expected, NativeCalls.calls());
    }

    @Test
    public void authSucceedsOnlyWith9000AndResultCode200() throws Exception {
        String granted = "success=\"true\"&result_code=\"200\"&auth_code=\"a1\"";
        // A success passes the raw result string on whole, while 9000 with result_code 1005 still
        // fails with the result_other text.
        deliver("SDK_AUTH_FLAG", "9000", granted);
        deliver("SDK_AUTH_FLAG", "9000", "success=\"false\"&result_code=\"1005\"");
        deliver("SDK_AUTH_FLAG", "6001", "");
        deliver("SDK_AUTH_FLAG", "6002", "");
        assertEquals(Arrays.asList("onAlipayauthinfoSuccess(" + granted + ")",
                "onAlipayauthinfoFail(" + activity.getString(R.string.result_other) + ")",
                "onAlipayauthinfoFail(用户中途取消)", "onAlipayauthinfoFail(网络连接出错)"), NativeCalls.calls());
    }

    /** Hands an SDK answer to AppUtils' handler, as the worker thread does after payV2 or authV2. */
    private static void deliver(String flag, String status, String result) throws Exception {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", status);
        answer.put("result", result);
        answer.put("memo", "");
        Message msg = new Message();
        // The what code is read from AppUtils' own private static field of that name rather than
        // copied into the test.
        msg.what = (Integer) field(flag);
        msg.obj = answer;
        ((Handler) field("mHandler")).sendMessage(msg);
        // Idling the main looper runs the handler, so the call is recorded before deliver returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(String name) throws Exception {
        Field field = AppUtils.class.getDeclaredField(name);
        field.setAccessible(true);
        // null is the target because the fields are static.
        return field.get(null);
    }

    private static List<String> awaitCalls() throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        // Polls for up to 30 s, idling the main looper every 20 ms so that a result posted from a
        // worker thread gets handled; on timeout it returns the empty list and the assertion
        // fails.
        while (NativeCalls.calls().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return NativeCalls.calls();
    }
}
