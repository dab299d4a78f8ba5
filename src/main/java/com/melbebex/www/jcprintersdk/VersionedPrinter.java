/*
 * Picks a print task from the firmware version and the current JCPrinter.printerType, and supplies
 * the default info getter and a model-based info setter.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class VersionedPrinter extends AbstractPrinter {

    //初始化时只知道型号， 固件版本稍后设置
    public String firmwareVersion = "0.0";

    public VersionedPrinter(int model) {
        this.model = model;
    }

    @Override
    public PrintTask createPrintTask() {
        // An unparseable version counts as 0.0, so with printerType 775 it selects
        // Wide384PrintTask.
        double version = 0.0;
        try {
            version = Double.parseDouble(firmwareVersion);
        } catch (Exception e) {
            // 解析失败时按0.0处理
        }
        // Compared as a double, e.g. "33.05" with type 775 gives Wide384, while "33.10" parses as
        // 33.1 and gives LegacyPrintTask2.
        if (version <= 33.05
                && JCPrinter.printerType == 775) {
            return Wide384PrintTask.getInstance();
        }
        return LegacyPrintTask2.getInstance();
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new DefaultPrinterInfoGetter();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new PrinterInfoSetterV2(model);
    }
}
