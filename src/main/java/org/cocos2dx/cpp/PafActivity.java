/*
 * An activity without a title bar that passes its creation (1) and back presses (2) to Sk's b,
 * together with itself and "v".
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;

public class PafActivity extends Activity {
    public PafActivity() {
    }

    public void onBackPressed() {
        Sk.getInstance(this.getApplicationContext()).b(this, 2, "v");
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Sk.getInstance(this.getApplicationContext()).b(this, 1, "v");
    }
}
