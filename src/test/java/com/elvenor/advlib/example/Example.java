/*
 * Drives the library end to end against the ad network's hosts, routed through a local HTTP proxy.
 * It loads an image into a view, sends an async API request and a block report, and downloads the
 * image to a temp file, printing each outcome instead of asserting it. Every wait has its own
 * limit, so an unreachable server shows up in the output as nothing shown, a null result or status
 * 0.
 */
package com.elvenor.advlib.example;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvenor.advlib.__remote__.core.coreutils.BlockReportUtil;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.HttpCallbackListener;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.HttpJobMsg;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.framework.DownloadMan;
import com.elvenor.advlib.__remote__.framework.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library's example, run under Robolectric as its Android host against stubs/AdNetStandIn.java
 * on the port given as adnet.port (README tells how). The plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The ad network's fixed hosts reach the stand-in.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Only plain-HTTP requests use these properties; the port comes from adnet.port and
        // defaults to 8089.
        System.setProperty("http.proxyPort", System.getProperty("adnet.port", "8089"));
        String imageUrl = ImageLoader.HOST_IMG_CDN + "example.png";

        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(96, 48));
        ImageLoader.get().load(imageUrl, view);
        for (int tries = 0; tries < 100 && view.getDrawable() == null; tries++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stays null if no drawable appeared within about ten seconds.
        Bitmap bitmap = view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
        System.out.println("ImageLoader showed " + (bitmap == null ? "nothing" : bitmap.getWidth() + "x" + bitmap.getHeight()));

        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        NetUtils.AsyncRequest("http://rcv.adnet.example/api/ad", "{\"slot\":\"example\"}", new HttpCallbackListener() {
            @Override
            public boolean onPreRequest(HttpJobMsg msg) {
                return false;
            }

            @Override
            public void onResult(HttpJobMsg msg, int flag, String result) {
                // The queue hands the result over to the test thread, which waits on it below; the
                // flag selects the OK or FAILURE prefix.
                results.add((flag == NetUtils.STATUS_OK ? "OK " : "FAILURE ") + result);
            }
        });
        // poll returns null if no result arrives within ten seconds.
        System.out.println("AsyncRequest: " + results.poll(10, TimeUnit.SECONDS));

        // The second argument is a time 120 ms in the past.
        BlockReportUtil.reportInfo(BlockReportUtil.INVOKE_ADV, System.currentTimeMillis() - 120);
        System.out.println("reportInfo sent " + BlockReportUtil.INVOKE_ADV);

        File file = File.createTempFile("example", ".png");
        DownloadMan.WorkerDownloadMan download = DownloadMan.download(imageUrl, file);
        // Status 0 is treated as still running; the loop gives up after about ten seconds.
        for (int tries = 0; tries < 100 && download.downloadManStatus == 0; tries++) {
            Thread.sleep(100);
        }
        System.out.println("DownloadMan: status " + download.downloadManStatus + ", " + file.length() + " bytes in " + file);
        // Gives the ticker and the report thread time to send their reports.
        Thread.sleep(2500);
    }
}
