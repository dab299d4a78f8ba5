/*
 * Answers device queries for the connected printer. Most methods send one request through
 * DataSend, reduce the reply to its payload with DataCheck.parseContainHeadData, and pass that to
 * a DataCheck parser. Failures come back as sentinels: "-1" or -1 for a missing payload, and "-3"
 * or -3 for unsupported features. Several features return fixed values with no I/O at all. Version
 * gates read the shared JCPrinter.printerInfo, so they reflect whatever numbers it holds when
 * called, while versionTier, fixed at construction, picks the legacy parse format for the version
 * strings.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PrinterInfoReader implements PrinterInfoGetter {

    /**
     * Below 2 makes getPrinterHardWareVersion and getPrinterSoftWareVersion parse in legacy
     * format: tier 1 gives legacy true, tier 2 or more false.
     */
    public int versionTier;

    public PrinterInfoReader(int versionTier) {
        this.versionTier = versionTier;
    }

    /**
     * 获取打印机设备sn
     *
     * @param outputStream 连接设备输出流
     * @param inputStream  连接设备输入流
     * @param callback     回调接口
     * @return 打印机设备sn
     */
    @Override
    public String getPrinterSn(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        // A software version below 2 returns "-3" with nothing sent. Otherwise a null payload
        // gives "-1", and the parse flag is true for versions below 8: 7.5 parses with true, 8.0
        // with false.
        String sn = "";
        PrinterInfo printerInfo = JCPrinter.printerInfo;
        if (printerInfo.getPrinterSoftwareVersionNumber() < 2) {
            sn = "-3";
        } else {
            byte[] buffer = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, PrinterConstants.SN_GET, callback, true);
            byte[] containData = DataCheck.parseContainHeadData(buffer, PrinterConstants.SN_GET);
            if (containData == null) {
                sn = "-1";
            } else {
                double version = printerInfo.getPrinterSoftwareVersionNumber();
                if (version < 8) {
                    sn = DataCheck.checkPrinterSn(containData, true);
                } else {
                    sn = DataCheck.checkPrinterSn(containData, false);
                }
            }
        }

        return sn;
    }

    /**
     * 连接硬件版本
     *
     * @param outputStream 连接设备输出流
     * @param inputStream  连接设备输入流
     * @return 硬件版本号，解析失败返回"-1"
     */
    @Override
    public String getPrinterHardWareVersion(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        String hardwareVersion = "";
        // A null payload yields "-1" without parsing; otherwise the legacy flag follows
        // versionTier, with tier below 2 meaning legacy.
        byte[] buffer = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, PrinterConstants.HARDWARE_VERSION_GET, 9, callback, true);
        byte[] containHeadData = DataCheck.parseContainHeadData(buffer, PrinterConstants.HARDWARE_VERSION_GET);
        if (containHeadData == null) {
            hardwareVersion = "-1";
        } else {
            boolean legacy = false;
            if (versionTier < 2) {
                legacy = true;
            }
            hardwareVersion = DataCheck.checkPrinterHardWareVersion(containHeadData, legacy);
        }
        return hardwareVersion;
    }

    /**
     * 获取连接设备打印密度
     *
     * @param outputStream 连接设备输出流
     * @param inputStream  连接设备输入流
     * @return 设备打印密度
     */
    @Override
    public int getPrinterDensity(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        // Sending and parsing both happen inside DataSend, and its int comes back unchanged,
        // including any error value it produces.
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrinterConstants.DENSITY_GET, 8, callback, false);
    }

    /**
     * 获取连接设备打印语言
     *
     * @param outputStream 连接设备输出流
     * @param inputStream  连接设备输入流
     * @return 不支持，返回-3
     */
    @Override
    public int getPrinterLanguage(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        return -3;
    }

    /**
     * 获取连接设备打印速度
     *
     * @param outputStream 连接设备输出流
     * @param inputStream  连接设备输入流
     * @return 设备打印速度
     */
    @Override
    public int getPrinterSpeed(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        // Same single-call pattern as getPrinterDensity, with the speed request.
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrinterConstants.SPEED_GET, 8, callback, false);
    }

    @Override
    public String getPrinterBluetoothAddress(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        // Sends up to two requests. The software version comes first, parsed with the legacy flag
        // set whatever versionTier is, and the address is asked for only if that version is 9 or
        // above. Results are "-3" for a version below 9, a not-supported reply or any exception
        // (including a version string Float.parseFloat can't read), "-2" for a failure reply, and
        // "-1" for a missing address payload.
        String bluetoothAddress = "";
        try {
            byte[] buffer = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, PrinterConstants.SOFTWARE_VERSION_GET, 9, callback, true);
            byte[] containHeadData = DataCheck.parseContainHeadData(buffer, PrinterConstants.SOFTWARE_VERSION_GET);
            if (containHeadData == null) {
                bluetoothAddress = "-1";
            } else {
                String version = DataCheck.checkPrinterSoftWareVersion(containHeadData, true);
                if (Float.parseFloat(version) < 9) {
                    bluetoothAddress = "-3";
                } else {
                    buffer = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, PrinterConstants.BLUETOOTH_ADDRESS_GET, 13, callback, false);
                    // Not-supported is checked before failure, so a reply holding both gives "-3".
                    if (DataCheck.isContainData(buffer, PrinterConstants.NOT_SUPPORTED_RESPONSE)) {
                        bluetoothAddress = "-3";
                    } else {
                        if (DataCheck.isContainData(buffer, PrinterConstants.FAILURE_RESPONSE)) {
                            bluetoothAddress = "-2";
                        } else {
                            containHeadData = DataCheck.parseContainHeadData(buffer, PrinterConstants.BLUETOOTH_ADDRESS_GET);
                            if (containHeadData == null) {
                                bluetoothAddress = "-1";
                            } else {
                                bluetoothAddress = DataCheck.checkPrinterMacAddress(containHeadData);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            bluetoothAddress = "-3";
        }
        return bluetoothAddress;
    }

    /**
     * 获取区域码
     *
     * @param outputStream 连接设备输出流
     * @param inputStream  连接设备输入流
     * @return 区域码
     */
    @Override
    public int getAreaCode(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        // The payload is passed on even when null, so checkAreaCode alone decides the result for a
        // missing payload.
        byte[] bytes = DataSend.printerAreaGetterInstructionSend(outputStream, inputStream, PrinterConstants.AREA_CODE_GET, 9, callback, true);
        bytes = DataCheck.parseContainHeadData(bytes, PrinterConstants.AREA_CODE_GET);
        return DataCheck.checkAreaCode(bytes);
    }

    /**
     * 打印机自动关机时间
     *
     * @param outputStream 连接设备输出流
     * @param inputStream  连接设备输入流
     * @return 打印机自动关机时间
     */
    @Override
    public int getAutoShutDownTime(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        // Unlike most getters here, the raw reply goes straight to checkPrinterInfo with 6,
        // without parseContainHeadData.
        byte[] bytes = DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream, PrinterConstants.AUTO_SHUTDOWN_TIME_GET, 8, callback, true);
        return DataCheck.checkPrinterInfo(6, bytes);
    }

    /**
     * 获取蓝牙提示音设置
     *
     * @param outputStream 连接设备输出流
     * @param inputStream  连接设备输入流
     * @return 蓝牙提示音设置，解析失败返回-1
     */
    @Override
    public int getBluetoothVoice(final OutputStream outputStream, final InputStream inputStream) {
        // Both voice getters send a fixed request with no callback and share checkVoice; only the
        // request and the expected head differ.
        byte[] containData = DataCheck.parseContainHeadData(DataSend.getBluetoothVoiceSend(outputStream, inputStream), PrinterConstants.BLUETOOTH_VOICE_GET);
        if (containData == null) {
            return -1;
        }
        return DataCheck.checkVoice(containData);
    }

    /**
     * 获取设备提示音设置
     *
     * @param outputStream 连接设备输出流
     * @param inputStream  连接设备输入流
     * @return 设备提示音设置，解析失败返回-1
     */
    @Override
    public int getDeviceVoice(final OutputStream outputStream, final InputStream inputStream) {
        byte[] containData = DataCheck.parseContainHeadData(DataSend.getDeviceVoiceSend(outputStream, inputStream), PrinterConstants.DEVICE_VOICE_GET);
        if (containData == null) {
            return -1;
        }
        return DataCheck.checkVoice(containData);
    }

    /**
     * 打印机电池电量
     *
     * @param outputStream 连接设备输出流
     * @param inputStream  连接设备输入流
     * @return 打印机电池电量，异常情况-1
     */
    @Override
    public int getPrinterElectricity(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        // Arrays.equals also compares length, so only a 20-byte all-zero reply returns -1 here;
        // any other reply, null included, goes to checkPrinterInfo with 9.
        byte[] bytes = DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, PrinterConstants.ELECTRICITY_GET, 8, callback, false);
        if (Arrays.equals(bytes, new byte[20])) {
            return -1;
        }
        return DataCheck.checkPrinterInfo(9, bytes);
    }

    /**
     * 获取设备软件版本
     *
     * @param outputStream 连接设备输出流
     * @param inputStream  连接设备输入流
     * @param callback     回调接口
     * @return 软件版本
     */
    @Override
    public String getPrinterSoftWareVersion(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        String version = null;
        // Same request and payload check as the first step of getPrinterBluetoothAddress, but here
        // the legacy flag follows versionTier.
        byte[] buffer = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, PrinterConstants.SOFTWARE_VERSION_GET, 9, callback, true);
        byte[] containData = DataCheck.parseContainHeadData(buffer, PrinterConstants.SOFTWARE_VERSION_GET);
        if (containData == null) {
            version = "-1";
        } else {
            boolean legacy = false;
            if (versionTier < 2) {
                legacy = true;
            }
            version = DataCheck.checkPrinterSoftWareVersion(containData, legacy);
        }
        return version;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    /**
     * 查询设备是否支持获取打印历史
     *
     * @return 软件版本不低于3.27时支持
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        // Compared as a number: 3.26 gives false, 3.27 and above true.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 3.27) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 查询当前打印机是否可以写RFID
     *
     * @return false 不支持
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    /**
     * 获取打印记录
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 打印记录
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        // The map always holds both keys. Below 3.27 nothing is sent, and the status is -3 with an
        // empty list. Otherwise the status is 0 if parsing produced entries and -1 if the reply
        // was empty or parsed to none.
        List<PrintingHistoryData> list = new ArrayList<>();
        HashMap<String, Object> resultMap = new HashMap<>(2);
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 3.27) { //版本不兼容
            resultMap.put("rfidHistoryMetresStatusCode", -3);
            resultMap.put("rfidHistoryMetres", list);
            return resultMap;
        }
        byte[] bytes = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);
        if (bytes.length > 0) {
            list = DataCheck.printingHistoryData(bytes, callback, false);
        }

        if (list.size() > 0) {
            resultMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            resultMap.put("rfidHistoryMetresStatusCode", -1);
        }
        resultMap.put("rfidHistoryMetres", list);
        return resultMap;
    }


    /**
     * 查询设备是否支持获取RFID成功率
     *
     * @return 软件版本在支持范围内时返回true
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        // Supported from 3.29 up to but not including 3.62, and from 3.64 on; 3.62 and 3.63 return
        // false.
        double printerSoftwareVersionNumber = JCPrinter.printerInfo.getPrinterSoftwareVersionNumber();
        if ((printerSoftwareVersionNumber >= 3.29 && printerSoftwareVersionNumber < 3.62) || (printerSoftwareVersionNumber >= 3.64)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取打印机RFID读写成功率
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 设备RFID读写成功率
     */
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        // When unsupported, nothing is sent and a three-key map reports state -3 with both counts
        // -1; otherwise DataCheck builds the map from the raw reply.
        if (isSupportGetPrinterSuccessRfid()) {
            byte[] bytes = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false);
            return DataCheck.getPrinterRfidSuccessTimes(bytes);
        } else {
            HashMap<String, Object> resultMap = new HashMap<>(3);
            resultMap.put("RfidDefaultState", -3);
            resultMap.put("RfidReadTotalNumber", -1);
            resultMap.put("RfidReadSuccessNumber", -1);
            return resultMap;
        }
    }

    /**
     * 获取打印机wifi配置
     *
     * @param outputStream 连接设备输出流
     * @param inputStream  连接设备输入流
     * @return 不支持，返回"-3"
     */
    @Override
    public String getWifiConfig(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        return "-3";
    }

    /**
     * 查询打印机是否联网
     *
     * @param outputStream 连接设备输出流
     * @param inputStream  连接设备输入流
     * @return 不支持，返回-3
     */
    @Override
    public int getPrinterNetworkState(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        return -3;
    }

    /**
     * 检查打印机打印模式
     *
     * @param outputStream 连接设备输出流
     * @param inputStream  连接设备输入流
     * @return 打印模式
     */
    @Override
    public int getPrintMode(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        // Always 1 with no request sent; the streams and callback go unused.
        return 1;
    }

    /**
     * 获取标签类型
     *
     * @param outputStream 连接设备输出流
     * @param inputStream  连接设备输入流
     * @return 标签类型
     */
    @Override
    public int getLabelType(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        // A hardware version below 2 re-enables PrinterSwitch and returns label type 1 without a
        // query; 2 or above asks the printer.
        PrinterInfo printerInfo = JCPrinter.printerInfo;
        if (printerInfo.getPrinterHardwareVersionNumber() < 2) {
            PrinterSwitch.getInstance().setEnabled(true);
            return 1;
        } else if (printerInfo.getPrinterHardwareVersionNumber() >= 2) {
            return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterConstants.LABEL_TYPE_GET, 8, callback, false);
        } else {
            PrinterSwitch.getInstance().setEnabled(true);
        }

        return -1;
    }

    /**
     * 获取连接设备打印机音量
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 不支持，返回-3
     */
    @Override
    public int getVolumeLevel(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        return -3;
    }

    /**
     * 获取打印机信息
     */
    @Override
    public PrinterInfo getPrinterInformation(final OutputStream outputStream, final InputStream inputStream, final Callback callback) {
        // Nothing is sent. The flag is set to -3 on the shared JCPrinter.printerInfo object
        // itself, and that same object is returned, so every other reader of it sees the change.
        PrinterInfo printerInfo = JCPrinter.printerInfo;
        printerInfo.setIsSupportGetPrinterInfo(-3);
        return printerInfo;
    }

    /**
     * 获取连接设备打印机机内测试页（打印机自检）
     *
     * @return 不支持，返回-3
     */
    @Override
    public int getTestPage(final OutputStream outputStream, final InputStream inputStream) {
        return -3;
    }

    /**
     * 获取连接设备打印机日志
     *
     * @return 空的日志对象
     */
    @Override
    public LogBean getPrinterLog(final OutputStream outputStream, final InputStream inputStream) {
        // A fresh LogBean each call; nothing is read from the printer.
        return new LogBean();
    }

    /**
     * 获取单个耗材Rfid参数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(final OutputStream outputStream, final InputStream inputStream, final Callback callback, final String version) {
        // The seven-key map is filled only when the version is below 3. A non-numeric version
        // makes Double.parseDouble throw, and nothing here catches it. Version 3 or above queries
        // the printer and lets DataCheck build the map.
        HashMap<String, Object> resultMap = new HashMap<String, Object>(7);
        if (Double.parseDouble(version) >= 3) {
            return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true));
        } else {
            // Placeholders: empty strings for the text fields and -3 for the numeric ones.
            resultMap.put("RfidUuid", "");
            resultMap.put("RfidBarCode", "");
            resultMap.put("RfidBatchSerialNumber", "");
            resultMap.put("RfidAllPaperMetres", -3);
            resultMap.put("RfidUsedPaperMetres", -3);
            resultMap.put("RfidConsumablesType", -3);
            resultMap.put("RfidDefaultState", -3);
            return resultMap;
        }
    }

    /**
     * 获取所有耗材Rfid参数
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(final OutputStream outputStream, final InputStream inputStream, final Callback callback, String version) {
        // Wraps the single reading in a list, so callers always get exactly one entry.
        List<HashMap<String, Object>> lists = new ArrayList<>();
        lists.add(getPrinterRfidParameter(outputStream, inputStream, callback, version));
        return lists;
    }


}
