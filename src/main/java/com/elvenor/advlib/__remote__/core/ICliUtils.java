/*
 * Static helpers used across the library: worker thread names, trace-report data and URLs,
 * null-tolerant container checks, a builder that stores map values as text, header lookup and
 * query building, and a Runnable wrapper that hands failures to BugMan. genTraceSingleReportData
 * and getSingleReportURL are used in turn: the first fills the report map, and the second turns it
 * into a GET URL on the fixed trace endpoint through appendQuery.
 */
package com.elvenor.advlib.__remote__.core;

import android.content.Context;

import com.elvenor.advlib.__remote__.core.bugman.BugMan;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICliUtils {
    private static final String TRACE_URL = "http://rcv.adnet.example/trace";

    /**
     * Every worker thread the library names gets this prefix, so "ImgCache" becomes
     * "advlib-ImgCache".
     */
    public static String getThreadName(String name) {
        return "advlib-" + name;
    }

    /**
     * Copies the report data and adds the search id and the trace type, which goes under "t".
     */
    public static Map<String, String> genTraceSingleReportData(Context context, String searchId, String traceType, Map<String, String> data) {
        // The copy leaves the caller's map untouched. A null data map throws here, and keys
        // already named search_id or t are overwritten.
        Map<String, String> reportData = new HashMap<>(data);
        reportData.put("search_id", searchId);
        reportData.put("t", traceType);
        return reportData;
    }

    public static String getSingleReportURL(Map<String, String> reportData) {
        return HTTPUtils.appendQuery(TRACE_URL, reportData);
    }

    public static class ContainerUtils {
        public static boolean isEmptyMap(Map<?, ?> map) {
            return map == null || map.isEmpty();
        }

        public static boolean isEmptyArray(Object[] array) {
            return array == null || array.length == 0;
        }

        public static String requireStrNonNull(String str) {
            // Turns null into the empty string, so callers can concatenate or compare without a
            // null check.
            return str == null ? "" : str;
        }
    }

    /**
     * Builds a map whose values are stored as text.
     */
    public static class MapFactory<K, V> {
        private final Map<K, V> map = new HashMap<>();

        @SuppressWarnings("unchecked")
        public MapFactory<K, V> append(K key, Object value) {
            // Every value goes through String.valueOf, so 7 is stored as "7" and null as the text
            // "null". The cast is unchecked, so V should be String.
            map.put(key, (V) String.valueOf(value));
            return this;
        }

        /**
         * Entries from another map are put in as they are, without conversion; a null map adds
         * nothing.
         */
        public MapFactory<K, V> append(Map<? extends K, ? extends V> entries) {
            if (entries != null) {
                map.putAll(entries);
            }
            return this;
        }

        public Map<K, V> getMap() {
            // Returns the builder's own map, so later appends still change it.
            return map;
        }
    }

    public static class HTTPUtils {
        /**
         * First value of the named header, matched without regard to case; null when the headers
         * are null or lack it.
         */
        public static String getHeader(String name, Map<String, List<String>> headers) {
            // name must not be null. An entry whose list is null or empty is passed over and the
            // search goes on, so with "location" → [] and "Location" → [u] the answer is u.
            if (headers != null) {
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    if (name.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                        return entry.getValue().get(0);
                    }
                }
            }
            return null;
        }

        /**
         * Appends the entries with a value to the URL as an encoded query.
         */
        public static String appendQuery(String url, Map<String, String> params) {
            StringBuilder sb = new StringBuilder(url);
            // A URL that already has a query gets its first pair after '&' instead of '?'.
            char separator = url.contains("?") ? '&' : '?';
            if (params != null) {
                try {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            sb.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                                    .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                            separator = '&';
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    // Java requires every platform to support UTF-8, so this is not expected to
                    // happen.
                    throw new IllegalStateException(e);
                }
            }
            return sb.toString();
        }
    }

    /**
     * A Runnable whose failures are reported instead of reaching the thread that runs it.
     */
    public static abstract class SafeRunnable implements Runnable {
        /**
         * Subclasses put their work here, and run wraps it.
         */
        public abstract void Run();

        @Override
        public final void run() {
            try {
                Run();
            } catch (Throwable throwable) {
                // Any Throwable, Errors included, is caught and reported with this runnable as its
                // source. The thread keeps going, and the report names the concrete subclass.
                BugMan.asyncReportException(this, "exp_SafeRunnable_run", throwable);
            }
        }
    }
}
