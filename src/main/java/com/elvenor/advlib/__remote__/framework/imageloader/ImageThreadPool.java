/*
 * One shared fixed pool of three threads, named with the library prefix, runs image work; any
 * tasks beyond three wait in its queue.
 */
package com.elvenor.advlib.__remote__.framework.imageloader;

import com.elvenor.advlib.__remote__.core.ICliUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageThreadPool {
    private static final int IMAGE_THREADS = 3;
    private static final ExecutorService imageExecutor = Executors.newFixedThreadPool(IMAGE_THREADS,
            runnable -> new Thread(runnable, ICliUtils.getThreadName("ImageLoader")));

    public static ExecutorService imageExecutor() {
        return imageExecutor;
    }
}
