/*
 * Answers capability checks and runs read queries for V4-protocol printers. Each query sends a
 * command over the given streams through DataSend, then classifies or parses the reply with
 * DataCheck. Replies containing the busy or unsupported pattern become status codes instead of
 * parsed data: -2 for busy and -3 for unsupported. The history query also uses 0 for success and
 * -1 for an empty reply. RFID write support is read from the shared JCPrinter.printerInfo instead
 * of being asked of the printer.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * @Description: V4协议信息查询
 */
public class ProtocolV4InfoQuery extends DefaultPrinterInfoGetter{


    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Reads shared state and sends no command, so the answer is only as current as
        // JCPrinter.printerInfo.
        return JCPrinter.printerInfo.isPrinterSupportWriteRfid();
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] printerInformation = DataSend.getPrinterInformation(outputStream, inputStream, callback, false);
        // The unsupported pattern is tested before the busy one, so a reply holding both yields
        // -3. Only a reply with neither pattern is parsed, and that parse replaces the freshly
        // created PrinterInfo.
        if (DataCheck.isContainData(printerInformation, PrinterConstants.UNSUPPORTED_PATTERN)) {
            //不支持
            printerInfo.setIsSupportGetPrinterInfo(-3);
        } else if (DataCheck.isContainData(printerInformation, PrinterConstants.BUSY_PATTERN)) {
            //打印机忙
            printerInfo.setIsSupportGetPrinterInfo(-2);
        } else {
            printerInfo = DataCheck.checkPrinterInformation(printerInformation, false);

        }
        return printerInfo;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        // Without RFID support no command is sent. The map still holds all seven keys, with empty
        // strings for the text fields and -3 for the numeric ones.
        if(!JCPrinter.printerInfo.isSupportRfid()) {
            HashMap<String, Object> map = new HashMap<>(7);
            map.put("RfidUuid", "");
            map.put("RfidBarCode", "");
            map.put("RfidBatchSerialNumber", "");
            map.put("RfidAllPaperMetres", -3);
            map.put("RfidUsedPaperMetres", -3);
            map.put("RfidConsumablesType", -3);
            map.put("RfidDefaultState", -3);
            return map;
        }
        return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, false));
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        ArrayList<PrintingHistoryData> printingHistory = new ArrayList<>();
        HashMap<String, Object> historyResult = new HashMap<>(2);
        byte[] reply = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, false);
        // Here busy is tested before unsupported, the reverse of getPrinterInformation. Both cases
        // return early with an empty history list under the status code.
        if (DataCheck.isContainData(reply, PrinterConstants.BUSY_PATTERN)) {
            //打印机忙
            historyResult.put("rfidHistoryMetresStatusCode", -2);
            historyResult.put("rfidHistoryMetres", printingHistory);
            return historyResult;
        } else if (DataCheck.isContainData(reply, PrinterConstants.UNSUPPORTED_PATTERN)) {
            //不支持
            historyResult.put("rfidHistoryMetresStatusCode", -3);
            historyResult.put("rfidHistoryMetres", printingHistory);
            return historyResult;
        } else if (reply.length > 0) {
            printingHistory = DataCheck.printingHistoryData(reply, callback, false);
            historyResult.put("rfidHistoryMetresStatusCode", 0);
        } else {
            //设备通信失败
            historyResult.put("rfidHistoryMetresStatusCode", -1);
        }

        historyResult.put("rfidHistoryMetres", printingHistory);
        return historyResult;
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Speed, density and label type share one shape: a fixed command constant and the value 8
        // go to the matching DataSend getter, and its int is returned unchanged.
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrinterConstants.SPEED_COMMAND, 8, callback, false);
    }

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrinterConstants.DENSITY_COMMAND, 8, callback, false);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterConstants.LABEL_TYPE_COMMAND, 8, callback, false);
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // No command is sent; the network state is always reported as -3.
        return -3;
    }
}
