package com.elvenor.advlib.__remote__.ui.incite;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.HttpCallbackListener;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;

import java.util.Map;

public class HttpLite {
    /**
     * One instance for the whole process.
     */
    private static final HttpLite INSTANCE = new HttpLite();

    public static HttpLite get() {
        return INSTANCE;
    }

    /**
     * Sends a GET with the params as its query; a null listener ignores the answer.
     */
    public void doGet(String url, Map<String, String> params, HttpCallbackListener listener) {
        // The params go in the query and the post data is null, so the request is a GET.
        // dumbListener stands in for a null listener.
        NetUtils.AsyncRequest(ICliUtils.HTTPUtils.appendQuery(url, params), null,
                listener != null ? listener : NetUtils.dumbListener);
    }
}
