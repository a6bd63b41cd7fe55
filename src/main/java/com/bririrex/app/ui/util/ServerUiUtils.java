/*
 * Gates actions behind user login. checkLogonAndDoSomething runs the callback at once, with false,
 * when the user is logged in. Otherwise it opens LogonActivity with a key under which the callback
 * is stored. The login screen later calls onLogonDo or onLogonCancel with that key. Since every
 * check clears the map, at most one callback is pending at a time.
 */
package com.bririrex.app.ui.util;

import android.app.Activity;
import android.content.Intent;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.ui.activity.LogonActivity;

import java.util.HashMap;

public class ServerUiUtils {

    /**
     * isOk is true when the callback runs after a completed login flow and false when the user was
     * already logged in.
     */
    public static abstract class OnLogonCallback {
        public abstract void onLogon(boolean isOk);
    }

    /** A callback that runs the same work whether the user was already logged in or just did. */
    public static abstract class AfterLogonOperation extends OnLogonCallback {
        public abstract void doAfterLogonSuccess();

        @Override
        public void onLogon(boolean isOk) {
            doAfterLogonSuccess();
        }
    }

    /**
     * Keys come from generateKey, as the activity class name plus its hash code.
     */
    private static final HashMap<String, OnLogonCallback> callbackHashMap = new HashMap<>();

    public static boolean checkLogonAndDoSomething(Activity activity, OnLogonCallback callback) {
        if (activity == null)
            return false;

        // Drops any earlier pending callback, so only the most recent request survives.
        callbackHashMap.clear();
        if (AppLib.getInstance().userMgr.isLogon()) {
            if (callback != null)
                callback.onLogon(false);
            return true;
        } else {
            VToast.makeShort(R.string.user_need_logon);
            Intent intent = new Intent(activity, LogonActivity.class);
            // SINGLE_TOP reuses a LogonActivity already at the top of the task instead of stacking
            // a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (callback != null) {
                String key = generateKey(activity);
                callbackHashMap.put(key, callback);

                intent.putExtra("extras_login_call_back_key", key);
            }

            activity.startActivity(intent);
            return false;
        }
    }

    private static String generateKey(Activity activity) {
        // For example, an activity of class com.a.MainActivity with hash code 123 gives
        // "com.a.MainActivity_123".
        return activity.getClass().getName() + "_" + activity.hashCode();
    }

    public static void onLogonCancel(String key) {
        if (key == null) {
            return;
        }

        callbackHashMap.remove(key);
    }

    public static void onLogonDo(String key) {
        if (key == null) {
            return;
        }

        // Removing the entry before invoking it means a callback runs at most once, even if
        // onLogonDo is called twice with the same key.
        OnLogonCallback callback = callbackHashMap.remove(key);
        if (callback != null) {
            callback.onLogon(true);
        }
    }

    public static void removeOnLogonCallback(Activity activity) {
        onLogonCancel(generateKey(activity));
    }
}
