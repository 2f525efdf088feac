// Stand-in for the Zhuge analytics service (not served): StatHelper leaves it off, so it only
// logs what it is given.
package com.zhuge.analysis.stat;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class ZhugeSDK {
    private static final ZhugeSDK sInstance = new ZhugeSDK();

    public static ZhugeSDK getInstance() {
        return sInstance;
    }

    public void track(Context context, String eventName, JSONObject properties) {
        Log.d("ZhugeSDK", "track " + eventName + " " + properties);
    }

    public void identify(Context context, String userId, JSONObject properties) {
        Log.d("ZhugeSDK", "identify " + userId + " " + properties);
    }

    public void flush(Context context) {
        Log.d("ZhugeSDK", "flush");
    }
}
