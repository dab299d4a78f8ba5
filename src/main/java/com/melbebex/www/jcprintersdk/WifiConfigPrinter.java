package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class WifiConfigPrinter extends DefaultPrinterInfoGetter {

    /**
     * @return the Wi-Fi network name the printer is configured with, or "-1"
     */
    @Override
    public String getWifiConfig(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Looks for WIFI_CONFIG_HEAD in the reply and reads the length byte three bytes after it;
        // the name is the `length` bytes that follow.
        byte[] reply = DataSend.getConfigurationWifi(outputStream, inputStream);
        int index = DataResolveUtil.getByteIndexOf(reply, PrinterConstants.WIFI_CONFIG_HEAD);
        if (index != -1) {
            byte length = reply[index + 3];
            // A length of 1 or less, or a missing header, gives "-1" instead of a name.
            if (length > 1) {
                return new String(reply, index + 4, length);
            }
        }
        return "-1";
    }


}
