package com.elvenor.advlib.__remote__.core.coreutils.netutils;

/**
 * NetUtils calls both methods with the same HttpJobMsg. In the tests, STATUS_OK reads 1 and
 * STATUS_FAILURE reads 0.
 */
public interface HttpCallbackListener {
    /**
     * Returns true to skip the request.
     */
    boolean onPreRequest(HttpJobMsg msg);

    /**
     * flag is NetUtils.STATUS_OK with the body, or NetUtils.STATUS_FAILURE with the reason.
     */
    void onResult(HttpJobMsg msg, int flag, String result);
}
