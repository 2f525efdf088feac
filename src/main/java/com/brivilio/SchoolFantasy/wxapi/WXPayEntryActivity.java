package com.brivilio.SchoolFantasy.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.cocos2dx.cpp.WeixinHelper;

/**
 * WeChat hands its pay results to this activity; they go on to the game through WeixinHelper.
 */
public class WXPayEntryActivity extends WXEntryActivity {
    @Override
    public void onResp(BaseResp resp) {
        String extData = resp instanceof PayResp ? ((PayResp) resp).extData : null;
        WeixinHelper.weixinPayCallback(toBundle(resp, extData));
    }
}
