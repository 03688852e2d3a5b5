package com.elvenor.advlib.__remote__.core.coreutils;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log. The tag and message are passed on unchanged.
 */
public class LogMan {
    /**
     * For messages that carry user data such as URLs: logged at the verbose level only.
     */
    public static void sensitive(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
