/*
 * Info getter that reports network state as -3 every time and reads the Bluetooth address only
 * from hardware version 5.0 up.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

public class LegacyPrinter extends DefaultPrinterInfoGetter {

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Reads the static JCPrinter.printerInfo, so it must already hold the hardware version;
        // 4.9 gives "-3", while 5.0 defers to the parent.
        if(JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 5.0){
            return "-3";
        }
        return super.getPrinterBluetoothAddress(outputStream, inputStream, callback);
    }

}
