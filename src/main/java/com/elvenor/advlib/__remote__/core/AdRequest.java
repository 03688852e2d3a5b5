package com.elvenor.advlib.__remote__.core;

/**
 * An ad request; NetUtils.Request carries it beside the bundle whose "cmd" is posted.
 */
public class AdRequest {
}
