package com.elvenor.advlib.__remote__.core.coreutils.netutils;

import android.util.Pair;

import com.elvenor.advlib.__remote__.core.coreutils.ADBaseException;

import java.net.HttpURLConnection;

/**
 * An API answer that the library cannot use; with a connection, its URL is kept as "url".
 */
public class NetAPIException extends ADBaseException {
    public NetAPIException(String msg) {
        super(msg);
    }

    /**
     * The cast is needed because a generic Pair is passed to the superclass's varargs.
     */
    @SuppressWarnings("unchecked")
    public NetAPIException(String msg, HttpURLConnection connection) {
        // connection must not be null. A null URL is stored as the text "null".
        super(msg, new Pair<String, Object>("url", String.valueOf(connection.getURL())));
    }
}
