/*
 * An exception that keeps a private key-value stash, filled from Pair or Map.Entry arguments and
 * readable by subclasses, and that trims its own stack trace when it is built. Each constructor
 * that takes a message goes through exceptionInit, which attaches an optional cause and then calls
 * sweepStack; the no-argument constructor calls sweepStack directly.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import android.util.Pair;

import com.elvenor.advlib.__remote__.core.bugman.BugMan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ADBaseException extends Exception {
    /**
     * Holds only entries whose key and value are both non-null, because the constructor loops
     * filter out everything else.
     */
    private Map<String, Object> mMap = new HashMap<String, Object>();

    public ADBaseException() {
        this.sweepStack();
    }

    public ADBaseException(String msg) {
        super(msg);
        this.exceptionInit(msg, null);
    }

    public ADBaseException(String msg, Pair<String, Object>... data) {
        super(msg);

        for (Pair<String, Object> pair : data) {
            // Null pairs and pairs with a null half are skipped without error.
            if (pair != null && pair.first != null && pair.second != null) {
                mMap.put(pair.first, pair.second);
            }
        }
        this.exceptionInit(msg, null);
    }


    public ADBaseException(String msg, Throwable cause, Map.Entry<String, Object>... entries) {
        super(msg);

        for (Map.Entry<String, Object> entry : entries) {
            if (entry != null) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (key != null && value != null) {
                    mMap.put(key, value);
                }
            }
        }

        this.exceptionInit(msg, cause);
    }

    /**
     * Returns null only when the key was never stashed, since null values are never stored.
     */
    protected final Object getStashObject(String key) {
        return mMap.get(key);
    }

    public ADBaseException(String s, Throwable throwable) {
        super(s);
        this.exceptionInit(s, throwable);
    }

    private void exceptionInit(String s, Throwable throwable) {
        // The cause is set only when one is given; super(msg) leaves it unset, so initCause can
        // fill it here.
        if (throwable != null) {
            this.initCause(throwable);
        }
        this.sweepStack();
    }

    // Strips the leading stack frames that belong to the class of the top frame
    private void sweepStack() {
        try {
            StackTraceElement[] stackTrace = getStackTrace();
            // A one-frame trace is left as it is. Otherwise frames are counted from the top while
            // their class matches frame 0. For example, classes [A, A, B, C] give an offset of 2
            // and a kept trace of [B, C]; if every frame matches, the trace becomes empty.
            if (stackTrace.length > 1) {
                int realTrapOffset = 0;
                final String stripClass = stackTrace[0].getClassName();
                while (realTrapOffset < stackTrace.length && stripClass.equals(stackTrace[realTrapOffset].getClassName())) {
                    realTrapOffset++;
                }
                StackTraceElement[] trimmedTrace = Arrays.copyOfRange(stackTrace,
                        realTrapOffset,
                        stackTrace.length);
                setStackTrace(trimmedTrace);
            }

        } catch (Exception ex) {
            // A failure here is printed and reported asynchronously instead of escaping the
            // constructor.
            ex.printStackTrace();
            BugMan.asyncReportException(this, "exp_ADBaseException_sweepStack", ex);
        }
    }

}
