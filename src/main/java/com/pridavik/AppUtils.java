/*
 * Provides static entry points for WeChat login, sharing and payment, Alipay payment and
 * authorization, clipboard copy, device and channel queries, and screen-unit conversion. Results
 * go back through the native methods declared here: onWXResp turns WeChat responses into onWX*
 * calls, and mHandler turns Alipay result maps into onAlipay* calls. setContext must run first,
 * because it stores the activity and builds the shared IWXAPI that the WeChat methods use. Work
 * that shows toasts or sends WeChat requests is posted with runOnUiThread, while the blocking
 * Alipay calls run on new threads and report back through mHandler.
 */
package com.pridavik;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.demo.AuthResult;
import com.pridavik.xnafxd.R;
import com.meituan.android.walle.WalleChannelReader;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * All state lives in static fields, so one activity is bound at a time, and a later setContext
 * call replaces both the activity and the WeChat API instance.
 */
public class AppUtils {
    /**
     * Stays null until setContext runs, and most methods dereference it, so calling them earlier
     * throws NullPointerException.
     */
    private static AppActivity mAppActivity = null;
    public static IWXAPI mWXAPI;
    /**
     * Creates the WeChat API bound to this activity and registers APP_ID with it; sendReq and
     * isWXAppInstalled on mWXAPI depend on this having run.
     */
    public static void setContext(AppActivity activity) {
        mAppActivity = activity;
        mWXAPI = WXAPIFactory.createWXAPI(mAppActivity, APP_ID, true);
        mWXAPI.registerApp(APP_ID);
    }

    /**
     * Checks for WeChat through the registered API, then starts its launcher activity by explicit
     * component name in a new task; otherwise shows a toast asking the user to install it.
     */
    public static void openWeChat(String s) {
        mAppActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (isWXInstalled() == true) {
                    Toast.makeText(mAppActivity, "正在打开微信客户端", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cmp);
                    mAppActivity.startActivity(intent);
                } else {
                    Toast.makeText(mAppActivity, "请先安装微信客户端", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    public static void umengEvent(String s) {
    }
    public static void umengEventEx(String k, String v) {
    }
    /**
     * The Walle channel read from the APK is the base value, and a non-empty channel from the
     * activity overrides it. For example, Walle "a" with activity "b" gives "b", and Walle "a"
     * with activity "" gives "a". If Walle returns null, the method returns "main" and never asks
     * the activity.
     */
    public static String getUmengChannel() {
        String channel = WalleChannelReader.getChannel(mAppActivity.getApplicationContext());
        if (channel == null) { return "main"; }
        String toutiaochannel = mAppActivity.getChannel();
        Log.i("MainActivity", "===============onCreate:Info   channel: "+channel+"toutiaochannel:"+toutiaochannel);
        if (toutiaochannel!=null &&!toutiaochannel.isEmpty()) {
            channel = toutiaochannel;
        }
        return channel;
    }
    public static String getBrand() {
        return Build.BRAND;
    }
    public static String getModel() {
        return Build.MODEL;
    }
    /**
     * Device-id lookup runs on the UI thread; if getDeviceIds throws, the activity is told through
     * onIdsValid with the literal string "null", not a null reference.
     */
    public static void getMiitOAid() {
        mAppActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    mAppActivity.getDeviceIds();
                } catch (Exception e) {
                    mAppActivity.onIdsValid("null");
                }
            }
        });
    }
    /**
     * Never returns null: both a thrown exception (for example a SecurityException when
     * phone-state permission is missing) and a null id become "".
     */
    public static String getDeviceId() {
        String deviceId = "";
        try {
            TelephonyManager telephonyMgr = (TelephonyManager) mAppActivity.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyMgr.getDeviceId();
        } catch (Exception e) {
            return "";
        }

        if (deviceId == null) {
            return "";
        }
        return deviceId;
    }
    public static String getAndroidId() {
        return Settings.Secure.getString(mAppActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    /**
     * The returned "" carries no result; the permission request happens inside the activity.
     */
    public static String applyPermissions() {
        mAppActivity.applyPermissions();
        return "";
    }
    public static String applyPermissionsStorage() {
        mAppActivity.applyPermissionsStorage();
        return "";
    }
    public static void openTaobao(String sUrl) {
    }
    /**
     * Edge length in pixels of the square thumbnail built in shareImgToCircle.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Shares a link card to a WeChat chat session. The thumbnail is the app icon scaled to 75
     * percent, so a 192x192 icon becomes 144x144. The unscaled icon is recycled right after
     * scaling, and bmpToByteArray recycles the scaled one.
     */
    public static void shareWX(final String title, final String content, final String url) {
        mAppActivity.runOnUiThread(new Runnable() {
            public void run() {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = content;
                Bitmap thumb = BitmapFactory.decodeResource(mAppActivity.getResources(), R.drawable.icon);
                // Both casts truncate, so a 150-pixel side gives (int)112.5 = 112.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, (int)(thumb.getWidth()*0.75f), (int)(thumb.getHeight()*0.75f), true);
                thumb.recycle();
                msg.thumbData = bmpToByteArray(thumbBmp, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                mWXAPI.sendReq(req);
            }
        });
    }
    /**
     * Same card as shareWX, but sent to the timeline scene rather than a chat session.
     */
    public static void shareCircle(final String title, final String content, final String url) {
        mAppActivity.runOnUiThread(new Runnable() {
            public void run() {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = content;
                Bitmap thumb = BitmapFactory.decodeResource(mAppActivity.getResources(), R.drawable.icon);
                Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, (int)(thumb.getWidth()*0.75f), (int)(thumb.getHeight()*0.75f), true);
                thumb.recycle();
                msg.thumbData = bmpToByteArray(thumbBmp, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                mWXAPI.sendReq(req);
            }
        });
    }
    /**
     * Shares a single image; scene 0 selects the timeline, and any other value selects a chat
     * session. Any exception ends the share silently with no native callback, for example when
     * imgPath is neither a decodable file nor an asset.
     */
    public static void shareImgToCircle(final String title, final String imgPath, final int scene) {
        mAppActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Try a file path first, then fall back to an asset
                    Bitmap bmp = BitmapFactory.decodeFile(imgPath);
                    if (bmp==null) {
                        // decodeFile returns null instead of throwing for a missing file, so this
                        // asset fallback is reached; a missing asset makes open throw, and the
                        // catch below absorbs it.
                        InputStream in = mAppActivity.getAssets().open(imgPath);
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                    WXImageObject imageObj = new WXImageObject(bmp);
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imageObj;
                    
                    int szMaxPixel = 7168;
                    double wh = (double)bmp.getHeight()/bmp.getWidth();
                    int tw = bmp.getWidth();
                    int th = bmp.getHeight();
                    double ntw = Math.sqrt(szMaxPixel/wh);
                    int tntw = (int)ntw;
                    int tnth = (int)(wh*ntw);
                    if (tntw>=bmp.getWidth() || tnth>=bmp.getHeight()) {
                    } else {
                      tw = tntw;
                      th = tnth;
                    }
                    // Always 150x150 regardless of aspect ratio, so a 600x300 image is stretched
                    // into a square thumbnail.
                    Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                    // The full bitmap is recycled only after the thumbnail has been made from it;
                    // it must not be used after this point.
                    bmp.recycle();
                    msg.thumbData = bmpToByteArray(thumb, true);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("img");
                    req.message = msg;
                    // 0 maps to WXSceneTimeline, and every other value, including negatives, maps
                    // to WXSceneSession.
                    req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    mWXAPI.sendReq(req);
                } catch (Exception e)  {
                }
            }
        });
    }
    /**
     * Encodes as PNG, which is lossless, so the quality value 100 has no effect. With needRecycle
     * true the caller's bitmap is unusable afterwards, which is why callers pass bitmaps they no
     * longer need.
     */
    private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
		try {
            // Closing a ByteArrayOutputStream does nothing, so the byte array taken above is
            // already complete.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Builds the request id by appending the current millisecond time to the type, for example
     * "img" followed by the digits of currentTimeMillis. A null type gives the digits alone. Two
     * calls in the same millisecond produce the same id.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
          
    /**
     * Depends on mWXAPI from setContext, and throws NullPointerException if that has not run.
     */
    public static boolean isWXInstalled() {
        return mWXAPI.isWXAppInstalled();
    }
    
    /**
     * State token of the latest login request; auth responses carrying any other state, or none,
     * are dropped in onWXResp.
     */
    private static String mWXLoginSession = "";
    /**
     * Last auth code forwarded to native code, so a second delivery of the same code is not
     * forwarded again.
     */
    private static String mLastWXCode = "";
    /**
     * getMiitOAid and the auth request are both posted to the UI thread in this order, so the
     * device-id lookup starts before the request is sent. Each call makes a fresh UUID state, so a
     * late response to an earlier login no longer matches and is ignored.
     */
    public static void wxLogin() {
        System.out.println("================================wxLogin start");
        getMiitOAid();
        mAppActivity.runOnUiThread(new Runnable() {
            public void run() {
                mWXLoginSession = UUID.randomUUID().toString();
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = mWXLoginSession;
                mWXAPI.sendReq(req);
            }
        });
    }
    /**
     * appId comes from APP_ID, not from the JSON. optString returns "" for missing keys, so a
     * missing field still sends a request with an empty value. Only unparseable JSON reaches the
     * catch and its failure toast.
     */
    public static void wxPay(final String orderJson) {
        mAppActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                JSONObject json = new JSONObject(orderJson);
                PayReq req=new PayReq();

                req.appId= APP_ID;
                req.partnerId=json.optString("partnerid");
                req.prepayId=json.optString("prepayid");
                req.nonceStr=json.optString("noncestr");
                req.timeStamp=json.optString("timestamp");
                req.packageValue=json.optString("package");
                req.sign=json.optString("sign");
                Toast.makeText(mAppActivity, "正在打开微信", Toast.LENGTH_SHORT).show();
                mWXAPI.sendReq(req);
                } catch (Exception e) {
                    Toast.makeText(mAppActivity, "支付失败"+e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    public static void onWXReq(BaseReq req) {
    }
    /**
     * Routes WeChat responses by type. Auth passes on only with a matching state, errCode 0 and a
     * code not already forwarded; auth errors produce no callback. Share reports only success, so
     * failures and cancels stay silent. Pay always reports, either as success or as a failure
     * message.
     */
    public static void onWXResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp)resp;
            // Checking null first keeps equals from being called on a null state; a mismatch means
            // the response belongs to an earlier or foreign login.
            if (authResp.state == null || authResp.state.equals(mWXLoginSession)==false) {
                return;
            }
            if (authResp.errCode == 0) {
                if (!mLastWXCode.equals(authResp.code)) {
                    mLastWXCode = authResp.code;
                    onWXAuthResp(authResp.code);
                }
            } else {
                String errMsg = authResp.errStr;
            }
        } else if (resp instanceof SendMessageToWX.Resp) {
            SendMessageToWX.Resp wxmsg = (SendMessageToWX.Resp)resp;
            if (wxmsg.errCode == 0) {
                onWXShareResp();
            }
        } else if (resp instanceof PayResp) {
            PayResp payResp = (PayResp)resp;
            if (payResp.errCode==0) {
                onWXpaySuccess("支付成功");
            } else {
                // errCode -2 gives the cancel message, and any other non-zero value, for example
                // -1, gives the generic failure message.
                String msg = (payResp.errCode==-2) ? "您取消了支付" : "支付失败";
                onWXpayFail(msg);
            }
        }
    }
    /**
     * Implemented in a native library, so calling these before it is loaded throws
     * UnsatisfiedLinkError.
     */
    public native static void onWXAuthResp(String code);
    public native static void onWXShareResp();
    public native static void onWXpaySuccess(String result);
    public native static void onWXpayFail(String msg);

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Receives the result maps posted from the worker threads of aliPay and aliPayAuthInfo, and
     * uses msg.what to tell payment from authorization before calling the matching native method.
     */
    private static Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            // Only "9000" counts as payment success. Known failure statuses each map to their own
            // string resource, and anything else maps to result_other; for example "6001" loads
            // result_6001 and passes it to onAlipayFail.
            if (msg.what == SDK_PAY_FLAG) {
                @SuppressWarnings("unchecked")
                Map<String, String> payResult = (Map<String, String>) msg.obj;
                String resultStatus = payResult.get("resultStatus");
                if (resultStatus.equals("9000")){
                    String result = mAppActivity.getResources().getString(R.string.result_9000);
                    onAlipaySuccess(result);//支付成功
                }else{
                    String result = "";
                    if(resultStatus.equals("8000")){
                        result = mAppActivity.getResources().getString(R.string.result_8000);
                    }else if(resultStatus.equals("4000")){
                        result =  mAppActivity.getResources().getString(R.string.result_4000);
                    }else if(resultStatus.equals("5000")){
                        result =  mAppActivity.getResources().getString(R.string.result_5000);
                    }else if(resultStatus.equals("6001")){
                        result =  mAppActivity.getResources().getString(R.string.result_6001);
                    }else if(resultStatus.equals("6002")){
                        result =  mAppActivity.getResources().getString(R.string.result_6002);
                    }else if(resultStatus.equals("6004")){
                        result =  mAppActivity.getResources().getString(R.string.result_6004);
                    }else{
                        result =  mAppActivity.getResources().getString(R.string.result_other);
                    }
                    onAlipayFail(result);//支付失败
                }
            } else if (msg.what == SDK_AUTH_FLAG) {
                @SuppressWarnings("unchecked")
                AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                String resultStatus = authResult.getResultStatus();

                // 判断resultStatus 为“9000”且result_code 为“200”则代表授权成功
                if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                    onAlipayauthinfoSuccess(authResult.getResult());
                } else {
                    // 其他状态值则为授权失败
                    onAlipayauthinfoFail(TextUtils.equals(resultStatus, "4000") ? "系统异常"
                                             : TextUtils.equals(resultStatus, "6001") ? "用户中途取消"
                                             : TextUtils.equals(resultStatus, "6002") ? "网络连接出错"
                                                 : mAppActivity.getResources().getString(R.string.result_other));
                }
            }
        };
    };
    /**
     * Message tag for payment results; it must differ from SDK_AUTH_FLAG (254), or handleMessage
     * would send results to the wrong branch.
     */
    private static int SDK_PAY_FLAG = 255;
    /**
     * Unlike wxLogin, the activity's phoneLogin runs on the caller's thread, while the device-id
     * lookup is only posted to the UI thread, so their order depends on which thread calls this.
     */
    public static void phoneLogin() {
        System.out.println("================================phoneLogin start");
        getMiitOAid();
        mAppActivity.phoneLogin();
    }
    /**
     * The JuLi* methods pass their arguments to the activity unchanged.
     */
    public static void JuLiEvent(String v) {
        mAppActivity.JuLiEvent(v);
    }
    public static void JuLiPayInfo(String userId, String amount, String orderId, String payProductType,int status) {
        mAppActivity.JuLiPayInfo(userId, amount, orderId, payProductType, status);
    }
    public static void JuLiSetUserUniqueID(String id) {
        mAppActivity.JuLiSetUserUniqueID(id);
    }
    /**
     * payV2 blocks until the payment flow ends, so it runs on a new thread, one per call. Its
     * result map reaches mHandler tagged with SDK_PAY_FLAG.
     */
    public static void aliPay(final String orderMsg) { //支付宝支付
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(mAppActivity);
                Map<String, String> result = alipay.payV2(orderMsg, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    private static int SDK_AUTH_FLAG = 254;
    /**
     * Same threading and hand-off as aliPay, using authV2 and the SDK_AUTH_FLAG tag.
     */
    public static void aliPayAuthInfo(final String authInfo) { //支付宝授权登录
        Log.i("AppUtils", "===============aliPayAuthInfo-----   authInfo: "+authInfo);
        Runnable authRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造AuthTask 对象
                AuthTask authTask = new AuthTask(mAppActivity);
                Map<String, String> result = authTask.authV2(authInfo, true);
                Message msg = new Message();
                msg.what = SDK_AUTH_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }
    public native static void onAlipaySuccess(String result);
    public native static void onAlipayFail(String result);
    public native static void onAlipayauthinfoSuccess(String result);
    public native static void onAlipayauthinfoFail(String result);
    public native static void onPhoneAuthResp(String result);
    /**
     * The content serves as both the clip label and the clip text; the work is posted to the UI
     * thread because it shows a toast.
     */
    public static void copy(final String content) {//复制到剪贴板
        mAppActivity.runOnUiThread(new Runnable() {
            public void run() {
                ClipboardManager cm = (ClipboardManager) mAppActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cm.setPrimaryClip(ClipData.newPlainText(content, content));
                Toast.makeText(mAppActivity, R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
            }
        });
    }
    public static void hfPay(final String orderJson) {
    }
    /**
     * Forwards any result to onHfpaySuccess without inspecting it, so failure content is also
     * reported as success.
     */
    public static void onHfPayResponse(final String result) {
        onHfpaySuccess(result);
    }
    public native static void onHfpaySuccess(String result);
    public static void umsPay(final String orderMsg, int environment) {
    }
    public native static void onUmspaySuccess(String result);
    public native static void onUmspayFail(String result);
    //移动安全联盟id
    public native static void onMiitResp(String status, String result);

    /**
     * Adds 0.5 before truncating so the result rounds to nearest: at density 2.75, 10dp becomes
     * 27.5 + 0.5 = 28. If reading the density throws, for example with a null context, the value
     * is returned unscaled.
     */
    public static int dp2px(Context context, float dpVal)
    {
        float scale;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) dpVal;
        }
        return (int) (dpVal * scale + 0.5f);
    }

    /**
     * Inverse of dp2px with the same rounding: 28px at density 2.75 is 10.18 + 0.5, which
     * truncates to 10.
     */
    public static int px2dp(Context context, float pxVal)
    {
        float scale;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) pxVal;
        }
        return (int) (pxVal / scale + 0.5f);
    }
    /**
     * 获取手机屏幕的分辨率-宽
     */
    public static int getPhoneWidthPixels(Context context) {
        // When no WindowManager is available, the new DisplayMetrics is never filled, so the
        // method returns 0.
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics d = new DisplayMetrics();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(d);
        }
        return d.widthPixels;
    }
    /**
     * 获取手机屏幕的分辨率-高
     */
    public static int getPhoneHeightPixels(Context context) {
        // Same lookup as getPhoneWidthPixels, returning the height, and 0 when no WindowManager is
        // available.
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics d = new DisplayMetrics();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(d);
        }
        return d.heightPixels;
    }
}
