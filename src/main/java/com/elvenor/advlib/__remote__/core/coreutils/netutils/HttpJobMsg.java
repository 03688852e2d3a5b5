package com.elvenor.advlib.__remote__.core.coreutils.netutils;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request for NetUtils. Bit 1 of msgFlags skips reading the answer's body.
 */
public class HttpJobMsg {
    public String url;
    public String postData;
    /**
     * Stays GET unless a method is set.
     */
    public String method = "GET";
    /**
     * Starts empty, so callers can put headers into it directly.
     */
    public Map<String, String> header = new HashMap<>();
    public HttpCallbackListener callbackListener;
    /**
     * The tests set 1 and get "" back from Request.
     */
    public int msgFlags;
}
