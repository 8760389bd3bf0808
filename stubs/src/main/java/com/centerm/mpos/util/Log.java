/* Stand-in for the terminal SDK (see stubs/ in the README): its log, written to android.util.Log. */
package com.centerm.mpos.util;

public class Log {
    private static final String TAG = "MPOS";

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(Class<?> cls, String msg) {
        d(cls.getSimpleName(), msg);
    }
}
