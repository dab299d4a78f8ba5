/*
 * Sets printer options through DataSend. Each setter first checks its argument. It returns -3
 * without contacting the printer when the value is out of range or the setting always answers -3;
 * otherwise it sends the matching instruction and returns that result. firmwareLevel, fixed at
 * construction, decides whether setLabelType sends any type directly or first checks the hardware
 * and software versions in JCPrinter.printerInfo.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

public class PrinterSettings implements PrinterInfoSetter {

    /**
     * At level 2 or higher, setLabelType skips every version check.
     */
    public int firmwareLevel;

    public static final HashSet<String> legacyVersions = new HashSet<>();

    public static final HashSet<String> newerVersions = new HashSet<>();

    static {
        legacyVersions.add("3.28");
        legacyVersions.add("3.29");
        newerVersions.add("3.62");
        newerVersions.add("3.63");
        newerVersions.add("3.64");
    }

    public PrinterSettings(int firmwareLevel) {
        this.firmwareLevel = firmwareLevel;
    }

    @Override
    public int setPrinterDensity(String version, int density, OutputStream out, InputStream in, Callback callback) {
        // The upper limit is 3 for every version. Versions parsed as 3.0 or higher accept -2 to 3,
        // older ones 1 to 3. version must parse as a number or Double.parseDouble throws.
        if (density > 3) {
            return -3;
        }
        if (Double.parseDouble(version) >= 3.0) {
            if (density < -2) {
                return -3;
            }
        } else {
            if (density < 1) {
                return -3;
            }
        }
        return DataSend.printerDensitySetterInstructionSend(density, out, in, callback, true);
    }

    @Override
    public int setPrintMode(int printMode, OutputStream out, InputStream in, Callback callback) {
        // Only mode 1 is accepted, and it returns 0 without sending anything.
        if (printMode != 1) {
            return -3;
        }
        return 0;
    }

    @Override
    public int setAntiLevel(int antiLevel, OutputStream out, InputStream in, Callback callback) {
        // Returns -3 for every input, as do the language, volume, label-material and network
        // setters.
        return -3;
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream out, InputStream in, Callback callback) {
        // Speeds 1 to 3 are accepted, so 0 or 4 returns -3.
        if (speed > 3 || speed < 1) {
            return -3;
        }
        return DataSend.printerSpeedSetterInstructionSend(speed, out, in, callback, true);
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream out, InputStream in, Callback callback) {
        return -3;
    }

    @Override
    public int setPrinterReset(OutputStream out, InputStream in, Callback callback) {
        // There is no argument to check. Unlike the other senders, this one passes false as the
        // last flag.
        return DataSend.printerResetSetterInstructionSend(out, in, callback, false);
    }

    @Override
    public int setVolumeLevel(int level, OutputStream out, InputStream in, Callback callback) {
        return -3;
    }

    @Override
    public int setPrinterAutoShutDownTime(int minute, OutputStream out, InputStream in, Callback callback) {
        // Accepts 1 to 4 minutes.
        if (minute > 4) {
            return -3;
        }
        if (minute < 1) {
            return -3;
        }
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(minute, out, in, callback, true);
    }

    @Override
    public int setLabelType(int type, String softVersion, OutputStream out, InputStream in, Callback callback) {
        // From firmware level 2, every type is sent as given with no range check.
        if (firmwareLevel >= 2) {
            int rel = DataSend.printerLabelSetterInstructionSend(type, out, in, callback, true);
            PrinterSwitch.getInstance().setEnabled(true);
            return rel;
        }
        // Below level 2, only types 1 and 5 are accepted. Any other type returns -3 without
        // touching PrinterSwitch.
        if (type == 1 || type == 5) {
            if (type == 5) {
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2) {
                    // Type 5 is sent when the hardware version number is at least 2 and the
                    // software version parses to 1.1 or more. For example, hardware 2 with
                    // software 1.0 returns -3.
                    if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.0 && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.1) {
                        int rel = DataSend.printerLabelSetterInstructionSend(type, out, in, callback, true);
                        PrinterSwitch.getInstance().setEnabled(true);
                        return rel;
                    } else if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.0 && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.1) {
                        int rel = DataSend.printerLabelSetterInstructionSend(type, out, in, callback, true);
                        PrinterSwitch.getInstance().setEnabled(true);
                        return rel;
                    } else {
                        PrinterSwitch.getInstance().setEnabled(true);
                        return -3;
                    }
                } else {
                    PrinterSwitch.getInstance().setEnabled(true);
                    return -3;
                }
            } else if (type == 1) {
                // Type 1 on hardware below version 2 returns 0 without sending anything.
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2) {
                    PrinterSwitch.getInstance().setEnabled(true);
                    return 0;
                } else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2) {
                    int rel = DataSend.printerLabelSetterInstructionSend(type, out, in, callback, true);
                    PrinterSwitch.getInstance().setEnabled(true);
                    return rel;
                }
            }
        } else {
            return -3;
        }
        return DataSend.printerLabelSetterInstructionSend(type, out, in, callback, true);
    }

    @Override
    public int setLabelMaterial(int material, OutputStream out, InputStream in, Callback callback) {
        return -3;
    }

    @Override
    public int setPositioningCalibration(int type, OutputStream out, InputStream in, Callback callback) {
        // Requires software version number 4 or more and a type of 1 or 5. Like reset, it passes
        // false as the last flag.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 4) {
            return -3;
        }
        if (type == 1 || type == 5) {
            return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(type, out, in, callback, false);
        } else {
            return -3;
        }
    }

    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream out, InputStream in, Callback callback) {
        return -3;
    }

    @Override
    public int setBluetoothVoice(int value, OutputStream out, InputStream in) {
        // The voice setters forward their value with no range check.
        return DataSend.setBluetoothVoiceSend(value, out, in);
    }

    @Override
    public int setDeviceVoice(int value, OutputStream out, InputStream in) {
        return DataSend.setDeviceVoiceSend(value, out, in);
    }
}
