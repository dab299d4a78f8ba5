/*
 * Checks label settings against the firmware level and allowed ranges, then passes them to
 * DataSend as printer setting commands. Rejected input returns -3 without sending anything.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class LabelPrinter extends PrinterSettings {
    /**
     * The level is handed to PrinterSettings and read back as firmwareLevel in setLabelType.
     */
    public LabelPrinter(int firmwareLevel) {
        super(firmwareLevel);
    }

    /**
     * 发送 打印机设置 指令
     */
    @Override
    public int setLabelType(int labelType, String version, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // 固件等级低于 2 时仅允许标签类型 1 和 5
        if (firmwareLevel < 2 && labelType != 1 && labelType != 5) {
            return -3;
        }
        // Firmware level 2 or higher accepts any label type here; this call passes true as the
        // last argument, while calibration passes false.
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);

    }


    /**
     * 发送 打印机设置 指令
     */
    @Override
    public int setPrinterDensity(String version, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Accepts densities -2 through 3 inclusive; e.g. 4 or -3 returns -3.
        if (density > 3 || density < -2) {
            return -3;
        }

        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, true);
    }
    /**
     * 发送 打印机设置 指令
     */
    @Override
    public int setPositioningCalibration(int labelType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Calibration is sent only for label types 1 and 5; any other type returns -3 without sending.
        if (labelType == 1 || labelType == 5) {
            return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
        }
        return -3;
    }
}
