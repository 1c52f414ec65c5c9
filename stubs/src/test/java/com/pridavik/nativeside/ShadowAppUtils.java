/* Stand-in for the game's native side: receives AppUtils' native callbacks (see NativeCalls). */
package com.pridavik.nativeside;

import com.pridavik.AppUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppUtils.class)
public class ShadowAppUtils {
    @Implementation
    protected static void onWXAuthResp(String code) {
        NativeCalls.record("onWXAuthResp", code);
    }

    @Implementation
    protected static void onWXShareResp() {
        NativeCalls.record("onWXShareResp");
    }

    @Implementation
    protected static void onWXpaySuccess(String result) {
        NativeCalls.record("onWXpaySuccess", result);
    }

    @Implementation
    protected static void onWXpayFail(String msg) {
        NativeCalls.record("onWXpayFail", msg);
    }

    @Implementation
    protected static void onAlipaySuccess(String result) {
        NativeCalls.record("onAlipaySuccess", result);
    }

    @Implementation
    protected static void onAlipayFail(String result) {
        NativeCalls.record("onAlipayFail", result);
    }

    @Implementation
    protected static void onAlipayauthinfoSuccess(String result) {
        NativeCalls.record("onAlipayauthinfoSuccess", result);
    }

    @Implementation
    protected static void onAlipayauthinfoFail(String result) {
        NativeCalls.record("onAlipayauthinfoFail", result);
    }

    @Implementation
    protected static void onPhoneAuthResp(String result) {
        NativeCalls.record("onPhoneAuthResp", result);
    }

    @Implementation
    protected static void onHfpaySuccess(String result) {
        NativeCalls.record("onHfpaySuccess", result);
    }

    @Implementation
    protected static void onUmspaySuccess(String result) {
        NativeCalls.record("onUmspaySuccess", result);
    }

    @Implementation
    protected static void onUmspayFail(String result) {
        NativeCalls.record("onUmspayFail", result);
    }

    @Implementation
    protected static void onMiitResp(String status, String result) {
        NativeCalls.record("onMiitResp", status, result);
    }
}
