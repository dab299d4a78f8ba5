package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Reads information from a connected printer. Each driver hands out its own implementation
 * through {@code BasePrinter.createInfoGetter()}.
 * <p>
 * Int results follow the SDK's codes: a value read, or -1 failed / no reply, -2 busy,
 * -3 not supported. String results use the same codes as text ("-1", "-2", "-3").
 */
public interface PrinterInfoGetter {

    /** Serial number of the printer. */
    String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Bluetooth MAC address of the printer. */
    String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Firmware (software) version. */
    String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Hardware version. */
    String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Print mode. */
    int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Battery level. */
    int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Print density. */
    int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Print speed. */
    int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Printer language. */
    int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Wi-Fi configuration (network name) of the printer. */
    String getWifiConfig(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Network state of the printer. */
    int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Area code. */
    int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Whether the printer can write RFID tags (the name is spelled as the callers spell it). */
    boolean isPrinterSupportrWriteRfid();

    /** Whether the printing history can be read. */
    boolean isSupportGetPrinterHistory();

    /** Printing history. */
    HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Printer log. */
    LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream);

    /** Combined printer information. */
    PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Label type. */
    int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Volume level. */
    int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Device sound switch. */
    int getDeviceVoice(OutputStream outputStream, InputStream inputStream);

    /** Bluetooth sound switch. */
    int getBluetoothVoice(OutputStream outputStream, InputStream inputStream);

    /** Test page. */
    int getTestPage(OutputStream outputStream, InputStream inputStream);

    /** Auto-shutdown time. */
    int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback);

    /** Whether the RFID success count can be read. */
    boolean isSupportGetPrinterSuccessRfid();

    /** Whether the label material can be set. */
    boolean isSupportSetMaterial();

    /** RFID parameters of all tags (the last argument is a version string). */
    List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String version);

    /** RFID parameters of the loaded label (the last argument is a version string). */
    HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String version);

    /** RFID success counts. */
    HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback);
}
