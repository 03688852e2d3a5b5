package com.elvenor.advlib.__remote__.core.coreutils;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared state between the loaders and the ad views.
 */
public class CoreConstant {
    /**
     * Image URL to the ad whose view renders it; a HashMap so that a null URL can be looked up.
     */
    public static final Map<String, AdsObject> renderView = Collections.synchronizedMap(new HashMap<String, AdsObject>());
}
