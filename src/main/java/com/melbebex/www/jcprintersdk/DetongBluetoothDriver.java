/*
 * Bridges the LPAPI library's listener to the SDK. State changes become Callback connect and
 * disconnect reports, and print results go to the single DetongPrintTask. createPrintTask returns
 * that same task every time instead of building a new one. The connected flag filters repeated
 * states so that each transition is reported once. The callback may be swapped or cleared with
 * setCallback at any point, and each report reads it once into a local first.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;

/**
 * Driver for the printers driven through the LPAPI library (printer type 99). It owns one LPAPI
 * and one DetongPrintTask built on it, forwards the library's print results to that task and
 * reports connection changes through the Callback. Info getters and setters are not provided, and
 * the model stays 0 (JCPrinter then uses its polling loop).
 */
public class DetongBluetoothDriver extends BasePrinter {

    public final LPAPI api;
    public final DetongPrintTask printTask;
    /**
     * Receives onConnectSuccess and onDisConnect; null stops the reports (JCPrinter clears it
     * before closing the printer).
     */
    public volatile Callback callback;
    /**
     * True between a reported connect and the next disconnect, so each is reported once.
     */
    public volatile boolean connected = false;

    public DetongBluetoothDriver(Callback callback) {
        this.callback = callback;
        this.api = new LPAPI();
        this.printTask = new DetongPrintTask(api);
        // The listener is registered only after printTask is assigned, so any result from the
        // library has a task to go to.
        api.setPrintListener(new LPAPI.PrintListener() {
            @Override
            public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
                onPrinterStateChange(address, state);
            }

            @Override
            public void onPrintSuccess() {
                printTask.onPrintSuccess();
            }

            @Override
            public void onPrintFailed(Object reason) {
                printTask.handleException(reason);
            }
        });
    }

    /**
     * Connected reports onConnectSuccess (Bluetooth mode 0) once; Disconnected after a connect
     * reports onDisConnect once. Other states are not reported.
     */
    public final void onPrinterStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
        // Read once, so a concurrent setCallback(null) cannot clear it between the null check and
        // the call.
        Callback cb = callback;
        // A second Connected with no Disconnected between them is ignored, and so is a
        // Disconnected before any Connected.
        if (state == IDzPrinter.PrinterState.Connected) {
            if (!connected) {
                connected = true;
                SdkLog.info(DetongBluetoothDriver.class.getSimpleName(), "onStateChange", "connected");
                if (cb != null) {
                    // A missing address is passed on as a null MAC rather than skipped; 0 is the
                    // Bluetooth mode.
                    cb.onConnectSuccess(address == null ? null : address.macAddress, 0);
                }
            }
        } else if (state == IDzPrinter.PrinterState.Disconnected) {
            if (connected) {
                connected = false;
                SdkLog.info(DetongBluetoothDriver.class.getSimpleName(), "onStateChange", "disconnected");
                if (cb != null) {
                    cb.onDisConnect();
                }
            }
        }
    }

    public LPAPI getApi() {
        return api;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public PrintTask createPrintTask() {
        // Every job shares this one task, and it is the task the listener feeds results to.
        return printTask;
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return null;
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return null;
    }
}
