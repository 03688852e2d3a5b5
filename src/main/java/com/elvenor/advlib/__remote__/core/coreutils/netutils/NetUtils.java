/*
 * Sends the ad library's HTTP requests over HttpURLConnection, either on the calling thread or
 * through three background queues. Each asynchronous entry point builds an HttpJobMsg, starts that
 * queue's single worker thread on first use, and offers the message. The general and splash
 * workers hand each message to CallbackRequest, which consults the listener's onPreRequest, runs
 * Request and reports through onResult. The report worker fires simple_request and falls back to
 * clickReportFail. Other helpers follow redirects to a ready connection, post a multipart form,
 * and cut a host name out of a URL.
 */
package com.elvenor.advlib.__remote__.core.coreutils.netutils;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.config.GlobalConfig;
import com.elvenor.advlib.__remote__.core.coreutils.LogMan;
import com.elvenor.advlib.__remote__.core.proto.universe.MaterialImpl;
import com.elvenor.advlib.__remote__.misc.cart.Cart;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.NotActiveException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NetUtils {
    /**
     * Status values passed as the flag argument of HttpCallbackListener.onResult by
     * CallbackRequest.
     */
    public static final int STATUS_FAILURE = 0;
    public static final int STATUS_OK = 1;
    /**
     * Ten-second connect and read timeout applied by Request, simple_request and
     * createStraightURLConnection; missionaryPostRequest sets none.
     */
    private static final int API_DEFAULT_TIMEOUT = 10 * 1000;
    /**
     * Listener for fire-and-forget calls: onPreRequest returns false so the request proceeds, and
     * its result is dropped.
     */
    public static final DumbHttpCallbackListener dumbListener = new DumbHttpCallbackListener();
    /**
     * Each unbounded queue is drained by exactly one worker thread, so jobs in one queue run one
     * at a time in offer order, and splash or report jobs never wait behind general ones.
     */
    private static BlockingQueue<HttpJobMsg> queue = new LinkedBlockingQueue<HttpJobMsg>();
    private static BlockingQueue<HttpJobMsg> splashQueue = new LinkedBlockingQueue<HttpJobMsg>();
    private static BlockingQueue<HttpJobMsg> queueReport = new LinkedBlockingQueue<HttpJobMsg>();
    /**
     * Worker threads are created lazily by double-checked locking on NetUtils.class and are never
     * replaced once started.
     */
    private static Thread mThread = null;
    private static Thread mSplashThread = null;
    private static Thread mThreadReport = null;

    /**
     * Same as the four-argument form with no extra headers.
     */
    public static void AsyncRequest(String url, String postData, HttpCallbackListener listener) {
        AsyncRequest(url, postData, null, listener);
    }

    /**
     * A non-empty postData switches the method to POST; otherwise method and header keep whatever
     * HttpJobMsg sets by default.
     */
    public static void AsyncRequest(String url, String postData, Map<String, String> headers, HttpCallbackListener listener) {
        HttpJobMsg msg = new HttpJobMsg();
        msg.url = url;
        if (!TextUtils.isEmpty(postData)) {
            msg.postData = postData;
            msg.method = "POST";
        }
        if (headers != null) {
            msg.header = headers;
        }
        msg.callbackListener = listener;
        NetUtils.AsyncRequest(msg);
    }

    /**
     * Like AsyncRequest but routed to the splash queue and its own worker, and it takes no
     * headers.
     */
    public static void splashAsyncRequest(String url, String postData, HttpCallbackListener listener) {
        HttpJobMsg msg = new HttpJobMsg();
        msg.url = url;
        if (!TextUtils.isEmpty(postData)) {
            msg.postData = postData;
            msg.method = "POST";
        }
        msg.callbackListener = listener;
        NetUtils.splashAsyncRequest(msg);
    }

    /**
     * Blocks the caller for up to the connect and read timeouts; the result is Request's, so it
     * may be null when the server gives no valid status, and non-200 codes throw.
     */
    public static String syncRequest(String url, String postData) throws Exception {
        HttpJobMsg msg = new HttpJobMsg();
        msg.url = url;
        if (!TextUtils.isEmpty(postData)) {
            msg.postData = postData;
            msg.method = "POST";
        }
        return NetUtils.Request(msg);
    }

    public static void AsyncRequest(String url, String postData) {
        AsyncRequest(url, postData, dumbListener);
    }

    /**
     * offer on an unbounded LinkedBlockingQueue always succeeds, so no job is dropped; offering
     * after the start is harmless because take simply blocks until a job arrives.
     */
    public static void AsyncRequest(HttpJobMsg msg) {
        if (mThread == null) {
            synchronized (NetUtils.class) {
                if (mThread == null) {
                    Log.i("NetUtils", "perform thread start");
                    mThread = new Thread(jobRunner, ICliUtils.getThreadName("AsyncRequest"));
                    mThread.start();
                }
            }
        }
        queue.offer(msg);
    }

    public static void splashAsyncRequest(HttpJobMsg msg) {
        if (mSplashThread == null) {
            synchronized (NetUtils.class) {
                if (mSplashThread == null) {
                    Log.i("NetUtils", "perform thread start");
                    mSplashThread = new Thread(splashjobRunner, ICliUtils.getThreadName("splashAsyncRequest"));
                    mSplashThread.start();
                }
            }
        }
        splashQueue.offer(msg);
    }

    public static void AsyncSimpleReport(String url) {
        AsyncSimpleReport(url, Collections.emptyMap());
    }

    /**
     * Runs forever on the report thread; currentMsg is kept as a field so the catch block can pass
     * the message whose request threw to clickReportFail, and any Throwable is printed without
     * stopping the loop.
     */
    public static final Runnable jobReportRunner = new Runnable() {
        private HttpJobMsg currentMsg = null;
        @Override
        public void run() {
            while (true) {
                try {
                    currentMsg = queueReport.take();
                    NetUtils.simple_request(currentMsg);
                } catch (Throwable t) {
                    clickReportFail(currentMsg);
                    t.printStackTrace();
                }
            }
        }
    };

    /**
     * The header map is attached only when non-empty; no listener is involved, so the outcome
     * reaches nobody except clickReportFail.
     */
    public static void AsyncSimpleReport(String url, Map<String, String> extraHeader) {
        if (mThreadReport == null) {
            synchronized (NetUtils.class) {
                if (mThreadReport == null) {
                    Log.i("NetUtils", "perform thread start");
                    mThreadReport = new Thread(jobReportRunner, ICliUtils.getThreadName("AsyncSimpleReport"));
                    mThreadReport.start();
                }
            }
        }
        HttpJobMsg msg = new HttpJobMsg();
        msg.url = url;
        if (!ICliUtils.ContainerUtils.isEmptyMap(extraHeader)) {
            msg.header = extraHeader;
        }
        queueReport.offer(msg);
    }

    /**
     * Every URL becomes its own queued job, all sharing the same header map instance.
     */
    public static void AsyncSimpleReport(Map<String, String> extraHeader, String... urls) {
        if (urls != null && urls.length > 0) {
            for (int counter = 0; counter < urls.length; counter++) {
                AsyncSimpleReport(urls[counter], extraHeader);
            }
        }
    }

    public static void AsyncSimpleReport(String... urls) {
        AsyncSimpleReport(Collections.emptyMap(), urls);
    }

    /**
     * The list is copied into an array and handed to the varargs overload.
     */
    public static void AsyncSimpleReport(List<String> urls) {
        AsyncSimpleReport(Collections.emptyMap(), urls);
    }

    public static void AsyncSimpleReport(Map<String, String> extraHeader, List<String> urls) {
        if (urls != null && urls.size() > 0) {
            AsyncSimpleReport(extraHeader, urls.toArray(new String[urls.size()]));
        }
    }

    /**
     * The trace type is read from the "t" entry of data; data must be non-null here because get
     * runs before any empty check.
     */
    public static void AsyncRcvReport(Context context, MaterialImpl adsObject, Map<String, String> data) {
        AsyncRcvReport(context, adsObject, data.get("t"), data);
    }

    /**
     * Nothing is reported for a null ad object or empty data.
     */
    public static void AsyncRcvReport(Context context, MaterialImpl adsObject, String trace_type, Map<String, String> data) {
        if (adsObject != null && !ICliUtils.ContainerUtils.isEmptyMap(data)) {
            AsyncRcvReport(context, adsObject.getSearchID(), trace_type, data);
        }
    }

    public static void AsyncRcvReport(Context context, String searchId, String trace_type, Map<String, String> data) {
        if (!ICliUtils.ContainerUtils.isEmptyMap(data)) {
            // A missing trace type defaults to "nsdk"; the search id passes through
            // requireStrNonNull, and the built report URL is queued as a plain GET report.
            Map<String, String> reportData = ICliUtils.genTraceSingleReportData(context, ICliUtils.ContainerUtils.requireStrNonNull(searchId),
                    TextUtils.isEmpty(trace_type) ? "nsdk" : trace_type, data);
            String requestUrl = ICliUtils.getSingleReportURL(reportData);
            AsyncSimpleReport(requestUrl);
        }

    }

    /**
     * Only http and https URLs are requested; anything else is ignored without error. The scheme
     * check makes the HttpURLConnection casts hold. The response body is never read, and only the
     * status code is checked.
     */
    public static void simple_request(HttpJobMsg msg) throws IOException {
        if (msg != null && !TextUtils.isEmpty(msg.url) && (msg.url.startsWith("http://") || msg.url.startsWith("https://"))) {
            LogMan.sensitive("NetUtils", "SimpleRequest \"" + msg.url);
            URL u = new URL(msg.url);
            URLConnection urlconn = u.openConnection();
            try {
                if (!ICliUtils.ContainerUtils.isEmptyMap(msg.header)) {
                    Iterator<Map.Entry<String, String>> iterator = msg.header.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        String key = entry.getKey();
                        String val = entry.getValue();
                        // Entries with an empty key or an empty value are skipped rather than sent
                        // as blank headers.
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
                            urlconn.setRequestProperty(key, val);
                        }
                    }
                }
                urlconn.setConnectTimeout(API_DEFAULT_TIMEOUT);
                urlconn.setReadTimeout(API_DEFAULT_TIMEOUT);
                urlconn.connect();
                int rcode = ((HttpURLConnection) urlconn).getResponseCode();
                // Any status other than 200, including other 2xx codes, counts as a failed report.
                if (rcode != HttpURLConnection.HTTP_OK) {
                    Log.i("NetUtils", "ERROR " + rcode + " on url \"" + msg.url + "\"");
                    clickReportFail(msg);
                }
            } finally {
                // Disconnect runs whether or not the request threw, and an exception here is only
                // printed.
                try {
                    ((HttpURLConnection) urlconn).disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    //点击上报失败时，向 trace 接口上报失败的点击地址
    public static void clickReportFail(HttpJobMsg msg) {
        // Only URLs containing the click-report path checked here are forwarded; the failed URL
        // travels in opt_url with t set to click_miss.
        if (msg != null && msg.url.contains("rcv.adnet.example/click?")) {
            Map map = new ICliUtils.MapFactory()
                    .append("op1", "CLICK_FAIL_REPORT")
                    .append("t", "click_miss")
                    .append("opt_url", msg.url)
                    .getMap();
            HttpLite.get().doGet("http://rcv.adnet.example/trace",map,null);
        }
    }
    /**
     * Requests run in order on the caller's thread, and the first IOException stops the loop, so
     * later messages are not sent.
     */
    public static void simple_request(HttpJobMsg... msgs) throws IOException {
        if (!ICliUtils.ContainerUtils.isEmptyArray(msgs)) {
            for (int counter = 0; counter < msgs.length; counter++) {
                NetUtils.simple_request(msgs[counter]);
            }
        }
    }

    /**
     * Returns a connection already answered with a 2xx status, following 301 and 302 through
     * recursive calls that reapply the same headers. Returns null for an empty URL, for any other
     * status, or for a redirect without Location. getResponseCode performs the connect itself, and
     * the caller owns the returned connection and must disconnect it.
     */
    public static HttpURLConnection createStraightURLConnection(String murl, Map<String, String> header) throws IOException, IllegalFormatException {
        HttpURLConnection target = null;
        if (!TextUtils.isEmpty(murl)) {

            //Android 5.1 及以下且开启配置时，https 地址改走 http
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && !TextUtils.isEmpty(GlobalConfig.getInstance().enableFixOkhttpHandshake2) && GlobalConfig.getInstance().isEnableConfig(GlobalConfig.getInstance().enableFixOkhttpHandshake2)) {
                murl = murl.replace("https:", "http:");
            }
            URL url = new URL(murl);
            URLConnection conn = url.openConnection();
            if (!ICliUtils.ContainerUtils.isEmptyMap(header)) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    // Keys pass through String.valueOf, so a null key is sent as the text "null".
                    conn.setRequestProperty(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            // Non-HTTP schemes such as file: yield another URLConnection type and are rejected
            // here, after the headers are already set.
            if (!(conn instanceof HttpURLConnection)) {
                throw new IllegalArgumentException("Seems not a vaild HTTP url");
            }
            conn.setConnectTimeout(API_DEFAULT_TIMEOUT);
            conn.setReadTimeout(API_DEFAULT_TIMEOUT);
            int response_code = ((HttpURLConnection) conn).getResponseCode();
            if (response_code >= 200 && response_code < 300) {
                target = (HttpURLConnection) conn;
            } else if (response_code == HttpURLConnection.HTTP_MOVED_PERM || response_code == HttpURLConnection.HTTP_MOVED_TEMP) {
                // The Location header is read before disconnecting, since it comes from this
                // response.
                String newLoc = conn.getHeaderField("Location");
                if (conn != null) {
                    try {
                        ((HttpURLConnection) conn).disconnect();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
                if (!TextUtils.isEmpty(newLoc)) {
                    Log.i("StraightURLConnection", "Redirect ==> \"" + newLoc + "\"");
                    return NetUtils.createStraightURLConnection(newLoc, header);
                }
            } else {
                if (conn != null) {
                    try {
                        ((HttpURLConnection) conn).disconnect();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }
        }
        return target;
    }


    /**
     * The POST body is the bundle's "cmd" string, defaulting to empty; with an empty cmd Request
     * still uses POST but writes no body.
     */
    public static String Request(String baseUrl, Pair<Bundle, AdRequest> pair) throws IOException, NetAPIException {

        HttpJobMsg msg = new HttpJobMsg();
        msg.url = baseUrl;
        msg.postData = pair.first.getString("cmd", "");
        msg.header = new ICliUtils.MapFactory().append("Content-Type", "application/json").getMap();
        msg.method = "POST";

        return NetUtils.Request(msg);

    }

    /**
     * If onPreRequest returns true, the listener has taken over: no request is made and onResult
     * is not called. An empty or null body is reported as STATUS_FAILURE with a null result.
     * Exceptions become STATUS_FAILURE with the message text, which is "null" when the message is
     * null.
     */
    public static void CallbackRequest(HttpJobMsg httpJobMsg) throws IOException, NetAPIException {
        try {
            if (!httpJobMsg.callbackListener.onPreRequest(httpJobMsg)) {
                String result = NetUtils.Request(httpJobMsg);
                if (!TextUtils.isEmpty(result)) {
                    httpJobMsg.callbackListener.onResult(httpJobMsg, STATUS_OK, result);
                } else {
                    httpJobMsg.callbackListener.onResult(httpJobMsg, STATUS_FAILURE, null);
                }
            }
        } catch (IOException | NetAPIException e) {
            httpJobMsg.callbackListener.onResult(httpJobMsg, STATUS_FAILURE, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            httpJobMsg.callbackListener.onResult(httpJobMsg, STATUS_FAILURE, String.valueOf(e.getMessage()));
            BugMan.asyncReportException(NetUtils.class, "exp_NetUtils_CallbackRequest", String.valueOf(e.getMessage()), e);
        }
    }
    /**
     * Never exits: each job's Throwable is printed and the worker moves on to the next take.
     */
    private static final Runnable jobRunner = new Runnable() {
        public void run() {
            while (true) {
                try {
                    HttpJobMsg httpJobMsg = queue.take();
                    CallbackRequest(httpJobMsg);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    };
    private static final Runnable splashjobRunner = new Runnable() {
        public void run() {
            while (true) {
                try {
                    HttpJobMsg httpJobMsg = splashQueue.take();
                    CallbackRequest(httpJobMsg);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    };

    /**
     * Sends one request and returns the body text. Status -1 yields null, 200 yields the body or
     * "" when flag bit 1 is set, and every other code throws. The connection is always
     * disconnected before returning.
     */
    public static String Request(HttpJobMsg httpJobMsg) throws IOException, NetAPIException {
        HttpURLConnection urlhandle = null;
        String body = null;
        try {
            URL urlreq = new URL(httpJobMsg.url);
            urlhandle = (HttpURLConnection) urlreq.openConnection();
            for (Map.Entry<String, String> entry : httpJobMsg.header.entrySet()) {
                // Keys and values both go through String.valueOf, so nulls are sent as the text
                // "null".
                urlhandle.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
            urlhandle.setRequestMethod(httpJobMsg.method);
            urlhandle.setDoInput(true);
            urlhandle.setConnectTimeout(API_DEFAULT_TIMEOUT);
            urlhandle.setReadTimeout(API_DEFAULT_TIMEOUT);
            // A body is written only for POST with non-empty data; getOutputStream returns the
            // same stream on each call, so write, flush and close act on one stream.
            if ("POST".equals(httpJobMsg.method) && !TextUtils.isEmpty(httpJobMsg.postData)) {
                urlhandle.setDoOutput(true);
                urlhandle.getOutputStream().write(httpJobMsg.postData.getBytes());
                urlhandle.getOutputStream().flush();
                urlhandle.getOutputStream().close();
            }
            int response_code = urlhandle.getResponseCode();
            switch (response_code) {
                // getResponseCode gives -1 when the reply is not valid HTTP; body stays null,
                // which CallbackRequest reports as STATUS_FAILURE.
                case -1:
                    break;
                case HttpURLConnection.HTTP_OK:
                    // flag bit 1 set: skip reading the response body
                    if ((httpJobMsg.msgFlags & 1) == 0) {
                        // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
                        InputStream is = urlhandle.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuffer sb = new StringBuffer();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                        is.close();
                        body = sb.toString();
                    } else {
                        body = "";
                    }
                    break;
                case HttpURLConnection.HTTP_NO_CONTENT:
                    // NotActiveException is an IOException subclass, so CallbackRequest's
                    // IOException branch handles a 204.
                    throw new NotActiveException("No more ADs from pool");
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    throw new IOException("Illegal request in form identity");
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new IOException("Illegal path");
                default:
                    // The exception receives the connection before the finally block disconnects
                    // it.
                    throw new NetAPIException("ABNORMAL_API_RESPONSE_" + response_code, urlhandle);
            }
        } catch (SocketTimeoutException e) {
            // Only timeouts are converted to NetAPIException; other IOExceptions, including the
            // ones thrown above, propagate unchanged.
            throw new NetAPIException("TIMEOUT_API_RESPONSE: " + e.getMessage());
        } finally {
            if (urlhandle != null) {
                try {
                    urlhandle.disconnect();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        return body;
    }

    /**
     * Writes a multipart/form-data body by hand and returns the response text, or the error stream
     * text when the status is not 200. For the form {a=1, b=2} it writes a CRLF, then "--B" CRLF,
     * the disposition for a, a blank line, "1" CRLF, "--B" CRLF, the part for b, and finally
     * "--B--" CRLF, where B is boundaryFlag.
     */
    public static String missionaryPostRequest(String url, Map<String, Serializable> multipartForm) throws IOException {
        URL u = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        urlConnection.setRequestMethod("POST");

        urlConnection.setDoOutput(true);

        //Multipart type must have the mandatory "boundary" parameter
        String boundaryFlag = "BOUNDARY" + Long.toHexString(System.currentTimeMillis()) + "AISDK";
        String boundary = "--" + boundaryFlag + "\r\n";

        urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundaryFlag);
        // Connects before any body bytes are written, so the Content-Type header has to be set
        // first.
        urlConnection.connect();
        OutputStream rawOutputStream = urlConnection.getOutputStream();
        PrintWriter pw = new PrintWriter(rawOutputStream);

        pw.write("\r\n");
        pw.write(boundary);

        // With an empty form the writer is closed and "" is returned without reading any response.
        if (!ICliUtils.ContainerUtils.isEmptyMap(multipartForm)) {
            Iterator<Map.Entry<String, Serializable>> iterator = multipartForm.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Serializable> entry = iterator.next();
                String key = entry.getKey();
                Serializable val = entry.getValue();
                // An entry with an empty key is skipped together with its boundary line.
                if (!TextUtils.isEmpty(key)) {
                    if (val instanceof Cart) {
                        String fileName = ((Cart) val).getCanonicalName();
                        String fileExt = ((Cart) val).getCanonicalMIMEType();

                        pw.write("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"" + "\r\n");
                        pw.write("Content-Type: " + (fileExt != null ? fileExt : "application/octet-stream") + "\r\n");
                        pw.write("\r\n");
                        // The flush puts the part headers on the wire before Cart writes raw bytes
                        // straight to the same underlying stream.
                        pw.flush();

                        ((Cart) val).write(urlConnection.getOutputStream());

                        pw.write("\r\n");
                    } else {
                        pw.write("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n");
                        pw.write("\r\n");
                        pw.write(String.valueOf(val));
                        pw.write("\r\n");
                    }
                    // A further entry gets an ordinary separator; the last one gets the closing
                    // boundary with its trailing "--".
                    pw.write(iterator.hasNext() ? boundary : "--" + boundaryFlag + "--\r\n");
                }
            }
            pw.flush();

            StringBuilder sb = new StringBuilder();
            int retCode = urlConnection.getResponseCode();
            // A failed status does not throw; the error text, or "" when there is no error stream,
            // is returned as if it were a result.
            if (retCode != HttpURLConnection.HTTP_OK) {
                Log.e("NetUtils", "missionaryPostRequest: request failed with response code " + retCode);

                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream != null) {
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream));
                    String line = null;
                    while ((line = errorReader.readLine()) != null) {
                        sb.append(line);
                    }
                    errorReader.close();
                }
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
            }
            return sb.toString();
        } else {
            pw.close();
            return "";
        }
    }

    //判断 url 的域名是否在 CDN 域名白名单中（白名单保存域名的 hashCode）
    public static boolean isAiclkCdn(String url){
        boolean result = false;
        int[] cdnUrlList = {2100045885,438255884};
        if(TextUtils.isEmpty(url)){
            return result;
        }
        // replaceAll removes a scheme pattern anywhere in the string, not only at the start.
        String domainName = url.replaceAll("http[s]?://","");
        domainName = domainName.replaceAll("/.*$","");
        int dnHashCode = domainName.hashCode();
        for (int urlhash:cdnUrlList) {
            if (dnHashCode == urlhash) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Uses the same trimming as isAiclkCdn: "host:8080/x" gives "host:8080", and an empty or null
     * URL gives "unknown".
     */
    public static String getDomainName(String url) {
        String domainName = "unknown";
        if (!TextUtils.isEmpty(url)) {
            try {
                domainName = url.replaceAll("http[s]?://", "");
                domainName = domainName.replaceAll("/.*$", "");
            } catch (Exception ignore) {
            }
        }
        return domainName;
    }

    /**
     * Does nothing with results and never vetoes a request; dumbListener uses it for
     * fire-and-forget calls.
     */
    static class DumbHttpCallbackListener implements HttpCallbackListener {
        @Override
        public void onResult(HttpJobMsg msg, int flag, String result) {
        }

        @Override
        public boolean onPreRequest(HttpJobMsg msg) {
            return false;
        }
    }
}
