/*
 * An activity that passes its creation (1) and back presses (2) to Sk's b, together with itself
 * and "v".
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

public class RhActivity extends Activity {
    public RhActivity() {
    }

    public void onBackPressed() {
        Sk.getInstance(this.getApplicationContext()).b(this, 2, "v");
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Sk.getInstance(this.getApplicationContext()).b(this, 1, "v");
    }
}
