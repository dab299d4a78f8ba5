/*
 * Answers printer information queries. Some queries send a command over the given streams through
 * DataSend and read the reply with DataCheck, and the rest return fixed values without using the
 * streams. Replies follow a sentinel scheme: -3 or "-3" when a version read from the static
 * JCPrinter.printerInfo is below a threshold or the reply contains RESPONSE_NOT_SUPPORTED, -2 for
 * RESPONSE_FAILED, and -1 when parseContainHeadData finds no matching header. The version gates
 * read JCPrinter.printerInfo directly, so it must be filled in before these methods are called.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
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

/**
 * 打印机信息获取类（实现类）
 * 是否支持获取某项信息可以在此类进行控制
 */
public class PrinterInfoGetterImpl2 implements PrinterInfoGetter {


    /**
     * The three capability checks all return false, which matches the placeholder results of the
     * RFID, material and history methods below.
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return false;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback mPrinterCallBack) {
        HashMap<String, Object> hashMap = new HashMap<>(3);
        hashMap.put("RfidDefaultState", -3);
        hashMap.put("RfidReadTotalNumber", -3);
        hashMap.put("RfidReadSuccessNumber", -3);
        return hashMap;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return false;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        List<Object> printMetreHistoryList = new ArrayList<>();
        HashMap<String, Object> hashMap = new HashMap<>(2);
        hashMap.put("rfidHistoryMetresStatusCode", -3);
        hashMap.put("rfidHistoryMetres", printMetreHistoryList);
        return hashMap;
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        //判断是否支持获取打印机MAC地址  硬件版本号低于4.01的打印机不支持
        if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 4.01) {
            return "-3";
        }
        // The checks run in a fixed order on the reply, whose expected length is 13: not supported
        // gives "-3", failure gives "-2", a missing header gives "-1", and otherwise
        // checkPrinterMacAddress formats the remaining data.
        byte[] responseData = DataSend.getPrinterBluetoothAddress(mOutputStream, mInputStream, PrinterConstants.GET_BLUETOOTH_ADDRESS_COMMAND, 13, mPrinterCallBack, false);
        if (DataCheck.isContainData(responseData, PrinterConstants.RESPONSE_NOT_SUPPORTED)) {
            return "-3";
        }
        if (DataCheck.isContainData(responseData, PrinterConstants.RESPONSE_FAILED)) {
            return "-2";
        }
        byte[] data = DataCheck.parseContainHeadData(responseData, PrinterConstants.GET_BLUETOOTH_ADDRESS_COMMAND);
        if (data == null) {
            return "-1";
        }
        return DataCheck.checkPrinterMacAddress(data);
    }

    @Override
    public int getLabelType(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        // DataSend returns the int result itself, so no DataCheck step follows.
        return DataSend.printerLabelGetterInstructionSend(mOutputStream, mInputStream, PrinterConstants.GET_LABEL_TYPE_COMMAND, 8, mPrinterCallBack, false);
    }

    @Override
    public int getPrintMode(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        // Always returns 1 and never queries the printer.
        return 1;
    }

    @Override
    public int getPrinterDensity(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        // Like getLabelType, the int comes straight from DataSend with expected length 8.
        return DataSend.printerDensityGetterInstructionSend(mOutputStream, mInputStream, PrinterConstants.GET_DENSITY_COMMAND, 8, mPrinterCallBack, false);
    }

    @Override
    public int getVolumeLevel(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        return -3;
    }

    @Override
    public LogBean getPrinterLog(OutputStream mOutputStream, InputStream mInputStream) {
        return new LogBean();
    }

    @Override
    public int getTestPage(OutputStream mOutputStream, InputStream mInputStream) {
        return -3;
    }

    @Override
    public int getPrinterSpeed(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        return -3;
    }

    @Override
    public int getDeviceVoice(OutputStream mOutputStream, InputStream mInputStream) {
        // No callback is passed and there is no not-supported check; only a missing header yields
        // -1 before checkVoice reads the data.
        byte[] responseData = DataSend.getDeviceVoiceSend(mOutputStream, mInputStream);
        responseData = DataCheck.parseContainHeadData(responseData, PrinterConstants.GET_DEVICE_VOICE_COMMAND);
        if (responseData == null) {
            return -1;
        }
        return DataCheck.checkVoice(responseData);
    }

    @Override
    public int getBluetoothVoice(OutputStream mOutputStream, InputStream mInputStream) {
        // Same steps as getDeviceVoice, but the header must match the Bluetooth voice command.
        byte[] responseData = DataSend.getBluetoothVoiceSend(mOutputStream, mInputStream);
        responseData = DataCheck.parseContainHeadData(responseData, PrinterConstants.GET_BLUETOOTH_VOICE_COMMAND);
        if (responseData == null) {
            return -1;
        }
        return DataCheck.checkVoice(responseData);
    }

    @Override
    public String getWifiConfig(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        return "-3";
    }

    @Override
    public int getPrinterNetworkState(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        return -3;
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        //通过软件版本号判断打印机是否支持批量获取打印机信息（软件版本号不低于4.01时支持批量获取）
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 4.01) {
            // The unsupported case still returns a PrinterInfo object, so callers must check
            // isSupportGetPrinterInfo for -3 or -2 instead of checking for null.
            PrinterInfo printerInfo = new PrinterInfo();
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        }
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] responseData = DataSend.getPrinterInformation(mOutputStream, mInputStream, mPrinterCallBack, false);
        if (DataCheck.isContainData(responseData, PrinterConstants.RESPONSE_NOT_SUPPORTED)) {
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        }
        if (DataCheck.isContainData(responseData, PrinterConstants.RESPONSE_FAILED)) {
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        }
        // The raw reply goes to checkPrinterInformation without a separate header step.
        return DataCheck.checkPrinterInformation(responseData, false);
    }

    @Override
    public int getAreaCode(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        // This is the only query here whose last DataSend argument is true; the expected length is
        // 9.
        byte[] responseData = DataSend.printerAreaGetterInstructionSend(mOutputStream, mInputStream, PrinterConstants.GET_AREA_CODE_COMMAND, 9, mPrinterCallBack, true);
        responseData = DataCheck.parseContainHeadData(responseData, PrinterConstants.GET_AREA_CODE_COMMAND);
        return DataCheck.checkAreaCode(responseData);
    }

    @Override
    public String getPrinterSn(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        //判断通过软件版本号判断是否支持获取打印机序列号（软件版本号小于2时不支持获取序列号）
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {//不支持获取打印机序列号
            return "-3";
        }
        byte[] responseData = DataSend.printerSnGetterInstructionSend(mOutputStream, mInputStream, PrinterConstants.GET_SN_COMMAND, mPrinterCallBack, false);
        if (DataCheck.isContainData(responseData, PrinterConstants.RESPONSE_NOT_SUPPORTED)) {
            return "-3";
        }
        responseData = DataCheck.parseContainHeadData(responseData, PrinterConstants.GET_SN_COMMAND);
        if (responseData == null) {
            return "-1";
        }
        // The boolean passed to checkPrinterSn depends on the software version: 4.5 passes true
        // and 5.0 or above passes false.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 5.0) {
            return DataCheck.checkPrinterSn(responseData, true);
        }
        return DataCheck.checkPrinterSn(responseData, false);
    }

    @Override
    public int getPrinterElectricity(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        // Same steps as the shutdown-time and language queries, apart from the command and the
        // leading checkPrinterInfo argument (9 here, 6 and 5 there).
        byte[] responseData = DataSend.printerElectricityGetterInstructionSend(mOutputStream, mInputStream, PrinterConstants.GET_ELECTRICITY_COMMAND, 8, mPrinterCallBack, false);
        return DataCheck.checkPrinterInfo(9, responseData);
    }

    @Override
    public int getAutoShutDownTime(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        byte[] responseData = DataSend.printerAutoShutDownTimeGetterInstructionSend(mOutputStream, mInputStream, PrinterConstants.GET_AUTO_SHUTDOWN_TIME_COMMAND, 8, mPrinterCallBack, false);
        return DataCheck.checkPrinterInfo(6, responseData);
    }

    @Override
    public int getPrinterLanguage(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        byte[] responseData = DataSend.printerLanguageGetterInstructionSend(mOutputStream, mInputStream, PrinterConstants.GET_LANGUAGE_COMMAND, 8, mPrinterCallBack, false);
        return DataCheck.checkPrinterInfo(5, responseData);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack, String version) {
        // A fixed placeholder: the three string keys are empty and the four numeric keys are -3,
        // whatever the version.
        HashMap<String, Object> hashMap = new HashMap<>(7);
        hashMap.put("RfidUuid","");
        hashMap.put("RfidBarCode","");
        hashMap.put("RfidBatchSerialNumber","");
        hashMap.put("RfidAllPaperMetres",-3);
        hashMap.put("RfidUsedPaperMetres",-3);
        hashMap.put("RfidConsumablesType",-3);
        hashMap.put("RfidDefaultState",-3);
        return hashMap;
    }

    /**
     * Always exactly one map, whatever version holds.
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack, String version) {
        // Wraps the single placeholder map from getPrinterRfidParameter.
        List<HashMap<String, Object>> hashMapList = new ArrayList<>();
        hashMapList.add(getPrinterRfidParameter(mOutputStream, mInputStream, mPrinterCallBack, version));
        return hashMapList;
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        // Unlike the software version query, there is no not-supported check here; only a missing
        // header gives "-1".
        byte[] responseData = DataSend.printerHardWareVersionGetterInstructionSend(mOutputStream, mInputStream, PrinterConstants.GET_HARDWARE_VERSION_COMMAND, 9, mPrinterCallBack, false);
        responseData = DataCheck.parseContainHeadData(responseData, PrinterConstants.GET_HARDWARE_VERSION_COMMAND);
        if (responseData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(responseData, false);
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream mOutputStream, InputStream mInputStream, Callback mPrinterCallBack) {
        byte[] responseData = DataSend.printerSoftWareVersionGetterInstructionSend(mOutputStream, mInputStream, PrinterConstants.GET_SOFTWARE_VERSION_COMMAND, 9, mPrinterCallBack, false);
        // A not-supported reply is checked before header parsing, so it returns "-3" rather than
        // "-1".
        if (DataCheck.isContainData(responseData, PrinterConstants.RESPONSE_NOT_SUPPORTED)) {
            return "-3";
        }
        responseData = DataCheck.parseContainHeadData(responseData, PrinterConstants.GET_SOFTWARE_VERSION_COMMAND);
        if (responseData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(responseData, false);
    }


}
