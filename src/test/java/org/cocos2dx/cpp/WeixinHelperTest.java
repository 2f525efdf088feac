/*
 * Tests WeixinHelper's bridge to WeChat, using NativeGame to start AppActivity, steer the shadowed
 * WeChat API and read the callback lines. Shares, payment and mini-program launches are checked
 * through the request objects captured in weixinRequests, and failures through the drained
 * callback lines and toasts. Text sharing and opening WeChat are checked through the intents the
 * activity starts. WeChat's replies are sent through the SDK's channel into the two entry
 * activities and must come back to the game as callback lines.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.brivilio.SchoolFantasy.wxapi.WXEntryActivity;
import com.brivilio.SchoolFantasy.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeixinHelperTest {
    /**
     * Writes an 8x8 PNG into the activity's cache directory and returns its path, so shares have a
     * real file to take image and thumbnail bytes from.
     */
    private static String image(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void sharesReachWeChat() throws Exception {
        String png = image(NativeGame.start());
        NativeGame.weixinInstalled = true;
        // The first argument becomes the scene and the second picks the kind, as the casts below
        // show: 0 webpage, 1 image, 2 subscribe message, 3 mini program.
        WeixinHelper.share(1, 0, "https://x.test/p", "T", "D", png, "", "");
        WeixinHelper.share(1, 1, "", "", "", png, "", "");
        WeixinHelper.share(1, 2, "tmpl", "resv", "", "", "", "");
        WeixinHelper.share(1, 3, "https://x.test/m", "MT", "MD", "", "gh_1", "pages/a");
        // Sends that succeed report nothing at once; their answers arrive later through the entry
        // activities.
        assertEquals(Collections.emptyList(), NativeGame.drain());

        SendMessageToWX.Req page = (SendMessageToWX.Req) NativeGame.weixinRequests.get(0);
        assertEquals(1, page.scene);
        assertEquals("https://x.test/p", ((WXWebpageObject) page.message.mediaObject).webpageUrl);
        assertEquals("T", page.message.title);
        assertEquals("D", page.message.description);
        assertNotNull(page.message.thumbData);
        SendMessageToWX.Req image = (SendMessageToWX.Req) NativeGame.weixinRequests.get(1);
        assertTrue(((WXImageObject) image.message.mediaObject).imageData.length > 0);
        SubscribeMessage.Req subscribe = (SubscribeMessage.Req) NativeGame.weixinRequests.get(2);
        assertEquals(1, subscribe.scene);
        assertEquals("tmpl", subscribe.templateID);
        assertEquals("resv", subscribe.reserved);
        SendMessageToWX.Req mini = (SendMessageToWX.Req) NativeGame.weixinRequests.get(3);
        // The mini program goes to WXSceneSession even though scene 1 was passed.
        assertEquals(WeixinHelper.WXSceneSession, mini.scene);
        WXMiniProgramObject program = (WXMiniProgramObject) mini.message.mediaObject;
        assertEquals("gh_1", program.userName);
        assertEquals("pages/a", program.path);
        assertEquals("MT", mini.message.title);
    }

    @Test
    public void shareErrors() throws Exception {
        NativeGame.start();
        WeixinHelper.share(0, 0, "u", "t", "d", "", "", "");
        WeixinHelper.share(0, 1, "", "", "", "/no/such.png", "", "");
        // Two shares while WeChat is missing produce only one callback line, error -1 with type 2,
        // and the same message appears as a toast.
        assertEquals(Collections.singletonList("wx -1 2 微信尚未安装 null"), NativeGame.drain());
        assertEquals("微信尚未安装", ShadowToast.getTextOfLatestToast());

        NativeGame.weixinInstalled = true;
        WeixinHelper.share(0, 1, "", "", "", "/no/such.png", "", "");
        NativeGame.weixinAccepts = false;
        WeixinHelper.share(0, 0, "u", "t", "d", "", "", "");
        // An unreadable image gives -101 and a refused send gives -100; the extra text is empty
        // here, hence the two spaces before null.
        assertEquals(Arrays.asList("wx -101 2  null", "wx -100 2  null"), NativeGame.drain());
    }

    @Test
    public void payAndMiniProgram() throws Exception {
        NativeGame.start();
        NativeGame.weixinInstalled = true;
        // Each JSON key lands in the matching PayReq field, in the order the assertion below lists
        // them; "package" goes to packageValue.
        WeixinHelper.wxpay("{\"appid\":\"a\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"noncestr\":\"n\","
                + "\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}");
        WeixinHelper.openMiniProgram("gh_2", "pages/b");
        // The returned lines are not checked; draining only makes sure the queued work has run
        // before the requests are read.
        NativeGame.drain();

        PayReq pay = (PayReq) NativeGame.weixinRequests.get(0);
        assertEquals(Arrays.asList("a", "p", "pp", "n", "1", "Sign=WXPay", "s"), Arrays.asList(
                pay.appId, pay.partnerId, pay.prepayId, pay.nonceStr, pay.timeStamp, pay.packageValue, pay.sign));
        WXLaunchMiniProgram.Req mini = (WXLaunchMiniProgram.Req) NativeGame.weixinRequests.get(1);
        assertEquals("gh_2", mini.userName);
        assertEquals("pages/b", mini.path);
    }

    @Test
    public void shareTextAndOpenWeixin() throws Exception {
        AppActivity activity = NativeGame.start();
        String png = image(activity);
        WeixinHelper.openWeixin();
        // While WeChat is not installed, openWeixin starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        WeixinHelper.shareText(1, "u", "T", "D", png);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
        assertEquals(Collections.singletonList(Uri.fromFile(new File(png))),
                share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // Kdescription starts with the description followed by the title, so "D" and "T" give
        // "DT".
        assertTrue(share.getStringExtra("Kdescription").startsWith("DT"));

        NativeGame.installApp("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        WeixinHelper.openWeixin();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", open.getComponent().getPackageName());
        // Once WeChat has a launch entry, openWeixin starts it with FLAG_ACTIVITY_CLEAR_TASK set.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** WeChat hands its answer to the app's entry activity, as the SDK's channel delivers it. */
    private static void answer(AppActivity game, Class<? extends Activity> entry, BaseResp resp) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = game.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(game, args);
        // Robolectric only records started activities, so the entry activity is built here from
        // the recorded intent and set up, and handling that intent produces the callback.
        Robolectric.buildActivity(entry, shadowOf(game).getNextStartedActivity()).setup();
    }

    @Test
    public void answersReachTheGame() throws Exception {
        AppActivity game = NativeGame.start();
        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errStr = "ok";
        answer(game, WXEntryActivity.class, shared);
        WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
        mini.extMsg = "from mini";
        answer(game, WXEntryActivity.class, mini);
        PayResp paid = new PayResp();
        paid.errCode = -2;
        paid.extData = "order 7";
        answer(game, WXPayEntryActivity.class, paid);

        // The types 2, 19 and 5 are the SDK's response types for send message, mini-program launch
        // and payment; errStr becomes the extra text and extMsg the content.
        assertEquals(Arrays.asList("wx 0 2 ok null", "wx 0 19 null from mini", "wxpay -2 5 order 7"),
                NativeGame.drain());
    }
}
