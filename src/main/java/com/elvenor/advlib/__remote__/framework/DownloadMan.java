/*
 * download starts two threads and returns at once. The worker fetches the URL and writes the file,
 * while the ticker is given the worker and a detail array. The worker's volatile status and last
 * error carry the outcome from the fetching thread to the other threads. Reports go out through
 * NetUtils, with op1 naming the event and with the URL and file path added.
 */
package com.elvenor.advlib.__remote__.framework;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.LogMan;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a URL into a file on a worker thread; a TickerRunnable reports the outcome once.
 */
public class DownloadMan {
    /**
     * detail holds the URL, the file's path, and at index 3 the error of an interrupted download.
     */
    public static WorkerDownloadMan download(String url, File file) {
        WorkerDownloadMan worker = new WorkerDownloadMan(url, file);
        // Both trailing slots start as null. The path is made absolute so that reports name the
        // file without depending on the working directory.
        String[] detail = {url, file.getAbsolutePath(), null, null};
        new Thread(worker, ICliUtils.getThreadName("DownloadMan")).start();
        new Thread(new TickerRunnable(worker, detail), ICliUtils.getThreadName("DownloadTicker")).start();
        return worker;
    }

    public static class WorkerDownloadMan implements Runnable {
        /**
         * Stays 0 while the download runs. run then sets one value on success and another on
         * failure, so a reader on another thread can tell that it ended and how.
         */
        public volatile int downloadManStatus;
        private final String url;
        private final File file;
        private volatile String lastError;

        WorkerDownloadMan(String url, File file) {
            this.url = url;
            this.file = file;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = NetUtils.createStraightURLConnection(url, null);
                // A null connection means the URL answered without the file, for example with a
                // 404. It is turned into a failure like any I/O error.
                if (connection == null) {
                    throw new IOException("No file at " + url);
                }
                try (InputStream inputStream = connection.getInputStream()) {
                    // An existing file at the path is overwritten.
                    Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                downloadManStatus = 55981;
            } catch (Exception e) {
                // lastError is written before the status, so a thread that sees the failure status
                // also finds the message. An exception without a message gives the text "null".
                lastError = String.valueOf(e.getMessage());
                downloadManStatus = 47789;
            } finally {
                // Disconnecting in finally releases the connection whether the copy succeeded or
                // failed.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public String getLastError() {
            return lastError;
        }

        void reportDownloadFinished(String[] detail) {
            LogMan.i("DownloadMan", "Download finished: " + detail[0]);
            report(new ICliUtils.MapFactory<String, String>().append("op1", "DOWNLOAD_FINISHED"), detail);
        }

        void reportDownloadInterruptted(int code, String[] detail) {
            LogMan.i("DownloadMan", "Download interrupted: " + detail[0] + " " + detail[3]);
            // The code is stored as text, and a null detail[3] is sent as the text "null".
            report(new ICliUtils.MapFactory<String, String>()
                    .append("op1", "DOWNLOAD_INTERRUPTED")
                    .append("opt_code", code)
                    .append("opt_error", detail[3]), detail);
        }

        private void report(ICliUtils.MapFactory<String, String> data, String[] detail) {
            // Every report adds the URL and the file path from detail to the event's own keys.
            NetUtils.AsyncRcvReport(null, "DownloadMan", "nsdkdownload",
                    data.append("opt_url", detail[0]).append("opt_file", detail[1]).getMap());
        }
    }
}
