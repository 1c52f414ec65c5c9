/*
 * Receives WeChat payment callbacks through the shared AppUtils.mWXAPI and forwards each request
 * and response to AppUtils. AppUtils.mWXAPI must already be assigned, since it is used without a
 * check.
 */
package com.pridavik.xnafxd.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pridavik.AppUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.mWXAPI.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest delivery when the running activity is reused.
        setIntent(intent);
        AppUtils.mWXAPI.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        AppUtils.onWXReq(req);
    }

    @Override
    public void onResp(BaseResp resp) {
        AppUtils.onWXResp(resp);
        // Closes the activity after each payment response so it does not stay on screen.
        finish();
    }
}
