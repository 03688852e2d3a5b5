/*
 * Measures how long an operation blocked, logs the timing as JSON and sends it as a "BlockReport"
 * network report, which can be sampled. Each overload ends in the four-argument reportInfo, with
 * randomReportInfo turning sampling on, and getRandom decides whether a sampled report is sent.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import android.util.Log;

import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class BlockReportUtil {
    /**
     * Operation names used as the op value in reports.
     */
    public static String GET_ADREQUEST = "GET_ADREQUEST";
    public static String INIT_INSTANCE = "INIT_INSTANCE";
    public static String INVOKE_ADV = "INVOKE_ADV";
    public static String INVOKE_ADV_NETWORK = "INVOKE_ADV_NETWORK";
    public static String UPDATE_VIEW = "UPDATE_VIEW";
    public static String RENDER_VIEW_IMAGELOADER = "RENDER_VIEW_IMAGELOADER";
    public static String RENDER_VIEW_IMAGELOADER_ERROR = "RENDER_VIEW_IMAGELOADER_ERROR";
    public static String RENDER_VIEW = "RENDER_VIEW";

    public static void reportInfo(String op, long startTime) {
        reportInfo(op, startTime, null);
    }

    public static void reportInfo(String op, long startTime, Map<String, String> maps) {
        reportInfo(op, startTime, false, maps);
    }

    public static void randomReportInfo(String op, long startTime) {
        randomReportInfo(op, startTime, null);
    }

    public static void randomReportInfo(String op, long startTime, Map<String, String> maps) {
        reportInfo(op, startTime, true, maps);
    }

    public static void reportInfo(String op, long startTime, boolean isRandom, Map<String, String> maps) {
        try {
            long endTime = System.currentTimeMillis();
            // startTime is a System.currentTimeMillis() value taken before the operation; for
            // example, a start of 1000 and an end of 1250 give an opt_block_time of 250.
            long blockTime = endTime - startTime;

            // A fresh copy lets op1 and opt_block_time below override caller keys of the same name
            // without changing the caller's map.
            Map<String, String> data = new HashMap<>();
            if (maps != null) {
                data.putAll(maps);
            }

            data.put("op1", op);
            data.put("opt_block_time", String.valueOf(blockTime));
            Log.i("BlockReportUtil", new JSONObject(data).toString());

            // Unsampled calls always send; sampled calls send only when getRandom returns exactly
            // 1.
            if (!isRandom || getRandom() == 1) {
                NetUtils.AsyncRcvReport(null, "BlockReport", "nsdkdelay", data);
            }

        } catch (Throwable tr) {
            // Errors are swallowed so that a timing report never disrupts the caller.
            tr.printStackTrace();
            BugMan.asyncReportException(BlockReportUtil.class,"exp_BlockReportUtil_reportInfo",tr);
        }
    }

    private static int getRandom() {
        // The literal contains "spe", so the first branch runs and a sampled report goes out about
        // once in 100 calls rather than once in 30000.
        if ("1.903-spe5".contains("spe") || "1.903-spe5".contains("builtin")) {
            return new Random().nextInt(100);
        } else {
            return new Random().nextInt(30000);
        }
    }
}
