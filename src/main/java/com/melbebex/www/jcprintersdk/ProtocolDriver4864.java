/*
 * Returns WidePrintTask from getInstance, and a new WifiConfigPrinter getter and a new
 * WifiSetterPrinter setter on each call. model is stored, but these methods do not consult it, so
 * every protocol version is served alike.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver for printer types 4864 (and the 4864 family over Bluetooth). The model is the protocol
 * version the printer reported (the same family over Wi-Fi gets PrinterModelOne, whose getter and
 * setter it shares).
 */
public class ProtocolDriver4864 extends BasePrinter {

    public ProtocolDriver4864(int protocolVersion) {
        this.model = protocolVersion;
    }

    @Override
    public PrintTask createPrintTask() {
        return WidePrintTask.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new WifiConfigPrinter();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new WifiSetterPrinter();
    }
}
