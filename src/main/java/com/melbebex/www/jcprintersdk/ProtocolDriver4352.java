/*
 * Keeps ProtocolDriver3840's constructor but returns the shared PageSizeSender as the print task,
 * a LegacyInfoSetter as the info getter and a LabelTypeInfoSetter as the info setter.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class ProtocolDriver4352 extends ProtocolDriver3840 {
    public ProtocolDriver4352(int protocolVersion) {
        super(protocolVersion);
    }

    @Override
    public PrintTask createPrintTask() {
        return PageSizeSender.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new LegacyInfoSetter(model);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new LabelTypeInfoSetter(model);
    }
}
