// Stand-in for the outside SDK that PafActivity and RhActivity hand their screen to (not served):
// mode 2 (Back) ends the screen; other modes leave it as it is.
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;

public class Sk {
    private static Sk sInstance;

    public static synchronized Sk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Sk();
        }
        return sInstance;
    }

    public void b(Activity activity, int mode, String version) {
        if (mode == 2) {
            activity.finish();
        }
    }
}
