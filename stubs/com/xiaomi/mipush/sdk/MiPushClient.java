// Stand-in for the Xiaomi push service (not served): registerPush gives this app a registration id
// derived from its app id, app key and package, and delivers the result to the app's push receiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    public static void registerPush(Context context, String appId, String appKey) {
        String packageName = context.getPackageName();
        String regId = UUID.nameUUIDFromBytes((appId + "/" + appKey + "/" + packageName)
                .getBytes(StandardCharsets.UTF_8)).toString();
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(packageName);
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, COMMAND_REGISTER);
        intent.putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, (long) ErrorCode.SUCCESS);
        intent.putExtra(PushMessageReceiver.EXTRA_ARGUMENT, regId);
        context.sendBroadcast(intent);
    }
}
