/*
 * Validates settings for newer models and forwards accepted ones to DataSend, returning -3 without
 * sending for unsupported operations or out-of-range density. Unlike LegacyPrinterSetter, it sends
 * speed, does not send label material or auto shut-down time, passes label type unchecked and
 * narrows density to 1 to 5.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;

public class ModernPrinterSetter implements PrinterInfoSetter {
    /**
     * The model argument is not stored, so every model gets the same behaviour.
     */
    public ModernPrinterSetter(int model) {
    }

    @Override
    public int setPrinterDensity(String version, int printDensity, OutputStream o, InputStream i, Callback cb) {
        // Density 1 to 5 inclusive is sent; e.g. 6 returns -3.
        if(printDensity > 5 || printDensity < 1) {
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(printDensity, o, i, cb, false);
    }

    @Override
    public int setPrinterSpeed(int printSpeed, OutputStream o, InputStream i, Callback cb) {
        return DataSend.printerSpeedSetterInstructionSend(printSpeed, o, i, cb,false);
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
        return -3;
    }

    @Override
    public int setLabelType(int labelType, String version, OutputStream o, InputStream i, Callback cb) {
        // Label type goes to the printer with no range check, unlike the legacy rule for models
        // below 2.
        return DataSend.printerLabelSetterInstructionSend(labelType, o, i, cb, false);
    }

    @Override
    public int setPositioningCalibration(int labelType, OutputStream o, InputStream i, Callback cb) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, o, i, cb, false);
    }

    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream o, InputStream i, Callback cb) {
        return -3;
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream o, InputStream i, Callback cb) {
        return DataSend.printerLanguageSetterInstructionSend(language, o, i, cb, false);
    }

    @Override
    public int setPrintMode(int printMode, OutputStream o, InputStream i, Callback cb) {
        // Nothing is sent: mode 2 reports success with 0, and any other mode returns -3.
        return printMode == 2 ? 0 : -3;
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
