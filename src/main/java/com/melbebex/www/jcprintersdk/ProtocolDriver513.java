/*
 * Chooses the print task by protocol version, BarcodeLabelPrinter from version 2 on and
 * D11PrintTask2 below it. It also passes that same version into new PrinterInfoReader and
 * PrinterSettingsSetter objects, so the getter and setter receive it as well.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Driver for printer types 513. The model is the protocol version the printer reported (grouped
 * with 512 and 514, whose driver is PrinterTaskFactory2).
 */
public class ProtocolDriver513 extends BasePrinter {

    public ProtocolDriver513(int protocolVersion) {
        this.model = protocolVersion;
    }

    @Override
    public PrintTask createPrintTask() {
        // Protocol 2 and above is driven on demand, so it needs a ProtocolV3PrintTask.
        if (model >= 2) {
            return BarcodeLabelPrinter.getInstance();
        }
        // Reached for versions below 2, for example a printer that reported version 1.
        return D11PrintTask2.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoReader(model);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new PrinterSettingsSetter(model);
    }
}
