/*
 * Sends a Wi-Fi name and password to the printer through DataSend and maps its boolean result to 0
 * for success or -1 for failure.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class WifiSetterPrinter extends DefaultPrinterInfoSetter {
    /**
     * 发送 设置打印机连接Wifi名称与密码 指令
     * 传入的 callback 未使用。
     */
    @Override
    public int setBluetoothDistributionNetwork(String wifiSsid, String wifiPassword, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (DataSend.printerSetterWifiNameAndWifiPasswordSend(outputStream, inputStream, wifiSsid, wifiPassword)) {
            return 0;
        }
        return -1;
    }
}
