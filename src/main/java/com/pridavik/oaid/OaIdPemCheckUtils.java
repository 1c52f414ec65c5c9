/*
 * Makes sure the identifier SDK has a working certificate and reports the outcome through
 * CSPemCheckResult. initPem first tries a PEM text cached in the app's SharedPreferences under the
 * key made of the package name plus .cert.pem. If that is missing or refused by
 * MdidSdkHelper.InitCert, it clears the cache and POSTs app and device details from publicParam
 * through CSRequestPemAsyTask. It then tries the returned data field and caches it on success. The
 * static isCertInit flag holds the latest InitCert result and is what the callbacks report.
 */
package com.pridavik.oaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class  OaIdPemCheckUtils {

    /**
     * Replaced in initPem by the package name plus .cert.pem, so the initial value lasts only
     * until the first call.
     */
    private static String ASSET_FILE_NAME_CERT = "com.hzxbyx.gameking.cert.pem";
    /**
     * Static, so it carries across calls. It changes only when InitCert returns.
     */
    private static boolean isCertInit = false;
    private static String TAG="OaIdPemCheckUtils";
    public interface CSPemCheckResult {
        void pemIsValid(boolean isValid);
    }

    public static void initPem(Context context,CSPemCheckResult result){
        Log.e("initPem ",".....");
        // The preferences file is named after the package and opened in private mode.
        SharedPreferences userSettings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userSettings.edit();
        //优先使用缓存的pem证书，没有或无效时取网络下发的pem证书

        ASSET_FILE_NAME_CERT = context.getPackageName()+".cert.pem";
        Log.w(TAG, "ASSET_FILE_NAME_CERT:"+ASSET_FILE_NAME_CERT);
        checkAssetsFileExist(context,ASSET_FILE_NAME_CERT);
        String data = userSettings.getString(context.getPackageName()+".cert.pem","");
        if(!TextUtils.isEmpty(data)) {
            Log.e("initPem ","-----use cache pem data");
            isCertInit = MdidSdkHelper.InitCert(context, data);
            if (isCertInit) {
                result.pemIsValid(true);
                return;
            }else {
                // A refused cached PEM is blanked, so later calls find it empty and go to the
                // network. commit writes it at once.
                editor.putString(context.getPackageName()+".cert.pem","").commit();
            }
        }

        if(!isCertInit){
            // The public parameters go with the request.
            Map<String, Object> params = publicParam(context,"6688","test","2.0.0");
            ArrayList<String> urlList = new ArrayList<>();
            // There is a single base address, so CSRequestPemAsyTask makes one attempt.
            urlList.add(0,"https://api.example" );
            // The path is appended to the base address. The callbacks below run on the main thread
            // after the request ends.
            CSRequestPemAsyTask.newInstance().doPost(context, "/site/oaid", params, urlList, new CSRequestPemAsyTask.CSMasterHttpCallBack() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            Log.e(TAG,"onResponse json:"+json);

                            // When code is not "0", or no data comes with it, the current state is
                            // reported.
                            if (json.getString("code").equals("0")) {
                                // A success reply without data reports the current flag, which is
                                // false after a refused cache.
                                if (!json.has("data") || json.get("data") == null) {
                                    result.pemIsValid(isCertInit);
                                    return;
                                }
                                Log.e("initPem ", "-----use pull network pem data");

                                // The data text itself is the PEM handed to InitCert, and only a
                                // PEM it accepts is written to the cache for later starts.
                                isCertInit = MdidSdkHelper.InitCert(context, json.getString("data"));
                                if (isCertInit) {
                                    Log.e("initPem ", "-----use pull network pem data  ok!!!");
                                    editor.putString(context.getPackageName()+".cert.pem", json.getString("data")).commit();
                                }
                            }
                            result.pemIsValid(isCertInit);
                        } catch (Exception e) {
                            e.printStackTrace();
                            result.pemIsValid(isCertInit);
                        }
                    }

                    @Override
                    public void onCancel(String exception) {
                        Log.e(TAG,"onResponse onCancel:"+exception);
                        // After a failed request the current flag is reported; on this path it is
                        // false.
                        result.pemIsValid(isCertInit);
                    }
                });
            }
        }

    /**
     * Lists only the top level of assets and matches by substring, so a file named with extra text
     * around fileName also counts. An IOException gives false.
     */
    private static Boolean checkAssetsFileExist(Context context,String fileName) {
        AssetManager assets = context.getAssets();
        String[] files = null;
        try {
            files = assets.list("");
            for (int i = 0; i < files.length; i++) {
                if (files[i].contains(fileName)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same reading as in DemoHelper: each line ends with a newline, and an IOException gives an
     * empty string.
     */
    static String loadPemFromAssetFile(Context context, String assetFileName) {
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

    /**
     * 公共参数
     */
    private static Map<String, Object> publicParam(Context context, String appId, String channelNumber, String sdkVersion) {
        //手机型号
        String deviceModel = Build.MODEL;
        //系统版本
        String deviceOsVersion = Build.VERSION.RELEASE;
        //应用信息
        String appVersionCode = "";
        String appVersionName = "";
        String appName = "";
        // A failed package lookup is printed and leaves the empty strings, so the map is still
        // built.
        try {
            PackageManager pm = context.getPackageManager();

            //获取应用version信息
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            appVersionCode = String.valueOf(pi.versionCode);
            appVersionName = pi.versionName;

            //获取应用名称
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            appName = applicationInfo.loadLabel(pm).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A HashMap is used, so the order of fields in the request body follows hashing and not
        // insertion order.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("appName", appName);//应用名称
        paramMap.put("packageName", context.getPackageName());//应用包名
        paramMap.put("versionCode", appVersionCode);//应用code
        paramMap.put("versionName", appVersionName);//应用版本名
        paramMap.put("platform", "android");//平台
        // Concatenating with an empty string turns a null value into the text null instead of a
        // null entry.
        paramMap.put("device_model", "" + deviceModel);//设备型号
        paramMap.put("device_os", "" + deviceOsVersion);//系统版本
        paramMap.put("device_carrier", "无运营商");//运营商
        paramMap.put("sdkver", "" + sdkVersion);//SDK版本
        paramMap.put("APPID", ""+appId);
        paramMap.put("channelNumber", ""+channelNumber);
        return paramMap;
    }

}
