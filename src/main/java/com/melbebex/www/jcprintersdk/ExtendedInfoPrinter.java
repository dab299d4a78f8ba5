/*
 * Reads printer details over a stream pair by sending a fixed header, locating that header in the
 * reply and parsing the bytes after it. String results use "-1" when the header is absent, and the
 * Bluetooth address also uses "-3" for an unsupported reply and "-2" for a rejected one. Printing
 * history is wrapped in a map with a status code. The serial number parser is chosen from the
 * software version held on JCPrinter.printerInfo, which must be filled before getPrinterSn is
 * called.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ExtendedInfoPrinter extends PrinterInfoReader {

    public ExtendedInfoPrinter(int printerVersion) {
        super(printerVersion);
    }

    /**
     * The unsupported reply is checked before the rejected one, so a reply containing both gives
     * "-3"; only after both checks is the header searched for.
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream,InputStream inputStream,Callback callback){
        byte[] command = PrinterConstants.BLUETOOTH_ADDRESS_HEAD;
        byte[] originData = DataSend.getPrinterBluetoothAddress(outputStream,inputStream,command,13,callback,false);
        if(DataCheck.isContainData(originData,PrinterConstants.UNSUPPORTED_REPLY)){
            return "-3";
        }else if(DataCheck.isContainData(originData,PrinterConstants.REJECTED_REPLY)){
            return "-2";
        }

        byte[] validateData = DataCheck.parseContainHeadData(originData,command);
        if(validateData == null){
            return "-1";
        }

        return DataCheck.checkPrinterMacAddress(validateData);
    }

    /**
     * Unlike the address, no unsupported or rejected check is made, so any reply without the
     * header gives "-1".
     */
    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream,InputStream inputStream,Callback callback){
        byte[] command = PrinterConstants.HARDWARE_VERSION_HEAD;
        byte[] hardwareVersionReply = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream,command,9,callback,true);
        byte[] validateData = DataCheck.parseContainHeadData(hardwareVersionReply,command);
        if(validateData == null){
            return "-1";
        }

        return DataCheck.checkPrinterHardWareVersion(validateData,false);
    }

    /**
     * Returns the send call's own code with no further parsing.
     */
    @Override
    public int getLabelType(OutputStream outputStream,InputStream inputStream,Callback callback) {
        return  DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterConstants.LABEL_TYPE_HEAD, 8, callback,false);
    }

    /**
     * Always false for this getter.
     */
    @Override
    public boolean isPrinterSupportrWriteRfid(){
        return false;
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream,InputStream inputStream,Callback callback){
        byte[] command = PrinterConstants.SOFTWARE_VERSION_HEAD;
        byte[] printSoftVerData = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream,command,9,callback,true);
        byte[] validateData = DataCheck.parseContainHeadData(printSoftVerData,command);
        if(validateData == null){
            return "-1";
        }

        return DataCheck.checkPrinterSoftWareVersion(validateData,false);
    }

    /**
     * Returns true unconditionally.
     */
    @Override
    public boolean isSupportGetPrinterHistory(){
        return true;
    }

    /**
     * An empty reply skips parsing and leaves the list empty, so the status code is -1; any parsed
     * entry sets it to 0. The map always holds both keys, with the list under rfidHistoryMetres.
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream,InputStream inputStream,Callback callback){
        ArrayList<PrintingHistoryData> printingHistoryData = new ArrayList<>();
        HashMap<String,Object> listHashMap=new HashMap<>(2);
        byte[] originByte = DataSend.printerPrintingHistorySend(outputStream,inputStream,callback,true);
        if(originByte.length>0) {
            printingHistoryData = DataCheck.printingHistoryData(originByte,callback,false);
        }
        if(printingHistoryData.size()>0){
            listHashMap.put("rfidHistoryMetresStatusCode",0);
        }else{
            listHashMap.put("rfidHistoryMetresStatusCode",-1);
        }
        listHashMap.put("rfidHistoryMetres",printingHistoryData);
        return listHashMap;
    }

    /**
     * Returns true unconditionally.
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid(){
        return true;
    }

    @Override
    public String getPrinterSn(OutputStream outputStream,InputStream inputStream,Callback callback){
        byte[] command = PrinterConstants.SN_HEAD;
        byte[] snReply = DataSend.printerSnGetterInstructionSend(outputStream,inputStream,command,callback,true);
        byte[] validateData = DataCheck.parseContainHeadData(snReply,command);
        if(validateData == null){
            return "-1";
        }
        //小于1.0
        if(JCPrinter.printerInfo.getPrinterSoftwareVersionNumber()<1.0){
            return DataCheck.checkPrinterSn(validateData,true);

        //大于等于1.0
        }else{
            return DataCheck.checkPrinterSn(validateData,false);
        }
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        // The raw reply is handed to checkPrinterRfidParameter without a header check, and version
        // is not used.
        return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true));
    }

}
