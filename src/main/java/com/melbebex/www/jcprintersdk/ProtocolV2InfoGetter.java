/*
 * Reads label type, Bluetooth address, serial number, RFID parameters and printing history by
 * sending fixed commands through DataSend over the given streams and interpreting the replies with
 * DataCheck. String results report failure as "-1", "-2" or "-3" rather than by throwing. Both
 * support flags return true.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ProtocolV2InfoGetter extends PrinterInfoReader {

    public ProtocolV2InfoGetter(int firmwareLevel) {
        super(firmwareLevel);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The result comes straight from DataSend with no check here.
        return DataSend.printerLabelGetterInstructionSend(
                outputStream, inputStream, PrinterConstants.LABEL_TYPE_COMMAND, 8, callback, false);
    }


    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] command = PrinterConstants.ADDRESS_COMMAND;
        // The busy and error markers are tested on the raw reply before the header is matched, so
        // either marker wins over any address data in the same reply.
        byte[] reply = DataSend.getPrinterBluetoothAddress(
                outputStream, inputStream, command, 13, callback, false);
        // 同步卡控：打印机状态繁忙
        if (DataCheck.isContainData(reply, PrinterConstants.BUSY_RESPONSE)) {
            return "-3";
        }
        // 非通用性错误
        if (DataCheck.isContainData(reply, PrinterConstants.ERROR_RESPONSE)) {
            return "-2";
        }
        // A null from parseContainHeadData becomes "-1"; otherwise the matched data is formatted
        // by checkPrinterMacAddress.
        reply = DataCheck.parseContainHeadData(reply, command);
        if (reply == null) {
            return "-1";
        }
        return DataCheck.checkPrinterMacAddress(reply);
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
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        // Send and parse are chained directly, and the version argument is not passed on.
        return DataCheck.checkPrinterRfidParameter(
                DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true));
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] snCommand = PrinterConstants.SN_COMMAND;
        byte[] dataSn = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, snCommand, callback, true);
        // Uses the same header match as the address read, but without the busy or error checks; a
        // null match gives "-1".
        dataSn = DataCheck.parseContainHeadData(dataSn, snCommand);
        return dataSn == null ? "-1" : DataCheck.checkPrinterSn(dataSn, false);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        ArrayList<PrintingHistoryData> historyDataList = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>(2);
        byte[] data = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);
        // An empty reply skips parsing and leaves the empty list in place.
        if (data.length > 0) {
            historyDataList = DataCheck.printingHistoryData(data, callback, false);
        }
        // The status code is 0 only when at least one entry was parsed, otherwise -1. The list is
        // stored in both cases, possibly empty, so both keys are always present.
        if (historyDataList.size() > 0) {
            map.put("rfidHistoryMetresStatusCode", 0);
        } else {
            map.put("rfidHistoryMetresStatusCode", -1);
        }
        map.put("rfidHistoryMetres", historyDataList);
        return map;
    }


}
