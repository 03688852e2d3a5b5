package com.elvenor.advlib.__remote__.core.coreutils.netutils;

import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import com.elvenor.advlib.__remote__.LocalServer;
import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.config.GlobalConfig;
import com.elvenor.advlib.__remote__.core.coreutils.ADBaseException;
import com.elvenor.advlib.__remote__.core.coreutils.BlockReportUtil;
import com.elvenor.advlib.__remote__.core.proto.universe.MaterialImpl;
import com.elvenor.advlib.__remote__.misc.cart.Cart;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {
    /**
     * One server serves the whole class; as a ClassRule, its proxy settings last from the first
     * test to the last.
     */
    @ClassRule
    public static final LocalServer server = new LocalServer();

    /** Collects the callback's results as "flag result", and skips the URLs that end with "skip". */
    static class Results implements HttpCallbackListener {
        /**
         * Capacity is 10; add throws if more unread results than that pile up.
         */
        final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);

        @Override
        public boolean onPreRequest(HttpJobMsg msg) {
            return msg.url.endsWith("skip");
        }

        @Override
        public void onResult(HttpJobMsg msg, int flag, String result) {
            results.add(flag + " " + result);
        }

        String next() throws InterruptedException {
            // Returns null after ten seconds without a result, so the calling assertion fails
            // instead of hanging.
            return results.poll(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void asyncRequestsGetOrPostAndCanBeSkipped() throws Exception {
        Results listener = new Results();
        // The skipped request is queued first. If it produced a result or reached the server, the
        // next two checks would fail.
        NetUtils.AsyncRequest(server.url("/echo?skip"), null, listener);
        NetUtils.AsyncRequest(server.url("/echo"), null, listener);
        assertTrue(listener.next().startsWith(NetUtils.STATUS_OK + " GET /echo "));
        assertTrue(server.requests.stream().noneMatch(r -> r.contains("skip")));

        NetUtils.splashAsyncRequest(server.url("/echo"), "{\"a\":1}", listener);
        assertTrue(listener.next().endsWith("{\"a\":1}"));
        // Post data turns the request into a POST, and the extra header shows up as the X-Adv
        // field of the record.
        NetUtils.AsyncRequest(server.url("/echo"), "b=2", Collections.singletonMap("X-Adv", "h1"), listener);
        assertTrue(listener.next().matches("1 POST /echo .* h1 b=2"));
    }

    @Test
    public void asyncRequestFailuresReachTheCallbackAsText() throws Exception {
        Results listener = new Results();
        // Each status code is expected to map to its own failure text, read back in the order
        // sent: 204, 400, 404, then 500.
        for (int code : new int[]{204, 400, 404, 500}) {
            NetUtils.AsyncRequest(server.url("/code/" + code), null, listener);
        }
        assertEquals(NetUtils.STATUS_FAILURE + " No more ADs from pool", listener.next());
        assertEquals("0 Illegal request in form identity", listener.next());
        assertEquals("0 Illegal path", listener.next());
        assertEquals("0 ABNORMAL_API_RESPONSE_500", listener.next());

        // Opening and closing a ServerSocket yields a port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        NetUtils.AsyncRequest("http://127.0.0.1:" + closed.getLocalPort() + "/", null, listener);
        assertEquals("0 Connection refused", listener.next());
    }

    @Test
    public void syncRequestsPostAndMayLeaveTheBody() throws Exception {
        assertTrue(NetUtils.syncRequest(server.url("/echo"), "x=1").endsWith(" x=1"));

        HttpJobMsg msg = new HttpJobMsg();
        msg.url = server.url("/echo");
        // Bit 1 of msgFlags skips the body, so the echo answer comes back as the empty string.
        msg.msgFlags = 1;
        assertEquals("", NetUtils.Request(msg));

        Bundle bundle = new Bundle();
        // The bundle's "cmd" string is expected to be posted with a JSON content type.
        bundle.putString("cmd", "{\"cmd\":3}");
        assertTrue(NetUtils.Request(server.url("/echo"), new Pair<>(bundle, new AdRequest()))
                .matches("POST /echo application/json .*\\{\"cmd\":3}"));
    }

    @Test
    public void simpleReportsArriveAndAFailedClickIsTraced() throws Exception {
        // Each URL in the list is requested with the shared header.
        NetUtils.AsyncSimpleReport(Collections.singletonMap("X-Adv", "h2"), Arrays.asList(server.url("/echo?r=1"), server.url("/echo?r=2")));
        NetUtils.AsyncSimpleReport(server.url("/echo?r=3"));
        server.await("/echo?r=1", "h2");
        server.await("/echo?r=2", "h2");
        server.await("/echo?r=3");

        // The click host is reached through the proxy, where the server answers 404. The test
        // expects a trace report with the click URL percent-encoded as opt_url.
        NetUtils.AsyncSimpleReport("http://rcv.adnet.example/click?id=7");
        server.await("http://rcv.adnet.example/trace?", "op1=CLICK_FAIL_REPORT", "t=click_miss",
                "opt_url=http%3A%2F%2Frcv.adnet.example%2Fclick%3Fid%3D7");
    }

    @Test
    public void traceAndTimingReportsCarryTheirData() throws Exception {
        Map<String, String> data = Collections.singletonMap("t", "imp");
        // The material's search id is expected in search_id beside the caller's t.
        NetUtils.AsyncRcvReport(null, new MaterialImpl("sid-42"), data);
        server.await("http://rcv.adnet.example/trace?", "search_id=sid-42", "t=imp");

        // A start 250 ms in the past gives a positive block time; the test only checks that
        // opt_block_time is present.
        BlockReportUtil.reportInfo(BlockReportUtil.INVOKE_ADV, System.currentTimeMillis() - 250,
                Collections.singletonMap("opt_slot", "s9"));
        server.await("op1=INVOKE_ADV", "t=nsdkdelay", "search_id=BlockReport", "opt_slot=s9", "opt_block_time=");
    }

    @Test
    public void straightConnectionFollowsRedirectsOnly() throws Exception {
        // The 302 carries a Location to /echo, which the connection follows to a 200.
        HttpURLConnection connection = NetUtils.createStraightURLConnection(server.url("/code/302"), null);
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getURL().toString().endsWith("/echo"));
        // A 404 gives null rather than a connection.
        assertNull(NetUtils.createStraightURLConnection(server.url("/code/404"), null));
    }

    @Test
    public void oldAndroidWithTheFixOnAsksHttpForHttps() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK 22 together with the option set to "1" switches on the https-to-http rewrite. Both
        // are static, so finally puts back the old values.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        GlobalConfig.getInstance().enableFixOkhttpHandshake2 = "1";
        try {
            // The server speaks only plain HTTP, so the protocol check shows the URL was
            // rewritten.
            HttpURLConnection connection = NetUtils.createStraightURLConnection(server.url("/echo").replace("http:", "https:"), null);
            assertEquals("http", connection.getURL().getProtocol());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            GlobalConfig.getInstance().enableFixOkhttpHandshake2 = null;
        }
    }

    @Test
    public void multipartPostSendsFilesAndFields() throws Exception {
        File file = File.createTempFile("part", ".txt");
        Files.write(file.toPath(), "file content".getBytes());
        // LinkedHashMap keeps the part order, with the file first and the field second.
        Map<String, Serializable> form = new LinkedHashMap<>();
        form.put("upload", new Cart(file));
        form.put("slot", 7);
        String answer = NetUtils.missionaryPostRequest(server.url("/echo"), form);
        // text/plain comes from the .txt name through Cart's MIME guess.
        assertTrue(answer, answer.contains("name=\"upload\"; filename=\"" + file.getName() + "\"Content-Type: text/plainfile content"));
        assertTrue(answer, answer.contains("name=\"slot\"7--BOUNDARY"));
        assertTrue(answer, answer.endsWith("AISDK--"));
        // A 404 gives the empty string, while a 500 still returns the body, here the server's
        // record.
        assertEquals("", NetUtils.missionaryPostRequest(server.url("/missing"), form));
        assertTrue(NetUtils.missionaryPostRequest(server.url("/code/500"), form).startsWith("POST /code/500 multipart/form-data"));
    }

    @Test
    public void domainHelpers() {
        assertEquals("cdn.img.example", NetUtils.getDomainName("https://cdn.img.example/a/b.png"));
        assertEquals("unknown", NetUtils.getDomainName(null));
        assertFalse(NetUtils.isAiclkCdn("http://cdn.img.example/a.png"));
        // Empty input gives false rather than an exception.
        assertFalse(NetUtils.isAiclkCdn(""));
    }

    /**
     * A subclass that exposes ADBaseException's protected constructors and its getStashObject
     * lookup to the test.
     */
    static class StashException extends ADBaseException {
        @SafeVarargs
        StashException(Pair<String, Object>... data) {
            super("pairs", data);
        }

        @SafeVarargs
        StashException(Throwable cause, Map.Entry<String, Object>... entries) {
            super("entries", cause, entries);
        }

        Object stash(String key) {
            return getStashObject(key);
        }
    }

    @Test
    public void exceptionsKeepTheirDataAndCauseAndTrimTheirStack() {
        // The null pair is skipped, a repeated key keeps its last value (a gives 2), and a null
        // value is stored as null.
        StashException pairs = new StashException(new Pair<>("a", 1), null, new Pair<>("b", null), new Pair<>("a", 2));
        assertEquals(2, pairs.stash("a"));
        assertNull(pairs.stash("b"));
        // The test expects the top stack frame not to belong to ADBaseException itself.
        assertNotEquals(ADBaseException.class.getName(), pairs.getStackTrace()[0].getClassName());

        IllegalStateException cause = new IllegalStateException();
        // A null entry is skipped here too, and the cause is passed through unchanged.
        StashException entries = new StashException(cause, new AbstractMap.SimpleEntry<>("c", "v"), null);
        assertEquals("v", entries.stash("c"));
        assertSame(cause, entries.getCause());
    }
}
