/*
 * Checks that DownloadMan.download writes a served file and reports how each download ended, as
 * seen in requests reaching the shared local server: a finished report naming the file when the
 * server holds the path, and an interrupted report with an error when it does not.
 */
package com.elvenor.advlib.__remote__.framework;

import com.elvenor.advlib.__remote__.LocalServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class DownloadManTest {
    /**
     * A class rule, so one server handles both downloads in the test.
     */
    @ClassRule
    public static final LocalServer server = new LocalServer();

    @Test
    public void aDownloadIsReportedFinishedOrInterrupted() throws Exception {
        byte[] content = "ad package bytes".getBytes();
        server.files.put("/ad.apk", content);
        File file = File.createTempFile("adpackage", ".apk");
        DownloadMan.download(server.url("/ad.apk"), file);
        server.await("op1=DOWNLOAD_FINISHED", "ad.apk", file.getName());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));

        // Nothing was put under /gone.apk, so this download is expected to end interrupted.
        DownloadMan.download(server.url("/gone.apk"), File.createTempFile("gone", ".apk"));
        server.await("op1=DOWNLOAD_INTERRUPTED", "gone.apk", "opt_error=No+file+at");
    }
}
