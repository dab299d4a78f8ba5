/*
 * Writes label type, print density and positioning calibration to the printer through DataSend.
 * Range checks come first, and they return -3 without sending anything when an argument or the
 * firmware level is not accepted.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机的信息设置类
 * 设置标签类型、定位校准和打印密度
 */
public class ProtocolV2Setter extends PrinterSettings {

    public ProtocolV2Setter(int firmwareLevel) {
        super(firmwareLevel);
    }

    @Override
    public int setLabelType(int labelType, String version, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Below firmware level 2, only label types 1 and 5 may be sent; for example, level 1 with
        // type 2 returns -3.
        if (firmwareLevel < 2 && (labelType != 1 && labelType != 5)) {
            return -3;
        }
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
    }

    @Override
    public int setPrinterDensity(String version, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Density must lie in -2..3 inclusive; for example, 4 or -3 returns -3.
        if (density < -2 || density > 3) {
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, true);
    }

    @Override
    public int setPositioningCalibration(int labelType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Needs a printer software version of 3.0 or later, read from the static
        // JCPrinter.printerInfo, so the result depends on what that shared object holds at call
        // time; the label type must also be 1 or 5.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 3.0) {
            return -3;
        }
        if (labelType != 1 && labelType != 5) {
            return -3;
        }
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }
}
