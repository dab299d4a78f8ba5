/*
 * Validates settings for older printer models and forwards accepted ones to DataSend, returning -3
 * without sending when a value is out of range or the operation is unsupported. Density must be 1
 * to 15 and auto shut-down time 1 to 4, and label types are checked only when model is below 2.
 * Speed, volume, anti level and network setup always return -3. Reset, calibration, material,
 * language, print mode and the two voice settings pass straight through.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;

public class LegacyPrinterSetter implements PrinterInfoSetter {
    /**
     * Model number from the constructor; only setLabelType reads it.
     */
    public int model;
    public LegacyPrinterSetter(int model) {
        this.model = model;
    }

    @Override
    public int setPrinterDensity(String version, int printDensity, OutputStream o, InputStream i, Callback cb) {
        // Both ends are inclusive, so 1 and 15 are sent, while 0 or 16 return -3.
        if (printDensity <= 15 && printDensity >= 1) {
            return DataSend.printerDensitySetterInstructionSend(printDensity, o, i, cb, false);
        }
        return -3;
    }

    @Override
    public int setPrinterSpeed(int printSpeed, OutputStream o, InputStream i, Callback cb) {
        return -3;
    }

    @Override
    public int setPrinterReset(OutputStream o, InputStream i, Callback cb) {
        return DataSend.printerResetSetterInstructionSend(o, i, cb, false);
    }

    @Override
    public int setVolumeLevel(int volumeLevel, OutputStream o, InputStream i, Callback cb) {
        return -3;
    }

    @Override
    public int setAntiLevel(int antiLevel, OutputStream o, InputStream i, Callback cb) {
        return -3;
    }

    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream o, InputStream i, Callback cb) {
        // Accepts 1 to 4 inclusive; e.g. 5 returns -3 without contacting the printer.
        if(time > 4 || time < 1) {
            return -3;
        }
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(time, o, i, cb, false);
    }

    @Override
    public int setLabelType(int labelType, String version, OutputStream o, InputStream i, Callback cb) {
        // Models below 2 accept only label types 1, 2, 3 and 5, so 4 or 6 return -3. Models 2 and
        // up send any value unchecked.
        if(this.model < 2) {
            if(labelType == 4) {
                return -3;
            }
            if(labelType > 5) {
                return -3;
            }
            if(labelType < 1) {
                return -3;
            }
        }

        return DataSend.printerLabelSetterInstructionSend(labelType, o, i, cb, false);
    }

    @Override
    public int setPositioningCalibration(int labelType, OutputStream o, InputStream i, Callback cb) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, o, i, cb, false);
    }

    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream o, InputStream i, Callback cb) {
        return DataSend.setLabelMaterial(labelMaterial, o, i, cb, false);
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream o, InputStream i, Callback cb) {
        return DataSend.printerLanguageSetterInstructionSend(language, o, i, cb, false);
    }

    @Override
    public int setPrintMode(int printMode, OutputStream o, InputStream i, Callback cb) {
        return DataSend.setPrintMode(printMode, o, i, cb);
    }

    @Override
    public int setBluetoothVoice(int value, OutputStream o, InputStream i) {
        return DataSend.setBluetoothVoiceSend(value, o, i);
    }

    @Override
    public int setDeviceVoice(int value, OutputStream o, InputStream i) {
        return DataSend.setDeviceVoiceSend(value, o, i);
    }

    @Override
    public int setBluetoothDistributionNetwork(String networkName, String password, OutputStream o, InputStream i, Callback cb) {
        return -3;
    }
}
