/*
 * Answers device-information queries by sending fixed command bytes through DataSend and decoding
 * the replies with DataCheck. The string getters for serial, Bluetooth address and versions share
 * one path. A reply carrying the not-supported marker gives -3, then a busy marker gives -2.
 * Otherwise the echoed command header is stripped, a null result gives -1, and the rest is
 * decoded. Many other queries return -3 or fixed values without touching the streams, and the
 * version gates read the shared JCPrinter.printerInfo.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DefaultPrinterInfoGetter implements PrinterInfoGetter {

    @Override
    public String getPrinterSn(OutputStream os, InputStream is, Callback callback) {
        //获取本机的唯一识别码
        byte[] bytes = PrinterConstants.SN_CMD;

        // The reply is tested for the not-supported marker before the busy marker, so a reply
        // holding both reports -3.
        byte[] result = DataSend.printerSnGetterInstructionSend(os, is, bytes, callback, false);

        //判断是否不支持
        if (DataCheck.isContainData(result, PrinterConstants.NOT_SUPPORTED_RESPONSE)) {
            return "-3";
        }

        //判断是否包含忙碌状态
        if (DataCheck.isContainData(result, PrinterConstants.BUSY_RESPONSE)) {
            return "-2";
        }

        //处理唯一识别码
        result = DataCheck.parseContainHeadData(result, bytes);

        if (result == null){
            return "-1";
        }

        // A software version number below 2, such as 1.5, decodes with true; 2.0 and up decodes
        // with false.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2) {
            return DataCheck.checkPrinterSn(result, true);
        } else {
            return DataCheck.checkPrinterSn(result, false);
        }
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream os, InputStream is, Callback callback) {
        //获取蓝牙Mac地址
        byte[] instructions = PrinterConstants.BLUETOOTH_ADDRESS_CMD;

        byte[] result = DataSend.getPrinterBluetoothAddress(os, is, instructions, 13, callback, false);

        //判断是否不支持
        if (DataCheck.isContainData(result, PrinterConstants.NOT_SUPPORTED_RESPONSE)) {
            return "-3";
        }

        //判断是否包含忙碌状态
        if (DataCheck.isContainData(result, PrinterConstants.BUSY_RESPONSE)) {
            return "-2";
        }

        //处理蓝牙Mac地址
        result = DataCheck.parseContainHeadData(result, instructions);
        if (result == null){
            return "-1";
        }

        return DataCheck.checkPrinterMacAddress(result);
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream os, InputStream is, Callback callback) {
        //获取设备软件版本号
        byte[] bytes = PrinterConstants.SOFTWARE_VERSION_CMD;

        byte[] result = DataSend.printerSoftWareVersionGetterInstructionSend(os, is, bytes, 9, callback, false);

        //判断是否不支持
        if (DataCheck.isContainData(result, PrinterConstants.NOT_SUPPORTED_RESPONSE)) {
            return "-3";
        }

        //判断是否包含忙碌状态
        if (DataCheck.isContainData(result, PrinterConstants.BUSY_RESPONSE)) {
            return "-2";
        }

        result = DataCheck.parseContainHeadData(result, bytes);
        if (result == null){
            return "-1";
        }

        return DataCheck.checkPrinterSoftWareVersion(result, false);
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream os, InputStream is, Callback callback) {
        //获取设备硬件版本号
        byte[] bytes = PrinterConstants.HARDWARE_VERSION_CMD;

        byte[] result = DataSend.printerHardWareVersionGetterInstructionSend(os, is, bytes, 9, callback, false);

        //判断是否不支持
        if (DataCheck.isContainData(result, PrinterConstants.NOT_SUPPORTED_RESPONSE)) {
            return "-3";
        }

        //判断是否包含忙碌状态
        if (DataCheck.isContainData(result, PrinterConstants.BUSY_RESPONSE)) {
            return "-2";
        }

        //处理硬件版本号
        result = DataCheck.parseContainHeadData(result, bytes);
        if (result == null){
            return "-1";
        }

        return DataCheck.checkPrinterHardWareVersion(result, false);
    }

    @Override
    public int getPrintMode(OutputStream os, InputStream is, Callback callback) {
        // Answered locally as 1; nothing is sent to the printer.
        return 1; // 只支持一种
    }

    @Override
    public int getPrinterElectricity(OutputStream os, InputStream is, Callback callback) {
        // The PrinterSwitch is turned off before the query, and this method does not turn it back
        // on; checkPrinterInfo decodes the reply with 9 as its first argument.
        PrinterSwitch.getInstance().setEnabled(false);
        //获取电量
        return DataCheck.checkPrinterInfo(9, DataSend.printerElectricityGetterInstructionSend(os, is, PrinterConstants.ELECTRICITY_CMD, 8, callback, false));
    }

    /**
     * Density is whatever DataSend returns; no busy or not-supported screening happens here,
     * unlike in the string getters.
     */
    @Override
    public int getPrinterDensity(OutputStream os, InputStream is, Callback callback) {
        //获取浓度
        return DataSend.printerDensityGetterInstructionSend(os, is, PrinterConstants.DENSITY_CMD, 8, callback, false);
    }

    /**
     * Speed, language, Wi-Fi configuration and network state are all reported as -3 without any
     * I/O.
     */
    @Override
    public int getPrinterSpeed(OutputStream os, InputStream is, Callback callback) {
        return  -3;
    }


    @Override
    public int getPrinterLanguage(OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public String getWifiConfig(OutputStream os, InputStream is, Callback callback) {
        return "-3";
    }

    @Override
    public int getPrinterNetworkState(OutputStream os, InputStream is, Callback callback) {
        return -3;
    }


    @Override
    public int getAreaCode(OutputStream os, InputStream is, Callback callback) {
        //分区码
        byte[] bytes = PrinterConstants.AREA_CODE_CMD;

        // Area code skips the not-supported and busy checks and hands the header-stripped result,
        // even when null, straight to checkAreaCode.
        byte[] result = DataSend.printerAreaGetterInstructionSend(os, is, bytes, 9, callback, false);
        result = DataCheck.parseContainHeadData(result, bytes);

        return DataCheck.checkAreaCode(result);
    }

    /**
     * RFID writing and material setting are reported as unsupported with a constant false.
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }


    @Override
    public boolean isSupportGetPrinterHistory() {
        // The version is compared as a number, so 1.2 qualifies and 1.18 does not;
        // isSupportGetPrinterSuccessRfid uses the same 1.19 threshold.
        return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 1.19;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream os, InputStream is, Callback callback) {
        // The result map always carries both keys, and the list stays empty unless a non-empty
        // reply is parsed.
        ArrayList<PrintingHistoryData> printingHistoryDataList = new ArrayList<>();
        HashMap<String, Object> printHistoryResult = new HashMap<>(2);

        // Firmware below 1.19 gets -3 without anything being sent.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 1.19) {
            printHistoryResult.put("rfidHistoryMetresStatusCode", -3);
            printHistoryResult.put("rfidHistoryMetres", printingHistoryDataList);
            return printHistoryResult;
        }

        byte[] reply = DataSend.printerPrintingHistorySend(os, is, callback, false);

        // Here busy is tested before not-supported, the reverse of the string getters, so a reply
        // holding both reports -2.
        if (DataCheck.isContainData(reply, PrinterConstants.BUSY_RESPONSE)) {
            printHistoryResult.put("rfidHistoryMetresStatusCode", -2);
            printHistoryResult.put("rfidHistoryMetres", printingHistoryDataList);
            return printHistoryResult;
        }

        if (DataCheck.isContainData(reply, PrinterConstants.NOT_SUPPORTED_RESPONSE)) {
            printHistoryResult.put("rfidHistoryMetresStatusCode", -3);
            printHistoryResult.put("rfidHistoryMetres", printingHistoryDataList);
            return printHistoryResult;
        }

        // A non-empty reply is parsed and marked 0; an empty one is marked -1 and keeps an empty
        // list.
        if (reply.length > 0) {
            printingHistoryDataList = DataCheck.printingHistoryData(reply, callback, false);
            printHistoryResult.put("rfidHistoryMetresStatusCode", 0);
        } else {
            printHistoryResult.put("rfidHistoryMetresStatusCode", -1);
        }
        printHistoryResult.put("rfidHistoryMetres", printingHistoryDataList);
        return printHistoryResult;
    }

    @Override
    public LogBean getPrinterLog(OutputStream os, InputStream is) {
        // Returns a fresh LogBean without reading from the printer.
        return new LogBean();
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream os, InputStream is, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        // No query is sent; the returned PrinterInfo only marks the feature as -3.
        printerInfo.setIsSupportGetPrinterInfo(-3);
        return printerInfo;
    }

    /**
     * Label type comes straight from DataSend, with no reply screening here.
     */
    @Override
    public int getLabelType(OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(os, is, PrinterConstants.LABEL_TYPE_CMD, 8, callback, false);
    }

    /**
     * Volume level and test page also answer -3 locally.
     */
    @Override
    public int getVolumeLevel(OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int getDeviceVoice(OutputStream os, InputStream is) {
        // Voice readings strip the echoed header and give -1 when that fails, with no busy or
        // not-supported checks; getBluetoothVoice follows the same path.
        byte[] result = DataCheck.parseContainHeadData(DataSend.getDeviceVoiceSend(os, is), PrinterConstants.DEVICE_VOICE_CMD);
        if (result == null){
            return -1;
        }else {
            return DataCheck.checkVoice(result);
        }
    }

    @Override
    public int getBluetoothVoice(OutputStream os, InputStream is) {
        byte[] result = DataCheck.parseContainHeadData(DataSend.getBluetoothVoiceSend(os, is), PrinterConstants.BLUETOOTH_VOICE_CMD);
        if (result == null){
            return -1;
        }else {
            return DataCheck.checkVoice(result);
        }
    }

    @Override
    public int getTestPage(OutputStream os, InputStream is) {
        return -3;
    }

    @Override
    public int getAutoShutDownTime(OutputStream os, InputStream is, Callback callback) {
        // A separate busy query runs first: -2 means busy and -1 means failure. Only other values
        // lead to the second round trip that reads the shutdown time, which checkPrinterInfo
        // decodes with 6.
        int busyState = DataSend.queryPrinterIsBusyInstructionSend(os, is, callback, false);
        if (busyState == -2){
            return -2;
        }else if (busyState == -1){
            return -1;
        }else {
            byte[] bytes = PrinterConstants.AUTO_SHUTDOWN_CMD;

            return DataCheck.checkPrinterInfo(6, DataSend.printerAutoShutDownTimeGetterInstructionSend(os, is, bytes, 8, callback, false));
        }
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 1.19;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream os, InputStream is, Callback callback, String version) {
        // The list always holds exactly one map, the result of getPrinterRfidParameter.
        List<HashMap<String, Object>> printRfidParameters = new ArrayList<>();
        printRfidParameters.add(getPrinterRfidParameter(os, is, callback, version));
        return printRfidParameters;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream os, InputStream is, Callback callback, String version) {
        return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(os, is, callback, false));
    }


    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream os, InputStream is, Callback callback) {
        // The PrinterSwitch stays disabled only while the RFID count is read, and it is re-enabled
        // before the reply is decoded.
        PrinterSwitch.getInstance().setEnabled(false);
        //获取RFID成功次数
        byte[] result = DataSend.getPrinterRfidSuccessTimes(os, is, callback, false);

        // 恢复
        PrinterSwitch.getInstance().setEnabled(true);
        return DataCheck.getPrinterRfidSuccessTimes(result);
    }
}
