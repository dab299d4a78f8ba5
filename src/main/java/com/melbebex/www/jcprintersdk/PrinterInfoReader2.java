/*
 * Reads printer info by overriding three queries of the default getter. The printer language is
 * requested with 8 and checked with code 5. The print mode is a fixed 2. The RFID parameters come
 * back as a two-entry list: the first entry from the inherited single-parameter query, the second
 * from the RFID2 instruction. When that second entry's RfidDefaultState is 0, its metre counts are
 * multiplied by 10.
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

public class PrinterInfoReader2 extends DefaultPrinterInfoGetter {

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        //获取打印机语言
        return DataCheck.checkPrinterInfo(5,
                DataSend.printerLanguageGetterInstructionSend(outputStream, inputStream, PrinterConstants.LANGUAGE_INSTRUCTION, 8, callback, false));
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Returns 2 without contacting the printer.
        return 2;

    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        List<HashMap<String, Object>> rfidParameterList = new ArrayList<>();
        // The inherited query runs first, so its instruction reaches the printer before the RFID2
        // instruction.
        rfidParameterList.add(getPrinterRfidParameter(outputStream, inputStream, callback, version));

        HashMap<String, Object> secondParameters = DataCheck.checkPrinterRfidParameter2(
                DataSend.printerRFID2InfoGetterInstructionSend(outputStream, inputStream, callback, false));
        if (secondParameters.containsKey("RfidDefaultState")) {
            // The cast unboxes the stored value, so it must be an Integer. containsKey only guards
            // against a missing key, not a null or a value of another type.
            if ((int) secondParameters.get("RfidDefaultState") == 0) {

                if (secondParameters.containsKey("RfidAllPaperMetres")) {
                    int allPaperMetres = (int) secondParameters.get("RfidAllPaperMetres");
                    // For example, a stored 25 becomes 250. Any other RfidDefaultState leaves the
                    // counts unchanged.
                    secondParameters.put("RfidAllPaperMetres", allPaperMetres * 10);
                }

                if (secondParameters.containsKey("RfidUsedPaperMetres")) {
                    int usedPaperMetres = (int) secondParameters.get("RfidUsedPaperMetres");
                    secondParameters.put("RfidUsedPaperMetres", usedPaperMetres * 10);
                }
            }
        }
        // The list always has exactly two entries, in query order.
        rfidParameterList.add(secondParameters);
        return rfidParameterList;
    }

}
