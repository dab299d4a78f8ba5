/*
 * Checks each value against the config set by applyConfig before handing it to the matching
 * DataSend call, so a rejected value never reaches the printer. Print mode has no range here and
 * always goes straight through.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Info setter of ProtocolV2Printer (protocol 4 and above). Ranges come from the capability block
 * the printer reported (density, speed and auto-shutdown as {max, min}); a value outside a
 * reported range returns -3 and nothing is sent. Without a reported range the value is sent.
 */
public class V2InfoSetter extends DefaultPrinterInfoSetter {

    /**
     * The printer's capabilities; null until applyConfig is called.
     */
    public ConfigBean config;

    /**
     * Until this runs, config is null and every value passes.
     */
    public void applyConfig(ConfigBean config) {
        this.config = config;
    }

    @Override
    public int setPrinterDensity(String version, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The range check comes first, so this -3 is produced before anything is sent.
        if (!inRange(config == null ? null : config.density, density)) {
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (!inRange(config == null ? null : config.speed, speed)) {
            return -3;
        }
        return DataSend.printerSpeedSetterInstructionSend(speed, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The auto-shutdown range is read from config.supportAutoClose.
        if (!inRange(config == null ? null : config.supportAutoClose, time)) {
            return -3;
        }
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(time, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.setPrintMode(printMode, outputStream, inputStream, callback);
    }

    /**
     * @param maxMin {max, min} as the capability block gives it, or null when not reported
     */
    public static boolean inRange(int[] maxMin, int value) {
        // A range with fewer than two entries sets no limit.
        if (maxMin == null || maxMin.length < 2) {
            return true;
        }
        // Both bounds are inclusive: with {8, 1}, the values 8 and 1 pass while 0 and 9 fail.
        return value <= maxMin[0] && value >= maxMin[1];
    }
}
