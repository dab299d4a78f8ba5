/*
 * Reads printer info for RFID-capable models on top of ExtendedInfoPrinter, adding a second RFID
 * block, a label-type query and a fixed print mode of 2.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RfidPrinterInfo extends ExtendedInfoPrinter {
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream o, InputStream i, Callback cb, String version) {
        // Returns two maps: the inherited RFID parameters first, then the parsed second RFID
        // block. When RfidDefaultState is 0, the paper metre counts are scaled by 10, e.g. 25
        // becomes 250. Other states leave them as read.
        List<HashMap<String, Object>> list = new ArrayList<>();
        list.add(getPrinterRfidParameter(o, i, cb, version));
        HashMap<String, Object> map = DataCheck.checkPrinterRfidParameter2(DataSend.printerRFID2InfoGetterInstructionSend(o, i, cb, false));
        if (map.containsKey("RfidDefaultState") && (int) map.get("RfidDefaultState") == 0) {
            if (map.containsKey("RfidAllPaperMetres")) {
                map.put("RfidAllPaperMetres", (int) map.get("RfidAllPaperMetres") * 10);
            }
            if (map.containsKey("RfidUsedPaperMetres")) {
                map.put("RfidUsedPaperMetres", (int) map.get("RfidUsedPaperMetres") * 10);
            }
        }
        list.add(map);
        return list;
    }

    public RfidPrinterInfo(int model) {
        super(model);
    }

    @Override
    public int getLabelType(OutputStream o, InputStream i, Callback cb) {
        return DataSend.printerLabelGetterInstructionSend(o, i, PrinterConstants.LABEL_TYPE, 8, cb, false);
    }

    @Override
    public int getPrintMode(OutputStream o, InputStream i, Callback cb) {
        // No printer query; always reports 2.
        return 2;
    }
}
