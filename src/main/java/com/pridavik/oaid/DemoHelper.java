/*
 * Gets the device's OAID through the MdidSdkHelper identifier SDK once a certificate has been
 * accepted, and passes it to the AppActivity given at construction. getDeviceIds first asks
 * OaIdPemCheckUtils.initPem to set up the certificate, and only when that reports success does it
 * call OurGetOaid. OurGetOaid starts the SDK with this object as its listener. For the codes it
 * logs as failures, it calls onSupport itself, so the activity still receives an id text.
 */
package com.pridavik.oaid;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.pridavik.AppActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DemoHelper implements IIdentifierListener {

    /**
     * helper version code
     */
    static final public int HELPER_VERSION_CODE = 20220815;
    public static final String TAG = "DemoHelper";
    private boolean isCertInit = false;
    /**
     * These flags are passed to InitSdk. As set, only the OAID is requested.
     */
    private boolean isGetOAID = true;
    private boolean isGetVAID = false;
    private boolean isGetAAID = false;

    public boolean isSDKLogOn = true;

    private final AppActivity appIdsUpdater;

    public DemoHelper(AppActivity appIdsUpdater) {
        // A version mismatch only logs a warning, and the helper carries on.
        if(MdidSdkHelper.SDK_VERSION_CODE != HELPER_VERSION_CODE){
            Log.w(TAG, "SDK version not match.");
        }
        this.appIdsUpdater = appIdsUpdater;
    }

    /**
     * 获取设备信息
     */
    public void getDeviceIds(final Context cxt) {
        OaIdPemCheckUtils.initPem(cxt, new OaIdPemCheckUtils.CSPemCheckResult() {
            public void pemIsValid(boolean isValid) {
                Log.e("证书初始化结果", ""+isValid);
                if(isValid){
                    Log.e("tag", "证书初始化成功,可获取进行oaid");
                    DemoHelper.this.isCertInit = true;
                    OurGetOaid(cxt);
                }else{
                    Log.e("tag", "证书初始化失败或异常,直接返回");
                    DemoHelper.this.isCertInit = false;
                    if (appIdsUpdater == null) {
                        Log.w(TAG, "onSupport: callbackListener is null");
                    }
                }
            }
        });
    }

    public void OurGetOaid(Context context){
        // The timeout is global to the SDK and is set before InitSdk so that it applies to this
        // call.
        MdidSdkHelper.setGlobalTimeout(5000L);   //5秒超时时间
        int errCode = MdidSdkHelper.InitSdk(context, isSDKLogOn, isGetOAID, isGetVAID, isGetAAID, this);
        // A new IdSupplierImpl, built here and not filled by this code, goes to onSupport for each
        // code logged as a failure. The codes logged as result ok and result delay pass nothing
        // here, and an unknown code only logs.
        IdSupplierImpl _supplier = new IdSupplierImpl();

        if (errCode == 1008616) {
            Log.w(TAG, "cert not init or check not pass");
            onSupport(_supplier);
        } else if (errCode == 1008612) {
            Log.w(TAG, "device not supported");
            onSupport(_supplier);
        } else if (errCode == 1008613) {
            Log.w(TAG, "failed to load config file");
            onSupport(_supplier);
        } else if (errCode == 1008611) {
            Log.w(TAG, "manufacturer not supported");
            onSupport(_supplier);
        } else if (errCode == 1008614) {
            Log.i(TAG, "result delay (async)");
        } else if (errCode == 1008615) {
            Log.w(TAG, "sdk call error");
            onSupport(_supplier);
        } else if (errCode == 1008610) {
            Log.i(TAG, "result ok (sync)");
        } else {
            Log.w(TAG, "getDeviceIds: unknown code: " + errCode);
        }
    }

    @Override
    public void onSupport(IdSupplier _supplier) {
        // The id defaults to the four-letter text null, which is what the activity receives when
        // no OAID is read.
        String nullStr = "null";
        String oaid = nullStr;
        if (_supplier == null) {
            Log.w(TAG, "onSupport: supplier is null");
            appIdsUpdater.onIdsValid(oaid);
            return;
        }
        if (appIdsUpdater == null) {
            Log.w(TAG, "onSupport: callbackListener is null");
            return ;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("support: ").
                append(_supplier.isSupported() ? "true" : "false").append("\n");
        builder.append("limit: ").
                append(_supplier.isLimited() ? "true" : "false").append("\n");
        String oaid_ = _supplier.getOAID();

        builder.append("OAID: ").append(oaid_).append("\n");
        String vaid = _supplier.getVAID();
        builder.append("VAID: ").append(vaid).append("\n");
        String aaid = _supplier.getAAID();
        builder.append("AAID: ").append(aaid).append("\n");
        Log.d(TAG, "onSupport: ids: " + "\n" + builder);
        // Only the empty string is replaced by the text null. Any other value, null included, is
        // passed on as the supplier returned it.
        if (!"".equals(oaid_)){
            oaid = oaid_;
        }
        appIdsUpdater.onIdsValid(oaid);
    }

    /**
     * Reads an asset line by line and ends each line with a newline, so a two-line file comes back
     * as two newline-terminated lines. An IOException gives an empty string.
     */
    static public String loadPemFromAssetFile(Context context, String assetFileName) {
        try (InputStream is = context.getAssets().open(assetFileName);
             BufferedReader br = new BufferedReader(new InputStreamReader(is))) {

            StringBuilder text = new StringBuilder();
            for (String line; (line = br.readLine()) != null; ) {
                text.append(line);
                text.append('\n');
            }
            return text.toString();
        } catch (IOException e) {
            Log.e(TAG, "loadPemFromAssetFile failed");
        }
        return "";
    }

    public interface AppIdsUpdater {
        void onIdsValid(String ids);
    }

    public static final String ASSET_FILE_NAME_CERT = "com.pridavik.hejin.cert.pem";
}
