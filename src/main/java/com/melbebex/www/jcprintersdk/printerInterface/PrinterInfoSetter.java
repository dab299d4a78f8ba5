package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Changes settings on a connected printer. Each driver hands out its own implementation through
 * {@code BasePrinter.createInfoSetter()}.
 * <p>
 * Every member returns 0 on success, -1 failed / link lost, -2 busy, -3 not supported
 * (and -4 from setLabelType for a label type the printer rejects).
 */
public interface PrinterInfoSetter {

    /** Print density; the first argument is a version string some setters use for the range. */
    int setPrinterDensity(String version, int density, OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Label type; the second argument is a version string some setters use for the range. */
    int setLabelType(int labelType, String version, OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Label positioning calibration. */
    int setPositioningCalibration(int labelType, OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Factory reset. */
    int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Auto-shutdown time. */
    int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Printer language. */
    int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Print speed. */
    int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Volume level. */
    int setVolumeLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Anti-counterfeit level. */
    int setAntiLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Printer Wi-Fi configuration over Bluetooth (network name and password). */
    int setBluetoothDistributionNetwork(String wifiName, String wifiPassword, OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Bluetooth sound switch. */
    int setBluetoothVoice(int value, OutputStream outputStream, InputStream inputStream);

    /** Device sound switch. */
    int setDeviceVoice(int value, OutputStream outputStream, InputStream inputStream);

    /** Label material. */
    int setLabelMaterial(int material, OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Print mode. */
    int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback);
}
