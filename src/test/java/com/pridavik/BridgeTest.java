/*
 * Checks, against Robolectric's device, the static AppUtils entry points the game calls: channel
 * lookup, device facts, screen sizes, permission requests, AppLog reports, the clipboard, and the
 * PayUrlInfo reply type with its pass-on to the game. Each test clears NativeCalls and starts a
 * fresh AppActivity, so AppUtils talks to that activity. apkWithWalleChannel builds the APK file
 * that the channel test points the app at.
 */
package com.pridavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Parcel;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pridavik.hf.PayUrlInfo;
import com.pridavik.nativeside.NativeCalls;
import com.pridavik.xnafxd.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private AppActivity activity;

    @Before
    public void setUp() {
        NativeCalls.clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void channelIsMainWithoutWalleThenWalleThenTheActivitysOwn() throws Exception {
        // With no channel in the APK and no ChannelId meta-data, the answer is "main".
        assertEquals("main", AppUtils.getUmengChannel());

        File apk = temp.newFile("base.apk");
        Files.write(apk.toPath(), apkWithWalleChannel("{\"channel\":\"huawei\"}"));
        // The channel is read from the APK file at sourceDir, so pointing sourceDir at the built
        // file changes the answer.
        activity.getApplicationContext().getApplicationInfo().sourceDir = apk.getPath();
        assertEquals("huawei", AppUtils.getUmengChannel());

        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("ChannelId", "own-channel");
        assertEquals("own-channel", AppUtils.getUmengChannel());
    }

    @Test
    public void deviceFactsComeFromTheDevice() {
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setModel("MI 9");
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setDeviceId("860000000000001");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        assertEquals("Xiaomi", AppUtils.getBrand());
        assertEquals("MI 9", AppUtils.getModel());
        assertEquals("860000000000001", AppUtils.getDeviceId());
        tm.setReadPhoneStatePermission(false);
        // Without the phone state permission, the device id is the empty string rather than null.
        assertEquals("", AppUtils.getDeviceId());
        assertEquals("a1b2c3d4e5f60708", AppUtils.getAndroidId());
    }

    @Test
    public void screenSizesFollowTheDisplayDensity() {
        // 440 dpi gives a density of 440 / 160 = 2.75.
        RuntimeEnvironment.setQualifiers("w400dp-h700dp-440dpi");
        // 10 dp × 2.75 = 27.5 px, rounded to 28. Going back, 28 / 2.75 ≈ 10.2 gives 10. A null
        // context leaves the value as it is.
        assertEquals(28, AppUtils.dp2px(activity, 10));
        assertEquals(10, AppUtils.px2dp(activity, 28));
        assertEquals(10, AppUtils.dp2px(null, 10));
        // 400 dp × 2.75 = 1100 px wide, and 700 dp × 2.75 = 1925 px high.
        assertEquals(1100, AppUtils.getPhoneWidthPixels(activity));
        assertEquals(1925, AppUtils.getPhoneHeightPixels(activity));
    }

    @Test
    public void permissionsAreRequestedByTheGameActivity() {
        // Goes through AppUtils to the activity, whose requests the shadow keeps; only the last
        // request can be read, so each one is checked right after its call.
        AppUtils.applyPermissions();
        ShadowActivity.PermissionsRequest phone = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO}, phone.requestedPermissions);
        AppUtils.applyPermissionsStorage();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void adReportsReachTheAttributionSdk() {
        AppUtils.JuLiEvent("level_up");
        AppUtils.JuLiPayInfo("u1", "6.00", "o1", "gold", 1);
        AppUtils.JuLiSetUserUniqueID("u1");
        // Each AppLog call is expected as one log line under the tag AppLog; null parameters print
        // as null, and status shows as a JSON number.
        assertEquals(Arrays.asList("event level_up null",
                "event purchase {\"user_id\":\"u1\",\"amount\":\"6.00\",\"order_id\":\"o1\",\"pay_product_type\":\"gold\",\"status\":1}",
                "user u1"), ShadowLog.getLogsForTag("AppLog").stream().map(l -> l.msg).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        AppUtils.copy("邀请码 ABC123");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 ABC123", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // A toast with the copy_to_clipboard text confirms the copy.
        assertEquals(activity.getString(R.string.copy_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hfPayReplyIsReadKeptAndPassedOn() throws Exception {
        PayUrlInfo info = PayUrlInfo.parse("<?xml version=\"1.0\" encoding=\"utf-8\"?><root><ret_code>0000</ret_code>"
                + "<ret_msg>成功</ret_msg><redirectUrl>https://pay.example/r?id=1</redirectUrl><sign>s1</sign></root>");
        Parcel parcel = Parcel.obtain();
        // Writing to a Parcel and reading back must keep all four fields, in order.
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PayUrlInfo copy = PayUrlInfo.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList("0000", "成功", "https://pay.example/r?id=1", "s1"),
                Arrays.asList(copy.getRetCode(), copy.getRetMsg(), copy.getRedirectUrl(), copy.getSign()));

        // An element it does not know, such as mer_id, is skipped without losing the ones after
        // it.
        PayUrlInfo withOtherField = PayUrlInfo.parse("<root><ret_code>0000</ret_code><mer_id>8</mer_id><sign>s2</sign></root>");
        assertEquals("s2", withOtherField.getSign());

        // Empty input gives an object with null fields rather than an exception.
        PayUrlInfo empty = PayUrlInfo.parse("");
        assertNull(empty.getRetCode());
        assertNull(empty.getSign());

        // A reply with ret_code 0000 reaches the game as onHfpaySuccess, with the JSON unchanged.
        AppUtils.onHfPayResponse("{\"ret_code\":\"0000\"}");
        assertEquals(Collections.singletonList("onHfpaySuccess({\"ret_code\":\"0000\"})"), NativeCalls.calls());
    }

    /** A zip whose APK Signing Block, before the central directory, holds Walle's channel pair. */
    private static byte[] apkWithWalleChannel(String json) throws Exception {
        // Starts from a plain one-entry zip with no archive comment, so its end of central
        // directory record is the last 22 bytes.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(new byte[]{1, 2, 3});
        }
        byte[] plain = zip.toByteArray();
        ByteBuffer eocd = ByteBuffer.wrap(plain, plain.length - 22, 22).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 16 of that record holds where the central directory starts, and the block is
        // inserted right there.
        int centralDir = eocd.getInt(plain.length - 22 + 16);
        byte[] value = json.getBytes(StandardCharsets.UTF_8);
        // This is the block size without its own leading length field: the pair's 8-byte length,
        // its 4-byte ID and value, then the 8-byte size repeated and the 16-byte magic. For
        // {"channel":"huawei"}, 20 bytes, this is 8 + 4 + 20 + 8 + 16 = 56, and the whole block
        // takes 64 bytes.
        long size = 8 + 4 + value.length + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        // The pair length 4 + value covers the ID and the value; the pair is stored under ID
        // 0x71777777, and the block ends with the signing block magic.
        block.putLong(size).putLong(4 + value.length).putInt(0x71777777).put(value).putLong(size)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer apk = ByteBuffer.allocate(plain.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the entries, then the block, then the central directory and end record, which are
        // now shifted by the block's size.
        apk.put(plain, 0, centralDir).put(block.array()).put(plain, centralDir, plain.length - centralDir);
        // The end record's central directory offset moves by the block's length, 64 in the
        // example, so readers still find the directory.
        apk.putInt(apk.capacity() - 22 + 16, centralDir + block.capacity());
        return apk.array();
    }
}
