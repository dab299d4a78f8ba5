/*
 * Queries a printer over the given streams for its information block, serial number, Bluetooth
 * address and hardware version. Each query sends a fixed PrinterConstants command through DataSend
 * and screens the raw reply for the unsupported or failed response patterns. It then strips the
 * command header with DataCheck.parseContainHeadData and hands the rest to a DataCheck parser.
 * Errors come back as values: -3 for unsupported, -2 for failed, -1 for an unusable reply.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

public class PrinterQueryTask extends PrinterInfoGetterImpl2 {
    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        // isGPrinter is fixed at false and passed to every DataSend and DataCheck call in this
        // class.
        boolean isGPrinter = false;

        byte[] printerInformation = DataSend.getPrinterInformation(outputStream, inputStream, callback, isGPrinter);

        if (DataCheck.isContainData(printerInformation, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            // The unsupported pattern is checked first, so a reply containing both patterns counts
            // as -3.
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        }
        if (DataCheck.isContainData(printerInformation, PrinterConstants.FAILED_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        }

        return DataCheck.checkPrinterInformation(printerInformation, isGPrinter);
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Reads the version from the static JCPrinter.printerInfo, which must be filled before
        // this call; below 2.0 no command is sent.
        double version = JCPrinter.printerInfo.getPrinterSoftwareVersionNumber();
        if (version < 2.0) return "-3"; //"打印机软件版本号小于2.0，不支持";

        boolean isGPrinter = false;
        byte[] command = PrinterConstants.GET_SERIAL_NUMBER;

        byte[] bytes = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, command, callback, isGPrinter);

        if (DataCheck.isContainData(bytes, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        }

        bytes = DataCheck.parseContainHeadData(bytes, command);
        if (bytes == null) return "-1"; //"返回数据有误";

        return DataCheck.checkPrinterSn(bytes, isGPrinter);
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        boolean isGPrinter = false;
        byte[] command = PrinterConstants.GET_BLUETOOTH_ADDRESS;
        byte[] bytes = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, command, 13, callback, isGPrinter);

        if (DataCheck.isContainData(bytes, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        }
        if (DataCheck.isContainData(bytes, PrinterConstants.FAILED_RESPONSE)) {
            return "-2";
        }
        bytes = DataCheck.parseContainHeadData(bytes, command);
        if (bytes == null) return "-1";//"返回数据有误";

        return DataCheck.checkPrinterMacAddress(bytes);
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] command = PrinterConstants.GET_HARDWARE_VERSION;
        boolean isGPrinter = false;
        byte[] bytes = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, command, 9, callback, isGPrinter);
        // Unlike the other queries, no unsupported or failed check is made here; only a reply
        // without the expected header gives -1.
        bytes = DataCheck.parseContainHeadData(bytes, command);
        if (bytes == null) return "-1";//"返回数据有误";

        return DataCheck.checkPrinterHardWareVersion(bytes, isGPrinter);
    }
}
