/*
 * Applies printer settings by checking each argument, then passing it to a DataSend instruction
 * and returning that call's result. A value out of range, or a setting not offered here, returns
 * -3 with nothing written to the stream. modelLevel is fixed at construction and affects only
 * setLabelType. setPositioningCalibration reads the firmware version from the shared
 * JCPrinter.printerInfo rather than from a parameter.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机的(等级)信息设置类
 */

public class LevelAwarePrinterSetter implements PrinterInfoSetter {

    /**
     * Levels below 2 limit which label types setLabelType accepts. Level 2 and above send any type
     * unchecked.
     */
    public int modelLevel;

    /**
     * The level is stored once and read only by setLabelType.
     */
    public LevelAwarePrinterSetter(int modelLevel) {
        this.modelLevel = modelLevel;
    }



    @Override
    public int setLabelType(int labelType, String printerVersionName, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // For levels below 2, only types 1, 2, 3 and 5 get through. Type 5 also needs version 2.01
        // or later. Any refusal returns -3 without writing to the stream.
        if (modelLevel < 2) {
            if (labelType == 4) {
                return -3;
            } else if (labelType > 5) {
                return -3;
            } else if (labelType < 1) {
                return -3;
            } else if (labelType == 5 && Double.parseDouble(printerVersionName) < 2.01) {
                return -3;
            }
        }
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPositioningCalibration(int labelType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Calibration needs firmware 1.14 or later; below that it returns -3 and sends nothing.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 1.14) {
            return -3;
        }
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }

    @Override
    public int setAntiLevel(int labelAntiLevel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Always -3. Network setup, label material, speed and volume are refused in the same way.
        return -3;
    }

    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setBluetoothVoice(int voice, OutputStream outputStream, InputStream inputStream) {
        // Both voice setters pass the value straight through, with no range check, unlike the
        // other setters.
        return DataSend.setBluetoothVoiceSend(voice, outputStream, inputStream);
    }

    @Override
    public int setDeviceVoice(int voice, OutputStream outputStream, InputStream inputStream) {
        return DataSend.setDeviceVoiceSend(voice, outputStream, inputStream);
    }

    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Mode 1 is treated as already in effect: it returns 0 without sending. Every other mode
        // gets -3.
        if (printMode == 1) {
            return 0;
        }
        return -3;
    }

    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Accepts 1 to 4 inclusive, so 0 or 5 return -3.
        if (time <= 4 && time >= 1) {
            return DataSend.printerAutoShutDownTimeSetterInstructionSend(time, outputStream, inputStream, callback, false);
        }
        return -3;
    }

    @Override
    public int setPrinterDensity(String version, int printerDensity, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Density must be 1 to 5. version plays no part in the check.
        if (printerDensity <= 5 && printerDensity >= 1) {
            return DataSend.printerDensitySetterInstructionSend(printerDensity, outputStream, inputStream, callback, false);
        }
        return -3;
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Language 0 or 3 returns -3; only 1 and 2 are sent.
        if (language <= 2 && language >= 1) {
            return DataSend.printerLanguageSetterInstructionSend(language, outputStream, inputStream, callback, false);
        }
        return -3;
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Reset has no precondition and always sends.
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterSpeed(int labelSpeed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setVolumeLevel(int volume, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }
}
