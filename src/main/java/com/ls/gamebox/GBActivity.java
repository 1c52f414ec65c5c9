/*
 * Gives a Cocos2d-x game activity a set of static helpers for device state, dialogs, purchases and
 * settings screens. onCreate stores the activity in m_Context, and those helpers read that field,
 * so most of them only work after it has run. A battery receiver registered in onCreate and
 * removed in onDestroy keeps m_Electricity current. Each dialog is built on the UI thread, and its
 * confirm button calls the native dialogCallback on the GL thread. purchase sends the product id
 * to the subclass's pay method.
 */
package com.ls.gamebox;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class GBActivity extends Cocos2dxActivity {

    /**
     * Subclasses supply the actual payment flow; the static purchase reaches it through the stored
     * activity.
     */
    public abstract void pay (String productId);

    /**
     * Helpers that use it without a null check throw NullPointerException before onCreate; the
     * three network checks return false instead, and getDeviceId_2 returns an empty string.
     */
    private static Context m_Context;
    /**
     * Icon resource shown by both dialogs; it stays 0 until setIconID is called.
     */
    private static int m_IconID;
    /**
     * Battery charge as a fraction from 0 to 1, written by BatteryReceiver and 0 until its first
     * broadcast.
     */
    private static float m_Electricity = 0;
    private static int m_GsmSignalStrength = 0;
    private BatteryReceiver batteryReceiver;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // don't lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Any later instance overwrites this, and the static helpers then act on the newest
        // activity.
        m_Context = this;

        // register battery receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, filter);

    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate; it runs before super.onDestroy so the receiver
        // does not outlive the activity.
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    public static void setIconID (int iconID) {
        m_IconID = iconID;
    }

    /**
     * Returns an empty string when there is no telephony service or the call throws, for example a
     * SecurityException without phone-state permission; otherwise it returns whatever getDeviceId
     * gives, which can be null.
     */
    public static String getDeviceId_2 () {
        try {
            TelephonyManager tm = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null == tm) return "";
            return tm.getDeviceId();
        }
        catch (Exception e) {
        }
        return "";
    }

    /**
     * The empty initial value survives only if the lookup of this app's own package throws; a
     * purely numeric meta-data value is stored as an integer, so getString yields null for it.
     */
    public static String getUmChannelId () {
        String value = "";
        String key = "UMENG_CHANNEL";
        try {
            ApplicationInfo appInfo = m_Context.getPackageManager().getApplicationInfo(m_Context.getPackageName(), PackageManager.GET_META_DATA);
            // When the manifest has no meta-data at all, or the key is missing, the result is null.
            value = null == appInfo.metaData ? null : appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Prefers ChannelId meta-data and falls back to UMENG_CHANNEL when that key is missing or the
     * lookup fails, so the result can still be null or empty.
     */
    public static String getChannelId () {
        String value = "";
        String key = "ChannelId";
        try {
            ApplicationInfo appInfo = m_Context.getPackageManager().getApplicationInfo(m_Context.getPackageName(), PackageManager.GET_META_DATA);
            value = null == appInfo.metaData ? null : appInfo.metaData.getString(key);
            if (null == value) {
                value = getUmChannelId();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            value = getUmChannelId();
        }

        return value;
    }

    /**
     * There is no null check and no exception handling here, so a missing service or a
     * SecurityException reaches the caller.
     */
    public static String getImsi () {
        TelephonyManager tm = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSubscriberId();
    }

    /**
     * Seconds become milliseconds by truncation: 0.25 gives 250 ms, and 0.0005 gives 0.
     */
    public static void vibration (float second)
    {
        Vibrator vibrator = (Vibrator)m_Context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate((int)(second * 1000));
    }

    /**
     * Runs pay on the caller's thread; the cast holds because m_Context is only ever assigned a
     * GBActivity in onCreate.
     */
    public static void purchase (final String productId) {
        GBActivity act = (GBActivity)m_Context;
        act.pay(productId);
    }

    /**
     * Produces a new random value on every call, so callers that need one stable identifier must
     * keep the first result themselves.
     */
    public static String getOpenUDID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Uses the currently active network only; with no active network or no context it reports
     * false.
     */
    public static boolean isInternetConnectionAvailable() {
        if (m_Context != null) {
            ConnectivityManager cm = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }

        return false;
    }

    /**
     * Reports whether Wi-Fi is available, not whether it is connected; false when the device
     * reports no Wi-Fi network.
     */
    public static boolean isLocalWifiAvailable() {
        if (m_Context != null) {
            ConnectivityManager cm = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null) {
                return info.isAvailable();
            }
        }

        return false;
    }

    public static boolean isMobileNetAvailable() {
        if (m_Context != null) {
            ConnectivityManager cm = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null) {
                return info.isAvailable();
            }
        }

        return false;
    }

    public static float getElectricity() {
        return m_Electricity;
    }

    /**
     * Returns raw RSSI in dBm, a negative number where values closer to 0 are stronger; it is not
     * turned into a signal level.
     */
    public static int getLocalWifiLevel() {
        WifiManager wifiManager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getRssi();
    }

    public static int getMobileNetLevel() {
        return m_GsmSignalStrength;
    }

    /**
     * The dialog cannot be cancelled, so the button is the only way to close it and each dialog
     * calls dialogCallback exactly once; the hop to runOnGLThread keeps the native call on the
     * game's render thread.
     */
    public static void showDialog (final String message, final String title, final String btnStr) {
        final GBActivity act = (GBActivity)m_Context;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(act)
                        .setCancelable(false)
                        .setTitle(title)
                        .setIcon(m_IconID)
                        .setMessage(message)
                        .setPositiveButton(btnStr, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                act.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run( ) {
                                    dialogCallback();
                                    }
                                });
                            }
                        }).create();
                dialog.show();
            }
        });
    }

    /**
     * Cancelable two-button variant: only confirm calls dialogCallback, while cancel, back or an
     * outside touch close it with no native call at all.
     */
    public static void showDialogEx(final String message, final String title, final String confirm, final String cancel) {
        final GBActivity act = (GBActivity)m_Context;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(act).setIcon(m_IconID)
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(cancel, null)
                        .setPositiveButton(confirm,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        act.runOnGLThread(new Runnable() {
                                            @Override
                                            public void run( ) {
                                                dialogCallback();
                                            }
                                        });
                                    }
                                }).create();
                dialog.show();
            }
        });
    }

    /**
     * Starts the screen by explicit component, and startActivity throws when that component is
     * absent; GBSpeaker relies on this to fall back to the next screen.
     */
    public static void gotoMiuiPermission() {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        ComponentName componentName = new ComponentName("com.miui.securitycenter","com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        intent.setComponent(componentName);
        intent.putExtra("extra_pkgname", m_Context.getPackageName());
        m_Context.startActivity(intent);
    }

    public static void gotoMeizuPermission() {
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("packageName", m_Context.getPackageName());
        m_Context.startActivity(intent);
    }

    public static void gotoHuaweiPermission() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");

        intent.setComponent(comp);

        m_Context.startActivity(intent);
    }

    /**
     * On API 9 and later it opens the system app-details page through a package URI; on API 8 and
     * earlier it uses the older InstalledAppDetails screen with the package name in an extra.
     */
    public static void gotoAppDetailSettingIntent() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", m_Context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", m_Context.getPackageName());
        }
        m_Context.startActivity(intent);
    }

    /**
     * Implemented in native code; both dialog handlers call it through runOnGLThread.
     */
    private static native void dialogCallback();

    /**
     * Runs on the main thread and writes the shared static m_Electricity, which getElectricity
     * reads.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Multiplying by 1.0f forces float division, so level 45 with scale 100 gives 0.45
                // rather than 0; the defaults keep the result defined when the extras are missing.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                m_Electricity = (level * 1.0f / scale);
            }
        }
    }

}
