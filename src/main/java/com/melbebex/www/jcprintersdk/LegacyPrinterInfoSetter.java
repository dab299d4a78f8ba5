package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 旧版打印机信息设置器
 */
public class LegacyPrinterInfoSetter extends PrinterSettings {

    /**
     * The version number is handed straight to PrinterSettings. This class keeps density in -2..3
     * and passes true as the last send argument.
     */
    public LegacyPrinterInfoSetter(int version) {
        super(version);
    }

    /**
     * 设置打印机浓度
     *
     * @param version      未使用
     * @param density      打印浓度
     * @param outputStream OutputStream
     * @param inputStream  InputStream
     * @param printCall    Callback
     * @return 设置结果，-3表示浓度不支持
     */
    @Override
    public int setPrinterDensity(String version, int density, OutputStream outputStream, InputStream inputStream, Callback printCall) {
        // Out-of-range values return -3 before anything is written to the stream. This range
        // differs from the 1..5 range in DefaultPrinterInfoSetter.
        if (density >= -2 && density <= 3) {
            return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, printCall, true);
        } else {
            return -3;
        }
    }

    /**
     * 设置标签类型
     *
     * @param labelType     标签类型
     * @param version       未使用
     * @param outputStream  OutputStream
     * @param inputStream   InputStream
     * @param printCall     Callback
     * @return 设置结果，-3表示标签类型不支持
     */
    @Override
    public int setLabelType(int labelType, String version, OutputStream outputStream, InputStream inputStream, Callback printCall) {
        // Below firmware level 2, only label types 1 and 5 are sent. From level 2 up, any type is
        // passed through unchecked.
        if (firmwareLevel < 2 && labelType != 1 && labelType != 5) {
            return -3;
        }
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, printCall, true);
    }

    /**
     * 设置标签定位校准
     *
     * @param labelType    标签类型
     * @param outputStream OutputStream
     * @param inputStream  InputStream
     * @param printCall    Callback
     * @return 设置结果，-3表示标签类型不支持
     */
    @Override
    public int setPositioningCalibration(int labelType, OutputStream outputStream, InputStream inputStream, Callback printCall) {
        //仅支持标签类型1和5
        if (labelType != 1 && labelType != 5) {
            // This limit applies at every firmware level. The call below passes false, unlike the
            // other two methods here.
            return -3;
        }
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, outputStream, inputStream, printCall, false);
    }
}
