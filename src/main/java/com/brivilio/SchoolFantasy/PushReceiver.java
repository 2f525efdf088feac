/*
 * Receives MiPush command results and acts on just one case: a successful register command that
 * carries at least one argument. It sends the first argument as "regid" and App.TAG as "channel"
 * in a local broadcast. Other commands, failures and empty argument lists are dropped without any
 * notice.
 */
package com.brivilio.SchoolFantasy;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

// 推送注册结果: 成功时以本地广播 push_reg 交给 App
public class PushReceiver extends PushMessageReceiver {
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        List<String> arguments = message.getCommandArguments();
        // The null and empty checks guard the get(0) below.
        if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())
                && message.getResultCode() == ErrorCode.SUCCESS
                && arguments != null && !arguments.isEmpty()) {
            Intent intent = new Intent("push_reg");
            intent.putExtra("channel", App.TAG);
            intent.putExtra("regid", arguments.get(0));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
