/*
 * Callers push image data asynchronously and later pull it back by the same URL, getting null when
 * nothing has been stored. Both push methods queue their work on the single writer thread, so
 * writes happen one at a time in the order they were queued, and a later push for the same URL
 * replaces the earlier file. Pulls run on the caller's thread and read whatever file is present at
 * that moment.
 */
package com.elvenor.advlib.__remote__.core.clicache.universe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Disk cache of image bytes keyed by URL: one file a key, named from the key's MD5, in a folder of
 * java.io.tmpdir (on Android, the app's cache folder). Writes run on one background thread and
 * land whole, through a temporary file.
 */
public class ImgCache {
    private static final File CACHE_DIR = new File(System.getProperty("java.io.tmpdir"), "advlib_imgcache");
    /**
     * A single thread keeps two writes for the same key from racing on the target file.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, ICliUtils.getThreadName("ImgCache")));

    private static File fileOf(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // %032x pads the hash to 32 hex digits, so a digest that starts with zero bytes still
            // gives a fixed-length name.
            return new File(CACHE_DIR, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static InputStream BlockingStreamPuller(String url) throws FileNotFoundException {
        File file = fileOf(url);
        // The caller owns the returned stream and must close it.
        return file.isFile() ? new FileInputStream(file) : null;
    }

    public static Bitmap BlockingBitmapPuller(String url) {
        File file = fileOf(url);
        // BitmapFactory returns null for a file it cannot decode, so null means either missing or
        // unreadable.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static void AsyncStreamPusher(final String url, final InputStream inputStream) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                // The pushed stream is closed here, on the writer thread, after copying. The
                // caller hands it over and must not read or close it afterwards.
                try (InputStream in = inputStream) {
                    store(url, in);
                } catch (IOException e) {
                    BugMan.asyncReportException(ImgCache.class, "exp_ImgCache_AsyncStreamPusher", e);
                }
            }
        });
    }

    public static void AsyncBitmapPusher(final String url, final Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument has no effect. The whole encoded
                    // image is held in memory before it is stored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                    store(url, new ByteArrayInputStream(png.toByteArray()));
                } catch (IOException e) {
                    BugMan.asyncReportException(ImgCache.class, "exp_ImgCache_AsyncBitmapPusher", e);
                }
            }
        });
    }

    /**
     * Writes the stream to a temporary file, then moves it in place.
     */
    private static void store(String url, InputStream inputStream) throws IOException {
        // isDirectory is checked first because mkdirs returns false when the folder already
        // exists.
        if (!CACHE_DIR.isDirectory() && !CACHE_DIR.mkdirs()) {
            throw new IOException("Cannot create " + CACHE_DIR);
        }
        File target = fileOf(url);
        // The temporary file is made in the cache folder itself, so the final move renames within
        // one file system instead of copying across file systems.
        File temp = File.createTempFile(target.getName(), ".tmp", CACHE_DIR);
        Files.copy(inputStream, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
