/*
 * Print task on D11PrintTask that sends one page at a time and then blocks until the printer has
 * reported every remaining copy. printPage disables PrinterSwitch, starts the job if idle, and
 * sends page start, height, copy count, data and end under printLock. waitPageProgress then polls
 * readPrintResponse, which waits for input, turns any of eight abnormal responses into an error
 * and counts printed pages. cancelJob sets state 3, ends the job on the printer, returns to idle,
 * and restores the switch and the ignored-error list.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// print states: 0 idle, 1 printing, 2 finished, 3 cancelled, 4 error
public class PageProgressPrintTask extends D11PrintTask {
    /**
     * Its own shared instance, apart from D11PrintTask's.
     */
    public static volatile PageProgressPrintTask instance;

    public static D11PrintTask getInstance() {
        if (instance == null) {
            synchronized (PageProgressPrintTask.class) {
                if (instance == null) {
                    instance = new PageProgressPrintTask();
                }
            }
        }
        return instance;
    }


    @Override
    public void printPage() {
        SdkLog.debug(D11PrintTask.class.getSimpleName(), "printPage", "begin");
        try {
            // With PrinterSwitch off, HeartbeatThread's loops skip their exchanges while the page
            // is sent. cancelJob turns the switch back on.
            PrinterSwitch.getInstance().setEnabled(false);
            // DataProcess ignores error byte 0x0a during the job. cancelJob empties this list
            // again.
            DataProcess.setIgnoredErrors(new byte[]{0x0a});
            //#1 start the job when idle
            if (printState.get() == 0) {
                sendStartJob();
            }
            // If the job is not printing after the start check, for example after a cancel,
            // nothing is sent.
            if (printState.get() != 1) {
                return;
            }
            synchronized (printLock) {
                clearPrintBuffer();

                //#3 print page start
                sendPageStart();

                //#4 image height
                sendPageHeight(pageData);

                //#5 remaining copies of this page
                sendPrintTimes(pagePrintTask.remain);

                //#6 page data
                sendPageData(pageData);

                //#7 end page
                sendEndPage();
                // Blocks until every copy of the current page is reported, the task is cleared, or
                // the state leaves 1.
                waitPageProgress();
                // After finishing or cancelling, a 10 ms wait on printLock releases the lock
                // briefly before printPage returns.
                if ((printState.get() == 2) || (printState.get() == 3)) {
                    try {
                        printLock.wait(10);
                    } catch (Exception e) {

                    }
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // State 4 makes waitForAvailableData and the response loop stop at their next check.
            printState.set(4);
            handleException(e);
        } finally {
            synchronized (printLock) {
                // notifyAll runs in finally, so waiters on printLock are woken on every exit,
                // including the early return and errors.
                printLock.notifyAll();
            }
            SdkLog.debug(D11PrintTask.class.getSimpleName(), "printPage", "end");
        }
    }


    private void waitPageProgress() {
        SdkLog.debug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "begin");
        // Each pass holds printLock for one read and then waits 10 ms on it. This releases the
        // lock so cancelJob can take it between reads.
        while ((pagePrintTask != null) && (!pagePrintTask.isDone()) && (printState.get() == 1)) {
            synchronized (printLock) {
                // A positive count consumes only one copy, whatever its size.
                if (readPrintResponse(inputStream) > 0) {
                    SdkLog.debug(PageProgressPrintTask.class.getSimpleName(), "waitProgressResponse", "收到页码后，剩余张数：" + pagePrintTask.remain);
                    pagePrintTask.consumeOne();
                    SdkLog.debug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "onProgress:" + pagePrintTask.getPrinted());
                    reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrinted());
                }
                try {
                    printLock.wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // pagePrintTask is null here when a cancel cleared it.
        SdkLog.debug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "剩余张数：" + (pagePrintTask != null ? pagePrintTask.remain : 0) + "  当前份数:" + printQuantity + " 当前页数:" + pageIndex);
        SdkLog.debug(D11PrintTask.class.getSimpleName(), "waitProgressResponse", "end");
    }

    @Override
    public int readPrintResponse(InputStream inputStream) {
        int i;
        try
        {
            // Polls every 10 ms until bytes are available, the state becomes 4, or the state is 2
            // with nothing to read.
            waitForAvailableData(inputStream, 0, 0);
            // The buffer is empty when waitForAvailableData stopped on state 4, or on state 2 with
            // nothing available.
            byte[] readBytes = new byte[inputStream.available()];
            DataSend.readData(inputStream, readBytes);
            // Abnormal response i maps to error code i shifted left by 8, so response 3 gives 768.
            // It aborts the job and sets state 4.
            for (i = 1; i <= 8; i++)
            {
                if (DataCheck.isContainData(readBytes, DataGenerator.generateAbnormalResponse(i)))
                {
                    PrinterConstants.aborted = true;
                    printState.set(4);
                    throw new JCPrinter.PrinterException((i << 8));
                }
            }
            return checkPrintQuantity(readBytes);
        }
        catch (IOException e)
        {
            // The PrinterException thrown here is caught by printPage, which sets state 4 and
            // handles it.
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
    }

    /**
     * Callers pass 0 for both counters, so the loop runs at least once. More than 1000 empty
     * polls, about 10 seconds, throw 5644.
     */
    private void waitForAvailableData(InputStream inputStream, int waitCount, int availableCount) throws IOException
    {
        while (availableCount == 0)
        {
            int currentState = printState.get();
            if (currentState == 4)
            {
                break;
            }
            availableCount = inputStream.available();
            if ((availableCount == 0) && (currentState == 2))
            {
                break;
            }
            waitCount++;
            try
            {
                // Only InterruptedException is caught here, so the 5644 exception leaves the
                // method.
                if (waitCount > 1000) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(10L);
            }
            catch (InterruptedException e)
            {
            }
        }
    }


    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        SdkLog.debug(D11PrintTask.class.getSimpleName(), "cancelJob", "begin");
        boolean cancelled;
        try {
            synchronized (printLock) {
                // State 3 is set before ending the job, so waitPageProgress and printPage, which
                // require state 1, stop at their next check.
                printState.set(3);
                DataSend.sCancelJob = true;
                try {
                    cancelled = endPrintWaitPage(outputStream, inputStream);
                } catch (Exception e) {
                    SdkLog.debug("D110PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常Constant.ErrorCode.COMMUNICATION_EXCEPTION");
                    throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
                } finally {
                    // notify wakes one thread waiting on printLock, such as waitPageProgress
                    // during its 10 ms wait.
                    printLock.notify();
                }
                // Reached only when endPrintWaitPage returned normally. On failure the state stays
                // 3 and the communication error propagates after the cleanup below.
                printState.set(0);
            }
        }finally {
            // Cleanup runs on success and failure alike: the ignored-error list is emptied, the
            // page task dropped and the heartbeat switch turned back on.
            DataProcess.setIgnoredErrors(new byte[0]);
            pagePrintTask = null;
            PrinterSwitch.getInstance().setEnabled(true);
            SdkLog.debug(D11PrintTask.class.getSimpleName(), "cancelJob", "end");
        }
        return cancelled;
    }

}
