/*
 * Checks the static GBActivity and GBSpeaker helpers under Robolectric, setting device state
 * through shadows and reading the game's side from NativeCalls. The dialog and permission-screen
 * tests idle the main looper so that posted work runs. The voice tests run a recording thread and
 * wait for its calls by polling, and ShadowMicrophone can make reads fail.
 */
package com.pridavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ls.gamebox.GBActivity;
import com.ls.gamebox.GBSpeaker;
import com.pridavik.device.ShadowMicrophone;
import com.pridavik.nativeside.NativeCalls;
import com.pridavik.xnafxd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameBoxTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        NativeCalls.clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void deviceFactsComeFromTheDevice() {
        // The phone state permission is granted first, so the device id and IMSI come from the
        // telephony shadow.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        shadowOf(tm).setSubscriberId("460001234567890");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-55);
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        assertEquals("860000000000001", GBActivity.getDeviceId_2());
        assertEquals("460001234567890", GBActivity.getImsi());
        // Two calls must give different values, so the id is made anew on each call rather than
        // kept.
        assertNotEquals(GBActivity.getOpenUDID(), GBActivity.getOpenUDID());
        assertEquals(-55, GBActivity.getLocalWifiLevel());
        // With no mobile signal set up, the level reads 0.
        assertEquals(0, GBActivity.getMobileNetLevel());
    }

    @Test
    public void channelIdComesFirstThenUmengChannel() {
        android.os.Bundle metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        metaData.putString("UMENG_CHANNEL", "umeng-channel");
        assertEquals("umeng-channel", GBActivity.getChannelId());
        // Once ChannelId is present, it takes precedence over UMENG_CHANNEL.
        metaData.putString("ChannelId", "own-channel");
        assertEquals("own-channel", GBActivity.getChannelId());
    }

    @Test
    public void networkChecksFollowTheNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED);
        // With no active network and no Wi-Fi info, every check answers false.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertFalse(GBActivity.isInternetConnectionAvailable());
        assertFalse(GBActivity.isLocalWifiAvailable());

        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Mobile is present but disconnected, so only the Wi-Fi and overall checks pass.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        assertTrue(GBActivity.isInternetConnectionAvailable());
        assertTrue(GBActivity.isLocalWifiAvailable());
        assertFalse(GBActivity.isMobileNetAvailable());
    }

    @Test
    public void vibrationRunsForTheGivenSeconds() {
        // The argument is in seconds: 0.25 s becomes 250 ms.
        GBActivity.vibration(0.25f);
        assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void dialogConfirmCallsTheGameOnTheGlThread() {
        GBActivity.showDialog("内容", "标题", "确定");
        AlertDialog dialog = latestDialog();
        assertEquals("标题", shadowOf(dialog).getTitle().toString());
        assertEquals("内容", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm callback reaches the game only after the main looper runs, so idle comes
        // before the check.
        idle();
        assertEquals(Collections.singletonList("dialogCallback()"), NativeCalls.calls());
    }

    @Test
    public void dialogExCancelOnlyCloses() {
        GBActivity.showDialogEx("内容", "标题", "确定", "取消");
        AlertDialog dialog = latestDialog();
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Cancel closes the dialog and makes no call to the game.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(NativeCalls.calls().isEmpty());

        GBActivity.showDialogEx("内容", "标题", "确定", "取消");
        // On a fresh dialog, confirm still gives exactly one dialogCallback().
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singletonList("dialogCallback()"), NativeCalls.calls());
    }

    @Test
    public void permissionScreensAreStarted() {
        GBActivity.gotoMiuiPermission();
        // getNextStartedActivity takes the intent off the queue, so each later call sees the next
        // screen started.
        Intent miui = shadowOf(activity).getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", miui.getAction());
        assertEquals("com.miui.permcenter.permissions.AppPermissionsEditorActivity", miui.getComponent().getClassName());
        assertEquals(activity.getPackageName(), miui.getStringExtra("extra_pkgname"));

        GBActivity.gotoMeizuPermission();
        Intent meizu = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.meizu.safe.security.SHOW_APPSEC", meizu.getAction());
        assertEquals(activity.getPackageName(), meizu.getStringExtra("packageName"));

        GBActivity.gotoHuaweiPermission();
        assertEquals("com.huawei.permissionmanager.ui.MainActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        GBActivity.gotoAppDetailSettingIntent();
        Intent details = shadowOf(activity).getNextStartedActivity();
        // The generic app details screen takes the package as a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + activity.getPackageName(), details.getDataString());
    }

    @Test
    public void voiceRecordsUntilClosed() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Closing before any open reports false.
        assertFalse(GBSpeaker.close());
        assertTrue(GBSpeaker.open(16000, (short) 16, (short) 1));
        // A second open while recording is already on is refused.
        assertFalse(GBSpeaker.open(16000, (short) 16, (short) 1));
        // The first chunk is 16000 samples/s × 2 bytes × 1 channel × 0.02 s = 640 bytes.
        awaitCall("onMicData(byte[640])");
        assertTrue(GBSpeaker.close());
        awaitCall("onMicClose()");
        List<String> calls = NativeCalls.calls();
        // Calls come in this order: open first, data after it, close last.
        assertEquals("onMicOpen()", calls.get(0));
        // 20 ms of 16-bit mono audio at 16 kHz
        assertEquals("onMicData(byte[640])", calls.get(1));
        assertEquals("onMicClose()", calls.get(calls.size() - 1));
    }

    @Test
    public void voiceOutlivesAFailingMicrophone() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With every read failing, no onMicData is expected, yet close still reports true and
        // onMicClose still arrives.
        ShadowMicrophone.failingRead = AudioRecord.ERROR_DEAD_OBJECT;
        assertTrue(GBSpeaker.open(16000, (short) 16, (short) 1));
        awaitCall("onMicOpen()");
        // Gives the recording thread time to meet the failing read before close.
        Thread.sleep(50);
        assertTrue(GBSpeaker.close());
        awaitCall("onMicClose()");
        assertEquals(Arrays.asList("onMicOpen()", "onMicClose()"), NativeCalls.calls());
    }

    @Test
    public void voiceWithoutTheMicrophoneOffersTheSettings() {
        // RECORD_AUDIO is not granted here, so open fails and a dialog offers the settings.
        assertFalse(GBSpeaker.open(16000, (short) 16, (short) 1));
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.no_record_permission), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming starts the same permission editor that gotoMiuiPermission opens, and nothing
        // reaches the game.
        assertEquals("miui.intent.action.APP_PERM_EDITOR", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(NativeCalls.calls().isEmpty());
    }

    @Test
    public void playVoicePlaysTheFile() {
        DataSource source = DataSource.toDataSource("/sdcard/voice.amr");
        // Registers the file with the shadow player as 1000 ms long with no preparation delay, so
        // setting it as the data source succeeds.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        // The listener captures the player GBSpeaker creates, since playVoice does not return it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        GBSpeaker.playVoice("/sdcard/voice.amr");
        assertEquals(source, shadowOf(created[0]).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(created[0]).getState());
    }

    private static void awaitCall(String call) throws InterruptedException {
        // Waits up to 10 s in 10 ms steps and fails with a message naming the call; it does not
        // idle the main looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (!NativeCalls.calls().contains(call)) {
            assertTrue("waiting for " + call, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private static AlertDialog latestDialog() {
        // Idles first so that a dialog built on the main looper is showing before the latest one
        // is taken.
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
