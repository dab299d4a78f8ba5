/*
 * Checks setting requests and passes accepted ones to DataSend, returning -3 for out-of-range
 * values or settings this family does not support. Label type depends on protocolLevel, which the
 * constructor sets once, and on the shared JCPrinter.printerInfo versions. Density depends on the
 * version string passed in. Several setters answer -3 or 0 locally without touching the streams,
 * and PrinterSwitch is re-enabled only on the label-type path.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

public class PrinterSettingsSetter implements PrinterInfoSetter {

    public final static HashSet<String> rfidSupportVersions = new HashSet<>();
    public final static HashSet<String> labelTypeVersions = new HashSet<>();

    static {
        rfidSupportVersions.add("3.28");
        rfidSupportVersions.add("3.29");
        labelTypeVersions.add("3.62");
        labelTypeVersions.add("3.63");
        labelTypeVersions.add("3.64");

    }
    public int protocolLevel;

    public PrinterSettingsSetter(int level) {
        protocolLevel = level;
    }

    /**
     * 设置标签类型
     * @param labelType 标签类型
     * @return -3 不支持
     */
    @Override
    public int setLabelType(int labelType, String softVersion,OutputStream os, InputStream is, Callback callback) {
        // Protocol level 2 and up sends any label type unchecked and re-enables PrinterSwitch
        // after the reply.
        if (protocolLevel >= 2) {
            int ret = DataSend.printerLabelSetterInstructionSend(labelType, os, is, callback, true);
            PrinterSwitch.getInstance().setEnabled(true);
            return ret;
        }

        // Below level 2 only types 1 and 5 are handled; anything else returns -3 with no I/O and
        // leaves PrinterSwitch untouched.
        if (labelType == 1 || labelType == 5) {
            if (labelType == 5) {
                // Type 5 needs a hardware version number of 2 or more and a software version
                // string that parses to at least 1.1, so "1.05" returns -3. A non-numeric string
                // throws NumberFormatException.
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2) {
                    if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1
                            && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.1) {
                        int ret = DataSend.printerLabelSetterInstructionSend(labelType, os, is, callback, true);
                        PrinterSwitch.getInstance().setEnabled(true);
                        return ret;
                    } else if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2
                            && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.1) {
                        int ret = DataSend.printerLabelSetterInstructionSend(labelType, os, is, callback, true);
                        PrinterSwitch.getInstance().setEnabled(true);
                        return ret;
                    }
                }
                // A type-5 request that is not sent still re-enables PrinterSwitch before
                // answering -3.
                PrinterSwitch.getInstance().setEnabled(true);
                return -3;
            } else if (labelType == 1) {
                int ret;
                // On hardware below 2, type 1 is reported as set (0) without sending anything.
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2) {
                    PrinterSwitch.getInstance().setEnabled(true);
                    return 0;
                } else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2) {
                    ret = DataSend.printerLabelSetterInstructionSend(labelType, os, is, callback, true);
                    PrinterSwitch.getInstance().setEnabled(true);
                    return ret;
                }
            }

            return DataSend.printerLabelSetterInstructionSend(labelType, os, is, callback, true);
        }
        return -3;
    }

    /**
     * 设置打印浓度
     * @param density 1到3，版本3.0及以上为-2到3
     * @return -3 不支持
     */
    @Override
    public int setPrinterDensity(String version,int density, OutputStream os, InputStream is, Callback callback) {
        // Values above 3 are refused before the version is parsed, so 4 gives -3 even when the
        // version string cannot be parsed.
        if (density > 3) {
            return -3;
        }

        // This uses the version argument, not the stored printer info. On "3.0" and up the
        // range is -2 to 3, below that 1 to 3. So 0 is sent on "3.0" but rejected on "2.9".
        if (Double.parseDouble(version) >= 3.0) {
            if (density < -2) {
                return -3;
            }
            return DataSend.printerDensitySetterInstructionSend(density, os, is, callback, true);
        }

        if (density < 1) {
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(density, os, is, callback, true);
    }


    /**
     * 设置打印速度
     * @param speed 1到3
     * @return -3 不支持
     */
    @Override
    public int setPrinterSpeed(int speed, OutputStream os, InputStream is, Callback callback) {
        // Only 1, 2 and 3 are sent; 0 or 4 returns -3 with no I/O.
        if (speed > 3 || speed < 1) {
            return -3;
        }
        return DataSend.printerSpeedSetterInstructionSend(speed, os, is, callback, true);
    }


    /**
     * 设备复位
     */
    @Override
    public int setPrinterReset(OutputStream os, InputStream is, Callback callback) {
        // Reset is sent with false as the last argument, where the range-checked setters here pass
        // true.
        return DataSend.printerResetSetterInstructionSend(os, is, callback, false);
    }


    @Override
    public int setPrintMode(int printMode, OutputStream os, InputStream is, Callback callback) {
        // Only mode 1 is accepted, and it returns 0 with nothing sent; every other mode gives -3.
        if (printMode ==1) {
            return 0;
        }
        return -3;
    }

    /**
     * @param time 1到4
     * @return -3 不支持
     */
    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream os, InputStream is, Callback callback) {
        // Times 1 to 4 are sent; 5 is refused here and 0 by the check below, both with -3.
        if (time > 4) {
            return -3;
        }

        if (time < 1) {
            return -3;
        }

        return DataSend.printerAutoShutDownTimeSetterInstructionSend(time, os, is, callback, true);
    }

    @Override
    public int setDeviceVoice(int value, OutputStream os, InputStream is) {
        // There is no range check or callback; value goes straight to the printer.
        return DataSend.setDeviceVoiceSend(value, os, is);
    }

    @Override
    public int setBluetoothVoice(int value, OutputStream os, InputStream is) {
        // As with the device voice, the value is passed on unchecked.
        return DataSend.setBluetoothVoiceSend(value, os, is);
    }

    /**
     * Language, anti level, material, calibration, volume and network setup all return -3 without
     * using the streams.
     */
    @Override
    public int setPrinterLanguage(int language, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setAntiLevel(int level, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setLabelMaterial(int material, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setPositioningCalibration(int labelType, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setVolumeLevel(int level, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }
}
