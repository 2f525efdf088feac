/*
 * A hand-off activity for WeChat answers. On creation it builds a WeChat API object for
 * WeixinHelper.APP_ID, lets it dispatch the launching intent to onReq or onResp, and finishes at
 * once. onResp packs errCode, type and errStr into a Bundle via toBundle. It adds a "content"
 * string for mini-program and subscribe-message responses and passes the Bundle to
 * WeixinHelper.weixinCallback. WXPayEntryActivity reuses onCreate and toBundle, but sends
 * PayResp.extData as "extra" to the pay callback.
 */
package com.brivilio.SchoolFantasy.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.cpp.WeixinHelper;

/**
 * WeChat hands its answers to shares, subscribe messages and mini programs to this activity; they
 * go on to the game through WeixinHelper.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, WeixinHelper.APP_ID).handleIntent(getIntent(), this);
        // finish follows handleIntent directly, so the activity shows no screen of its own.
        finish();
    }

    /**
     * Requests that WeChat starts are ignored.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // For other response kinds, "content" stays unset and only errCode, type and errStr reach
        // the game.
        Bundle bundle = toBundle(resp, resp.errStr);
        if (resp instanceof WXLaunchMiniProgram.Resp) {
            bundle.putString("content", ((WXLaunchMiniProgram.Resp) resp).extMsg);
        } else if (resp instanceof SubscribeMessage.Resp) {
            bundle.putString("content", ((SubscribeMessage.Resp) resp).action);
        }
        WeixinHelper.weixinCallback(bundle);
    }

    // errCode, type and extra, as WeixinHelper's callbacks read them
    static Bundle toBundle(BaseResp resp, String extra) {
        Bundle bundle = new Bundle();
        bundle.putInt("errCode", resp.errCode);
        bundle.putInt("type", resp.getType());
        // extra is errStr for ordinary responses and PayResp.extData, or null, for pay results.
        bundle.putString("extra", extra);
        return bundle;
    }
}
