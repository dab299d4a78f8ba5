/*
 * Stand-in for a vendor printer SDK's printing API: a plain device stand-in written from the SDK's
 * callers, not the real library. It keeps the state the calls give it (open, address, job begun,
 * pages printed) and answers from it.
 */
package com.syrovia.lpapi;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.syrovia.printer.IDzPrinter;

import java.util.regex.Pattern;

/**
 * One printer reached by its Bluetooth address. A job is {@link #startJob}, one or more
 * {@link #drawBitmap}, then {@link #commitJobWithParam}, which "prints" one page on a background
 * thread and reports it to the {@link PrintListener}.
 */
public class LPAPI {

    /**
     * State changes (on the caller's thread) and print results (on the device's own thread).
     */
    public interface PrintListener {
        void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state);

        void onPrintSuccess();

        /**
         * @param reason an {@link IDzPrinter.PrintFailReason}
         */
        void onPrintFailed(Object reason);
    }

    private static final Pattern MAC = Pattern.compile("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$");

    /** Hardware version the device reports; set by whoever starts the stand-in. */
    public static volatile String deviceVersion = "1.0";
    /** Firmware version the device reports; set by whoever starts the stand-in. */
    public static volatile String softwareVersion = "1.0";
    /** Print width in mm the device reports; set by whoever starts the stand-in. */
    public static volatile int deviceWidth = 48;

    private volatile PrintListener listener;
    private volatile IDzPrinter.PrinterState state = IDzPrinter.PrinterState.Disconnected;
    private IDzPrinter.PrinterAddress address;
    private boolean jobStarted;
    private int jobBitmaps;
    private double jobWidth;
    private double jobHeight;
    private int pagesPrinted;
    private Bundle lastJobParams;
    private Thread printing;

    public LPAPI() {
    }

    public void setPrintListener(PrintListener printListener) {
        this.listener = printListener;
    }

    /**
     * Opens the printer at a well-formed Bluetooth address.
     */
    public boolean openPrinterByAddress(IDzPrinter.PrinterAddress printerAddress) {
        // In this stub no connection is attempted: any address that matches the MAC pattern goes
        // straight to Connected. A real Bluetooth printer has to answer first, and the open can
        // fail when it is off or out of range.
        synchronized (this) {
            if (printerAddress == null || printerAddress.macAddress == null
                    || !MAC.matcher(printerAddress.macAddress).matches()) {
                return false;
            }
            address = printerAddress;
        }
        changeState(printerAddress, IDzPrinter.PrinterState.Connecting);
        changeState(printerAddress, IDzPrinter.PrinterState.Connected);
        return true;
    }

    public synchronized boolean isPrinterOpened() {
        return state == IDzPrinter.PrinterState.Connected || state == IDzPrinter.PrinterState.Printing;
    }

    public void closePrinter() {
        cancel();
        IDzPrinter.PrinterAddress closed;
        synchronized (this) {
            closed = address;
            address = null;
            if (state == IDzPrinter.PrinterState.Disconnected) {
                return;
            }
        }
        changeState(closed, IDzPrinter.PrinterState.Disconnected);
    }

    public IDzPrinter.PrinterState getPrinterState() {
        return state;
    }

    /**
     * The opened printer's address, or null.
     */
    public synchronized IDzPrinter.PrinterAddress getPrinterAddress() {
        return address;
    }

    /**
     * What the opened printer reports, or null when none is open.
     */
    public synchronized IDzPrinter.PrinterInfo getPrinterInfo() {
        if (!isPrinterOpened()) {
            return null;
        }
        return new IDzPrinter.PrinterInfo(deviceVersion, softwareVersion, deviceWidth);
    }

    /**
     * Begins a page of the given size (mm). Fails when no printer is open.
     */
    public synchronized boolean startJob(double width, double height, int orientation) {
        if (!isPrinterOpened() || width <= 0 || height <= 0) {
            return false;
        }
        jobStarted = true;
        jobBitmaps = 0;
        jobWidth = width;
        jobHeight = height;
        return true;
    }

    /**
     * Draws a bitmap into the begun page.
     */
    public synchronized boolean drawBitmap(Bitmap bitmap, double x, double y, double width, double height) {
        if (!jobStarted || bitmap == null) {
            return false;
        }
        // In this stub the bitmap, its position and its size are ignored, so nothing is drawn into
        // the page. Only the count is kept, and it later decides whether the page reports success.
        jobBitmaps++;
        return true;
    }

    /**
     * Prints the begun page with the given parameters ("GAP_TYPE", "PRINT_DENSITY"). The result
     * comes through the callback once the page is out.
     */
    public synchronized boolean commitJobWithParam(Bundle params) {
        if (!jobStarted || !isPrinterOpened()) {
            return false;
        }
        lastJobParams = params != null ? new Bundle(params) : new Bundle();
        state = IDzPrinter.PrinterState.Printing;
        final boolean hasContent = jobBitmaps > 0;
        // In this stub nothing is sent to a device. The thread only ends the page, reporting
        // success when at least one bitmap was drawn and failure with Other when none was.
        printing = new Thread(new Runnable() {
            @Override
            public void run() {
                finishPage(hasContent);
            }
        }, "LPAPI-print");
        printing.setDaemon(true);
        printing.start();
        return true;
    }

    /**
     * Ends the job; a page not committed is dropped.
     */
    public synchronized boolean endJob() {
        jobStarted = false;
        jobBitmaps = 0;
        return true;
    }

    /**
     * Stops a page being printed; the callback hears Cancelled.
     */
    public void cancel() {
        Thread running;
        synchronized (this) {
            running = printing;
            printing = null;
            jobStarted = false;
            if (state == IDzPrinter.PrinterState.Printing) {
                state = IDzPrinter.PrinterState.Connected;
            }
        }
        if (running != null && running.isAlive()) {
            running.interrupt();
            report(false, IDzPrinter.PrintFailReason.Cancelled);
        }
    }

    /** Pages printed since the stand-in was made. */
    public synchronized int getPrintedPages() {
        return pagesPrinted;
    }

    /** The parameters of the last committed page, or null. */
    public synchronized Bundle getLastJobParams() {
        return lastJobParams;
    }

    private void finishPage(boolean hasContent) {
        synchronized (this) {
            if (printing != Thread.currentThread()) {
                // Cancelled before it ran.
                return;
            }
            printing = null;
            if (state == IDzPrinter.PrinterState.Printing) {
                state = IDzPrinter.PrinterState.Connected;
            }
            if (hasContent) {
                pagesPrinted++;
            }
        }
        report(hasContent, IDzPrinter.PrintFailReason.Other);
    }

    private void changeState(IDzPrinter.PrinterAddress printerAddress, IDzPrinter.PrinterState newState) {
        state = newState;
        PrintListener current = listener;
        if (current != null) {
            current.onStateChange(printerAddress, newState);
        }
    }

    private void report(boolean success, IDzPrinter.PrintFailReason reason) {
        PrintListener current = listener;
        if (current == null) {
            return;
        }
        if (success) {
            current.onPrintSuccess();
        } else {
            current.onPrintFailed(reason);
        }
    }
}
