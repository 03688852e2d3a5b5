package com.elvenor.advlib.__remote__.framework;

import android.graphics.Bitmap;

/**
 * Changes a decoded bitmap before ImageLoader shows it; callers hand theirs in.
 */
public interface Transformation {
    /**
     * source is the decoded bitmap. The result is the one shown.
     */
    Bitmap transform(Bitmap source);
}
