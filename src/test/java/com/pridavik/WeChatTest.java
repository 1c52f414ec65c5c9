/*
 * Drives each WeChat feature through AppUtils and checks both directions against the real open
 * SDK. Outgoing requests are read back from the intents the activity started, by rebuilding the
 * SDK's request objects from their extras. Incoming answers are delivered by launching the app's
 * entry activities with an intent shaped like WeChat's, and the game's side is checked through
 * NativeCalls and ShadowToast. Where a test needs WeChat, it calls installWeChat before startGame,
 * and it calls startGame before any AppUtils call, since sentExtras reads from the activity that
 * startGame creates.
 */
package com.pridavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;

import com.pridavik.nativeside.NativeCalls;
import com.pridavik.xnafxd.wxapi.WXEntryActivity;
import com.pridavik.xnafxd.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    /**
     * Package that every request must target; sentExtras asserts it.
     */
    private static final String WECHAT = "com.tencent.mm";
    /**
     * Holds the image files for the share tests and is deleted after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Set only by startGame; sentExtras and the "nothing started" checks read this activity's
     * started intents.
     */
    private AppActivity activity;

    @Before
    public void setUp() {
        // NativeCalls is static, so its calls are cleared to keep each test's expected list exact.
        NativeCalls.clear();
    }

    @Test
    public void openWeChatWithoutItAsksToInstall() {
        startGame();
        AppUtils.openWeChat("");
        // Runs whatever the call posted to the main looper before the toast is read.
        idle();
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        // Without WeChat installed, no intent may be started at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openWeChatLaunchesIt() throws Exception {
        installWeChat();
        startGame();
        AppUtils.openWeChat("");
        idle();
        assertEquals("正在打开微信客户端", ShadowToast.getTextOfLatestToast());
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharePageGoesToChatAndToTimeline() throws Exception {
        installWeChat();
        startGame();
        AppUtils.shareWX("标题", "描述", "https://example.com/page");
        idle();
        // The SDK's Req constructor reads its fields back out of the extras, so each field can be
        // compared with what was passed in.
        SendMessageToWX.Req chat = new SendMessageToWX.Req(sentExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
        assertEquals("标题", chat.message.title);
        assertEquals("描述", chat.message.description);
        assertEquals("https://example.com/page", ((WXWebpageObject) chat.message.mediaObject).webpageUrl);
        Bitmap thumb = BitmapFactory.decodeByteArray(chat.message.thumbData, 0, chat.message.thumbData.length);
        // The page share's thumbnail is expected to be 72 pixels wide.
        assertEquals(72, thumb.getWidth());

        AppUtils.shareCircle("标题", "描述", "https://example.com/page");
        idle();
        // getNextStartedActivity removes the intent it returns, so this reads the timeline share
        // and not the chat share again.
        SendMessageToWX.Req timeline = new SendMessageToWX.Req(sentExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
        assertEquals("https://example.com/page", ((WXWebpageObject) timeline.message.mediaObject).webpageUrl);
    }

    @Test
    public void shareImageSendsTheFileWithASquareThumbnail() throws Exception {
        installWeChat();
        startGame();
        File image = temp.newFile("shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The source is 400 by 200. A 150 by 150 thumbnail therefore shows that the thumbnail
            // is made square, not just scaled.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppUtils.shareImgToCircle("图", image.getPath(), 0);
        idle();
        SendMessageToWX.Req timeline = new SendMessageToWX.Req(sentExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
        assertTrue(((WXImageObject) timeline.message.mediaObject).imageData.length > 0);
        Bitmap thumb = BitmapFactory.decodeByteArray(timeline.message.thumbData, 0, timeline.message.thumbData.length);
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());

        // The last argument picks the scene: 0 sent to the timeline above, 1 sends to a chat.
        AppUtils.shareImgToCircle("图", image.getPath(), 1);
        idle();
        assertEquals(SendMessageToWX.Req.WXSceneSession, new SendMessageToWX.Req(sentExtras()).scene);

        // A path to a file that does not exist must send nothing.
        AppUtils.shareImgToCircle("图", new File(temp.getRoot(), "none.png").getPath(), 0);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginAnswerReachesTheGameOncePerCode() throws Exception {
        installWeChat();
        startGame();
        AppUtils.wxLogin();
        idle();
        SendAuth.Req req = new SendAuth.Req(sentExtras());
        assertEquals("snsapi_userinfo", req.scope);

        // The first answer matches the request's state and is relayed. The same code a second
        // time, and a state that matches no request, must both be dropped, leaving exactly one
        // call.
        answer(WXEntryActivity.class, authResp(req.state, "code-1"));
        answer(WXEntryActivity.class, authResp(req.state, "code-1"));
        answer(WXEntryActivity.class, authResp("stale-state", "code-2"));
        assertEquals(Collections.singletonList("onWXAuthResp(code-1)"), NativeCalls.calls());
    }

    @Test
    public void payRequestCarriesTheOrderAndAnswersReachTheGame() throws Exception {
        installWeChat();
        startGame();
        AppUtils.wxPay("{\"partnerid\":\"p1\",\"prepayid\":\"wx123\",\"noncestr\":\"n1\",\"timestamp\":\"1700000000\","
                + "\"package\":\"Sign=WXPay\",\"sign\":\"s1\"}");
        idle();
        // PayReq has no Bundle constructor, so fromBundle fills it. Each field must equal the
        // matching key of the order JSON, for example "package" becomes packageValue.
        PayReq req = new PayReq();
        req.fromBundle(sentExtras());
        assertEquals("p1", req.partnerId);
        assertEquals("wx123", req.prepayId);
        assertEquals("n1", req.nonceStr);
        assertEquals("1700000000", req.timeStamp);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("s1", req.sign);

        // The three error codes are the SDK's success (0), user cancel (-2) and general failure
        // (-1). The game must get one call for each, in the same order.
        for (int errCode : new int[]{0, -2, -1}) {
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            answer(WXPayEntryActivity.class, resp);
        }
        assertEquals(Arrays.asList("onWXpaySuccess(支付成功)", "onWXpayFail(您取消了支付)", "onWXpayFail(支付失败)"),
                NativeCalls.calls());
    }

    @Test
    public void malformedPayOrderShowsTheFailureToast() {
        // WeChat is not installed here; JSON that cannot be parsed must still end in a toast that
        // starts with the failure text.
        startGame();
        AppUtils.wxPay("{not json");
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付失败"));
    }

    @Test
    public void shareAnswerReachesTheGame() throws Exception {
        installWeChat();
        startGame();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = 0;
        answer(WXEntryActivity.class, resp);
        assertEquals(Collections.singletonList("onWXShareResp()"), NativeCalls.calls());
    }

    private void startGame() {
        // setup takes the activity through create, start and resume, the state in which the game
        // runs.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs a WeChat package signed as the SDK expects. */
    private static void installWeChat() throws Exception {
        // The signature WeChat must carry is read from a private constant of the SDK, so the fake
        // package matches whatever the SDK compares against.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = WECHAT;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WECHAT;
        info.applicationInfo.metaData = new Bundle();
        // The metadata reports the same SDK version as the bundled library and names a pay entry
        // class.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        // Shadow PackageManager makes the package visible to the app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The extras of the request that the SDK sent to WeChat. */
    private Bundle sentExtras() {
        // A null intent here, meaning nothing was started, fails the test with a
        // NullPointerException.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WECHAT, sent.getComponent().getPackageName());
        return sent.getExtras();
    }

    private static SendAuth.Resp authResp(String state, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.state = state;
        resp.code = code;
        return resp;
    }

    /** Delivers WeChat's answer to an entry activity as WeChat does, and checks it closes. */
    private static void answer(Class<? extends Activity> entry, BaseResp resp) {
        Bundle extras = new Bundle();
        // The response's own fields go into the extras first, then the keys the SDK reads to
        // identify the sender.
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        extras.putString("_mmessage_appPackage", WECHAT);
        extras.putInt("_mmessage_sdkVersion", Build.SDK_INT);
        extras.putString("_mmessage_content", content);
        // The checksum is built from the same content string, SDK version and package as the
        // extras above, so all four must stay in step.
        extras.putByteArray("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, Build.SDK_INT, WECHAT));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), entry).putExtras(extras);
        // Each entry activity must finish itself after handling an answer; if it stayed open, the
        // user would be left on an empty screen.
        assertTrue(Robolectric.buildActivity(entry, intent).setup().get().isFinishing());
    }
}
