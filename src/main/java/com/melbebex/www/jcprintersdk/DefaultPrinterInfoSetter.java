package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机信息设置器
 */
public class DefaultPrinterInfoSetter implements PrinterInfoSetter {

    /**
     * 设置打印机喷头浓度
     *
     * @param version      未使用
     * @param density      浓度
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param printCall    回调
     * @return 设置结果，-3表示浓度不支持
     */
    @Override
    public int setPrinterDensity(String version, int density, OutputStream outputStream,InputStream inputStream, Callback printCall) {
        // Only 1..5 is sent. Anything else, including 0 and negatives, returns -3 and nothing is
        // written.
        if (density <= 5 && density >= 1) {
            return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, printCall, false);
        } else {
            return -3;
        }
    }

    /**
     * 设置标签类型
     *
     * @param labelType     标签类型
     * @param version       未使用
     * @param outputStream  OutputStream
     * @param inputStream   InputStream
     * @param printCall     Callback
     * @return 设置结果
     */
    @Override
    public int setLabelType(int labelType, String version, OutputStream outputStream, InputStream inputStream, Callback printCall) {
        // There is no range check here, so the printer's reply decides whether labelType is
        // accepted.
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, printCall, false);
    }

    /**
     * 设置标签定位校准
     *
     * @param labelType    标签类型
     * @param outputStream OutputStream
     * @param inputStream  InputStream
     * @param printCall    Callback
     * @return 设置结果
     */
    @Override
    public int setPositioningCalibration(int labelType, OutputStream outputStream, InputStream inputStream, Callback printCall) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, outputStream, inputStream, printCall, false);
    }

    /**
     * 复位打印机
     *
     * @param outputStream OutputStream
     * @param inputStream  InputStream
     * @param printCall    Callback
     * @return 复位结果
     */
    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback printCall) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, printCall, false);
    }

    /**
     * 设置打印机自动关机时间
     *
     * @param printerAutoShutDownTime 打印机自动关机时间
     * @param outputStream OutputStream
     * @param inputStream  InputStream
     * @param printCall    Callback
     * @return 设置结果，-3表示参数不支持
     */
    @Override
    public int setPrinterAutoShutDownTime(int printerAutoShutDownTime, OutputStream outputStream, InputStream inputStream, Callback printCall) {
        //设置打印机自动关机时间
        if (printerAutoShutDownTime <= 4 && printerAutoShutDownTime >= 1) {
            return DataSend.printerAutoShutDownTimeSetterInstructionSend(printerAutoShutDownTime, outputStream, inputStream, printCall, false);
        } else {
            return -3;
        }
    }

    /**
     * 设置打印机语言
     *
     * @param printerLanguage 打印机语言
     * @param outputStream OutputStream
     * @param inputStream  InputStream
     * @param printCall    Callback
     * @return 固定返回-3，不支持
     */
    @Override
    public int setPrinterLanguage(int printerLanguage, OutputStream outputStream, InputStream inputStream, Callback printCall) {
        // Always reports unsupported. The streams and callback are not touched.
        return -3;
    }

    /**
     * 设置打印速度
     *
     * @param printerSpeed 打印速度
     * @param outputStream OutputStream
     * @param inputStream  InputStream
     * @param printCall    Callback
     * @return 固定返回-3，不支持
     */
    @Override
    public int setPrinterSpeed(int printerSpeed, OutputStream outputStream, InputStream inputStream, Callback printCall) {
        return -3;
    }

    /**
     * 设置打印机声音
     *
     * @param volumeLevel 声音选项
     * @param outputStream OutputStream
     * @param inputStream  InputStream
     * @param printCall    Callback
     * @return 固定返回0
     */
    @Override
    public int setVolumeLevel(int volumeLevel, OutputStream outputStream, InputStream inputStream, Callback printCall) {
        // Reports success without sending anything. Callers cannot tell this apart from a real
        // volume change.
        return 0;
    }

    /**
     * 设置防丢失闹钟
     *
     * @param antiLevel 防丢失等级
     * @param os        OutputStream
     * @param is        InputStream
     * @param printCall Callback
     * @return 设置结果
     */
    @Override
    public int setAntiLevel(int antiLevel, OutputStream os, InputStream is, Callback printCall) {
        // antiLevel is passed through without a range check.
        return DataSend.printerAntiSetterSend(antiLevel, os, is, printCall);
    }

    /**
     * 蓝牙分发网络
     *
     * @param ssid       名称
     * @param password   密码
     * @param os         OutputStream
     * @param is         InputStream
     * @param printCall  Callback
     * @return 固定返回-3，不支持
     */
    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream os, InputStream is, Callback printCall) {
        // ssid and password are ignored, and nothing is sent.
        return -3;
    }

    /**
     * 设置蓝牙音量
     *
     * @param bluetoothVoice 声音
     * @param os         OutputStream
     * @param is         InputStream
     * @return 设置结果
     */
    @Override
    public int setBluetoothVoice(int bluetoothVoice, OutputStream os, InputStream is) {
        // No range check here or in setDeviceVoice below. These two return whatever the send
        // method returns.
        return DataSend.setBluetoothVoiceSend(bluetoothVoice, os, is);
    }

    /**
     * 设置设备音量
     *
     * @param deviceVoice 声音
     * @param os         OutputStream
     * @param is         InputStream
     * @return 设置结果
     */
    @Override
    public int setDeviceVoice(int deviceVoice, OutputStream os, InputStream is) {
        return DataSend.setDeviceVoiceSend(deviceVoice, os, is);
    }

    /**
     * 设置标签纸材质
     *
     * @param material     纸张材质
     * @param outputStream OutputStream
     * @param inputStream  InputStream
     * @param printCall    Callback
     * @return 固定返回-3，不支持
     */
    @Override
    public int setLabelMaterial(int material, OutputStream outputStream, InputStream inputStream, Callback printCall) {
        // Always reports unsupported, for every material.
        return -3;
    }

    /**
     * 设置标签打印模式
     *
     * @param mode       打印机模式
     * @param os         OutputStream
     * @param is         InputStream
     * @param printCall  Callback
     * @return 模式为1时返回0，否则返回-3
     */
    @Override
    public int setPrintMode(int mode, OutputStream os, InputStream is, Callback printCall) {
        // Only mode 1 counts as success, and even then nothing is sent. Every other mode gets -3.
        if (mode == 1) {
            return 0;
        }
        return -3;
    }
}
