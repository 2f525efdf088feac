// Stand-in for the Noah device's sign-in service (not served): the signed-in user is read from the
// preferences file "noah_user" (keys uid, name, avatar); nobody is signed in while it has no uid.
package com.noahedu.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public class UserInfo {
    private final String mUid;
    private final String mName;
    private final String mAvatar;

    private UserInfo(String uid, String name, String avatar) {
        mUid = uid;
        mName = name;
        mAvatar = avatar;
    }

    public static UserInfo load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("noah_user", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            return null;
        }
        return new UserInfo(uid, prefs.getString("name", null), prefs.getString("avatar", null));
    }

    public String getUID() {
        return mUid;
    }

    public String getName() {
        return mName;
    }

    public Uri getAvatarUri() {
        return mAvatar == null ? null : Uri.parse(mAvatar);
    }
}
