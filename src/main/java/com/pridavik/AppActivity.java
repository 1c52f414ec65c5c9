/*
 * Hosts the game engine and acts as the platform side of its bridge: onCreate registers the
 * activity with AppUtils and sets up the game box icon and speaker, and the public methods are
 * entry points reached through AppUtils or the engine. Answers that arrive later, the OAID from
 * DemoHelper and the phone sign-in result, are handed to AppUtils. The JuLi methods report to
 * AppLog, and pay passes the product to AppUtils.aliPay.
 */
package com.pridavik;

import android.Manifest;
import android.os.Bundle;

import com.bytedance.applog.AppLog;
import com.ls.gamebox.GBActivity;
import com.ls.gamebox.GBSpeaker;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pridavik.oaid.DemoHelper;
import com.pridavik.xnafxd.R;

import org.json.JSONObject;

/**
 * The game activity: the engine runs in it, and AppUtils reaches the platform through it.
 */
public class AppActivity extends GBActivity implements DemoHelper.AppIdsUpdater {
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_PERMISSIONS_STORAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes after super.onCreate; once this has run, AppUtils calls reach this activity, as
        // BridgeTest's permission test shows.
        AppUtils.setContext(this);
        GBActivity.setIconID(R.drawable.icon);
        GBSpeaker.init(this, R.drawable.icon, R.string.app_name);
    }

    public String getChannel() {
        return getChannelId();
    }

    public void getDeviceIds() {
        // The helper answers through onIdsValid below, because this activity is the updater passed
        // in.
        new DemoHelper(this).getDeviceIds(this);
    }

    /**
     * The game gets "1" and the OAID when there is one, "0" and "" when there is none.
     */
    @Override
    public void onIdsValid(String ids) {
        // The literal text "null" counts as no OAID, the same as null or empty.
        if (ids == null || ids.isEmpty() || ids.equals("null")) {
            AppUtils.onMiitResp("0", "");
        } else {
            AppUtils.onMiitResp("1", ids);
        }
    }

    public void applyPermissions() {
        // Runs the request on the UI thread whatever thread calls this; request code 1 marks the
        // phone and microphone request and code 2 the storage one.
        runOnUiThread(new Runnable() {
            public void run() {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSIONS);
            }
        });
    }

    public void applyPermissionsStorage() {
        runOnUiThread(new Runnable() {
            public void run() {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_STORAGE);
            }
        });
    }

    /**
     * The sign-in service's answer, a token or the reason it failed, goes to the game as it is.
     */
    public void phoneLogin() {
        PhoneNumberAuthHelper.getInstance(this, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String result) {
                AppUtils.onPhoneAuthResp(result);
            }

            @Override
            public void onTokenFailed(String result) {
                AppUtils.onPhoneAuthResp(result);
            }
        }).getLoginToken(this, 5000);
    }

    public void JuLiEvent(String v) {
        AppLog.onEventV3(v, null);
    }

    public void JuLiPayInfo(String userId, String amount, String orderId, String payProductType, int status) {
        try {
            JSONObject params = new JSONObject();
            params.put("user_id", userId);
            params.put("amount", amount);
            params.put("order_id", orderId);
            params.put("pay_product_type", payProductType);
            // status goes in as a number and the other values as strings, which gives the JSON
            // BridgeTest expects, ending in "status":1.
            params.put("status", status);
            AppLog.onEventV3("purchase", params);
        } catch (Exception e) {
            // If building the parameters fails, the purchase event is not sent and the error is
            // only printed.
            e.printStackTrace();
        }
    }

    public void JuLiSetUserUniqueID(String id) {
        AppLog.setUserUniqueID(id);
    }

    @Override
    public void pay(String productId) {
        // GBActivity.purchase ends here, as AlipayTest's purchase test shows, and productId
        // becomes AppUtils.aliPay's argument unchanged.
        AppUtils.aliPay(productId);
    }
}
