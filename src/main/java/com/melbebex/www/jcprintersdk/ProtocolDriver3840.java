package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Factory that pairs the shared BarcodePrintTask instance with the B21 info getter and the
 * PrinterSettingsSetter for the given protocol version.
 */
public class ProtocolDriver3840 extends PrinterTaskFactory2 {
    public ProtocolDriver3840(int protocolVersion) {
        super(protocolVersion);
    }

    @Override
    public PrintTask createPrintTask() {
        return BarcodePrintTask.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new InfoGetterB21(model);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new PrinterSettingsSetter(model);
    }
}
