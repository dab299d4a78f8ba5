package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrinterInfoReader2 extends DefaultPrinterInfoGetter {

    /**
     * The printer is queried every call, and its reply is parsed by DataCheck with selector 5.
     */
    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        //获取打印机语言
        int printerLanguage = DataCheck.checkPrinterInfo(5,
                DataSend.printerLanguageGetterInstructionSend(outputStream, inputStream, PrinterConstants.LANGUAGE_INSTRUCTION, 8, callback, false));
        return printerLanguage;
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Always reports mode 2 without querying the printer.
        return 2;

    }

    /**
     * Returns two maps in order: the first RFID parameter set, then the second query's result.
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        List<HashMap<String, Object>> rfidParameterList = new ArrayList<>();
        HashMap<String, Object> map = getPrinterRfidParameter(outputStream, inputStream, callback, version);
        rfidParameterList.add(map);

        HashMap<String, Object> map2 = DataCheck.checkPrinterRfidParameter2(
                DataSend.printerRFID2InfoGetterInstructionSend(outputStream, inputStream, callback, false));
        if (map2.containsKey("RfidDefaultState")) {
            // Map values must be Integers or the casts throw ClassCastException. When the default
            // state is 0, the metre counts are scaled by 10, e.g. 12 becomes 120.
            if ((int) map2.get("RfidDefaultState") == 0) {

                if (map2.containsKey("RfidAllPaperMetres")) {
                    int in1 = (int) map2.get("RfidAllPaperMetres");
                    map2.put("RfidAllPaperMetres", in1 * 10);
                }

                if (map2.containsKey("RfidUsedPaperMetres")) {
                    int in2 = (int) map2.get("RfidUsedPaperMetres");
                    map2.put("RfidUsedPaperMetres", in2 * 10);
                }
            }
        }
        rfidParameterList.add(map2);
        return rfidParameterList;
    }

}
