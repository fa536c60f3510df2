package com.teltario.amd.fwupgradetool;

/** The app's log: passes on to android.util.Log. DEBUG is on for builds that are not user builds. */
public class Log {
    public static final boolean DEBUG = !Constants.IS_USER_BUILD;

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }
}
