/*
 * Polls a WorkerDownloadMan's status about once a second on its own thread until it reaches one of
 * two values, then reports finish or interruption with the shared detail array and exits.
 */
package com.elvenor.advlib.__remote__.framework;

import com.elvenor.advlib.__remote__.core.coreutils.LogMan;

class TickerRunnable implements Runnable {
    final DownloadMan.WorkerDownloadMan workerDownloadMan;
    final String[] detail;

    TickerRunnable(DownloadMan.WorkerDownloadMan workerDownloadMan, String[] detail) {
        this.workerDownloadMan = workerDownloadMan;
        this.detail = detail;
    }

    public void run() {
        long sleepTime;
        while (true) {
            long current_time = System.currentTimeMillis();
            // Status 55981 sends the finish report; 47789 first stores the last error in
            // detail[3], so detail needs at least four entries.
            if (workerDownloadMan.downloadManStatus == 55981) {
                workerDownloadMan.reportDownloadFinished(detail);
                LogMan.d("DownloadMan", "Ticker performing stop");
                break;
            } else if (workerDownloadMan.downloadManStatus == 47789) {
                detail[3] = workerDownloadMan.getLastError();
                workerDownloadMan.reportDownloadInterruptted(0, detail);
                LogMan.i("DownloadMan","Interrupt accept.");
                break;
            }
            // Subtracts the time spent checking so passes start about 1000 ms apart, clamped at 0.
            sleepTime = 1000L - (System.currentTimeMillis() - current_time);
            if (sleepTime <= 0L) {
                sleepTime = 0L;
            }

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // Interrupting this thread sets status 47789, so the next pass reports the
                // interruption and exits.
                workerDownloadMan.downloadManStatus = 47789;
                e.printStackTrace();
            }
        }
        LogMan.d("DownloadMan", "Ticker exit");
    }
}
