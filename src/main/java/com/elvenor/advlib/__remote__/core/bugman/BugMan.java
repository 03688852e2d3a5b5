/*
 * Turns an exception into a logcat error line and an asynchronous report whose data carries the
 * key, the source's class name and the message.
 */
package com.elvenor.advlib.__remote__.core.bugman;

import android.util.Log;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;

import java.util.Map;

/**
 * Logs an exception and sends it to the trace endpoint.
 */
public class BugMan {
    public static void asyncReportException(Object source, String key, Throwable throwable) {
        // The message defaults to the throwable's toString, for example "java.io.IOException: disk
        // full".
        asyncReportException(source, key, String.valueOf(throwable), throwable);
    }

    public static void asyncReportException(Object source, String key, String message, Throwable throwable) {
        // A Class argument is named by itself, and any other object by its runtime class; a null
        // source throws here.
        String sourceName = source instanceof Class ? ((Class<?>) source).getName() : source.getClass().getName();
        Log.e("BugMan", key + " from " + sourceName + ": " + message, throwable);
        Map<String, String> data = new ICliUtils.MapFactory<String, String>()
                .append("op1", key)
                .append("opt_source", sourceName)
                .append("opt_message", message)
                .getMap();
        NetUtils.AsyncRcvReport(null, "BugMan", "nsdkexp", data);
    }
}
