/*
 * Stand-in for the one-click phone sign-in service, which asks the carrier's gateway for a token
 * over mobile data. No carrier gateway is rebuilt here, so every request fails, with the reason
 * that the device shows: no SIM card, mobile data off, or no gateway.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class PhoneNumberAuthHelper {
    private final TokenResultListener mListener;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        mListener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    public void getLoginToken(Context context, int timeout) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        String failure;
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            failure = "{\"code\":\"600007\",\"msg\":\"无SIM卡\"}";
        } else if (mobile == null || !mobile.isConnected()) {
            failure = "{\"code\":\"600008\",\"msg\":\"移动网络未开启\"}";
        } else {
            failure = "{\"code\":\"600011\",\"msg\":\"运营商网关不可用\"}";
        }
        mListener.onTokenFailed(failure);
    }
}
