/*
 * Decodes the configuration items a printer reports as raw bytes into public fields and renders
 * them as a log-style text block. printConfig is called once per item, with a point number from 1
 * to 22 choosing the field. One-byte flag items become 8-character bit strings reversed so that
 * character i is bit i. Two-byte numbers are read high byte first, and two-byte pairs fill fresh
 * two-element arrays. getBinaryString supplies the zero-padded bit text, and toString reads every
 * field once supportGetPauseTime (point 21) has been set.
 */
package com.melbebex.www.jcprintersdk.bean;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.SdkLog;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

public class ConfigBean {
    //打印机语言
    public String language;
    //打印模式
    public String printerModel;
    //超高频rfid
    public String superRfid;
    //打印头dpi
    public int printerDpi;
    //支持的rfid
    public String rfidSupport;
    //打印参数最大密度和最小密度
    public int[] density;
    //打印参数最大速度和最小速度
    public int[] speed;
    //打印参数最大电量和最小电量
    public int[] electric;
    //支持标签类型
    public String labelType;
    //打印头宽度
    public int printerWidth;
    //最大打印高度
    public int printerHeight;
    //标签高度与缝隙
    public int cutHeight;
    //打印头位置
    public int printerPosition;
    //打印机音量
    public String voiceSupport;
    //打印主机
    public String styleSupport;
    //打印协议
    public String supportProtocol;
    //最大关机时间和最小关机时间
    public int[] supportAutoClose;
    //切刀功能
    public String slicer;
    //最大切刀深度和最小切刀深度
    public int[] slicerHigh;
    //打印控制
    public String printerControl;
    //暂停时间
    public String supportGetPauseTime;
    //测纸功能
    public int testPageMaxTime;

    /**
     * 按配置项序号解析打印机返回的字节，写入对应字段
     */
    public static void printConfig(ConfigBean configBean, int point, byte[] bytes) {
        // The point selects which field the bytes fill. bytes must hold at least 1 byte, 2 for
        // points 4, 6-8, 10, 11, 17 and 19, and 4 for point 9. Any other point changes nothing.
        String logName = "ConfigBean";
        String logMethod = "printConfig";
        if (point == 1) {
            // Example: if bytes[0] is 0x05, getBinaryString gives "00000101" and the reversal
            // gives "10100000", so charAt(0) == '1' tests bit 0. Every reversed one-byte flag
            // field below uses this same layout.
            configBean.language = new StringBuffer(getBinaryString(bytes[0])).reverse().toString();
            SdkLog.info(logName, logMethod, "打印机语言   " + configBean.language);
        } else if (point == 2) {
            configBean.printerModel = new StringBuffer(getBinaryString(bytes[0])).reverse().toString();
            SdkLog.info(logName, logMethod, "打印模式   " + configBean.printerModel);
        } else if (point == 3) {
            configBean.superRfid = new StringBuffer(getBinaryString(bytes[0])).reverse().toString();
            SdkLog.info(logName, logMethod, "超高频rfid：" + configBean.superRfid);
        } else if (point == 4) {
            // The first byte is the high byte, the second the low byte. Example: if byte2int
            // returns 1 and 44, the DPI is 1*256+44 = 300. printerWidth and printerHeight use the
            // same formula.
            configBean.printerDpi = (ByteUtil.byte2int(bytes[0]) * 256) + (ByteUtil.byte2int(bytes[1]));
            SdkLog.info(logName, logMethod, "打印头DPI：" + configBean.printerDpi);
        } else if (point == 5) {
            configBean.rfidSupport = new StringBuffer(getBinaryString(bytes[0])).reverse().toString();
            SdkLog.info(logName, logMethod, "支持的rfid：" + configBean.rfidSupport);
        } else if (point == 6) {
            // A new array replaces any earlier one on each call. Index 0 holds the maximum and
            // index 1 the minimum, as the log line states. density, speed, supportAutoClose and
            // slicerHigh follow the same order.
            configBean.electric = new int[2];
            configBean.electric[0] = ByteUtil.byte2int(bytes[0]);
            configBean.electric[1] = ByteUtil.byte2int(bytes[1]);
            SdkLog.info(logName, logMethod, "最大电量：" + configBean.electric[0] + "最小电量：" + configBean.electric[1]);
        } else if (point == 7) {
            configBean.density = new int[2];
            configBean.density[0] = ByteUtil.byte2int(bytes[0]);
            configBean.density[1] = ByteUtil.byte2int(bytes[1]);
            SdkLog.info(logName, logMethod, "最大浓度：" + configBean.density[0] + "最小浓度：" + configBean.density[1]);
        } else if (point == 8) {
            configBean.speed = new int[2];
            configBean.speed[0] = ByteUtil.byte2int(bytes[0]);
            configBean.speed[1] = ByteUtil.byte2int(bytes[1]);
            SdkLog.info(logName, logMethod, "最大速度：" + configBean.speed[0] + "最小速度：" + configBean.speed[1]);
        } else if (point == 9) {
            // The four bytes are joined high byte first before the reversal. Character 0 is then
            // the lowest bit of bytes[3], and character 31 is the highest bit of bytes[0].
            configBean.labelType = new StringBuffer(getBinaryString(bytes[0])
                    + getBinaryString(bytes[1])
                    + getBinaryString(bytes[2])
                    + getBinaryString(bytes[3])).reverse().toString();
            SdkLog.info(logName, logMethod, "支持的纸张类型：" + configBean.labelType);
        } else if (point == 10) {
            configBean.printerWidth = (ByteUtil.byte2int(bytes[0]) * 256) + (ByteUtil.byte2int(bytes[1]));
            SdkLog.info(logName, logMethod, "打印头宽度：" + configBean.printerWidth);
        } else if (point == 11) {
            configBean.printerHeight = (ByteUtil.byte2int(bytes[0]) * 256) + (ByteUtil.byte2int(bytes[1]));
            SdkLog.info(logName, logMethod, "最大打印高度：" + configBean.printerHeight);
        } else if (point == 12) {
            // Only bytes[0] is read, so any extra bytes for this item are ignored.
            configBean.cutHeight = ByteUtil.byte2int(bytes[0]);
            SdkLog.info(logName, logMethod, "标签高度与缝隙：" + configBean.cutHeight);
        } else if (point == 13) {
            configBean.printerPosition = ByteUtil.byte2int(bytes[0]);
            SdkLog.info(logName, logMethod, "打印头位置：" + configBean.printerPosition);
        } else if (point == 14) {
            configBean.voiceSupport = new StringBuffer(getBinaryString(bytes[0])).reverse().toString();
            SdkLog.info(logName, logMethod, "打印机音量：" + configBean.voiceSupport);
        } else if (point == 15) {
            configBean.styleSupport = new StringBuffer(getBinaryString(bytes[0])).reverse().toString();
            SdkLog.info(logName, logMethod, "打印主机：" + configBean.styleSupport);
        } else if (point == 16) {
            configBean.supportProtocol = new StringBuffer(getBinaryString(bytes[0])).reverse().toString();
            SdkLog.info(logName, logMethod, "打印协议：" + configBean.supportProtocol);
        } else if (point == 17) {
            configBean.supportAutoClose = new int[2];
            configBean.supportAutoClose[0] = ByteUtil.byte2int(bytes[0]);
            configBean.supportAutoClose[1] = ByteUtil.byte2int(bytes[1]);
            SdkLog.info(logName, logMethod, "最大关机时间：" + configBean.supportAutoClose[0] + "最小关机时间：" + configBean.supportAutoClose[1]);
        } else if (point == 18) {
            configBean.slicer = new StringBuffer(getBinaryString(bytes[0])).reverse().toString();
            SdkLog.info(logName, logMethod, "切刀功能：" + configBean.slicer);
        } else if (point == 19) {
            configBean.slicerHigh = new int[2];
            configBean.slicerHigh[0] = ByteUtil.byte2int(bytes[0]);
            configBean.slicerHigh[1] = ByteUtil.byte2int(bytes[1]);
            SdkLog.info(logName, logMethod, "最大切刀深度：" + configBean.slicerHigh[0] + "最小切刀深度：" + configBean.slicerHigh[1]);
        } else if (point == 20) {
            configBean.printerControl = new StringBuffer(getBinaryString(bytes[0])).reverse().toString();
            SdkLog.info(logName, logMethod, "打印控制：" + configBean.printerControl);
        } else if (point == 21) {
            configBean.supportGetPauseTime = new StringBuffer(getBinaryString(bytes[0])).reverse().toString();
            SdkLog.info(logName, logMethod, "暂停时间：" + configBean.supportGetPauseTime);
        } else if (point == 22) {
            configBean.testPageMaxTime = ByteUtil.byte2int(bytes[0]);
            SdkLog.info(logName, logMethod, "测纸功能：" + configBean.testPageMaxTime);
        }
    }

    /**
     * Turns a byte into exactly 8 binary digits, most significant first. The & 0xFF stops sign
     * extension, so (byte)0x80 gives 128, not -128. Adding 0x100 forces a 9-digit result, and
     * substring(1) drops that leading 1 to keep the zeros. Example: 0x05 becomes 0x105, which is
     * "100000101", which becomes "00000101".
     */
    public static String getBinaryString(byte b) {
        return Integer.toBinaryString((b & 0xFF) + 0x100).substring(1);
    }

    @Override
    public String toString() {
        // TextUtils.isEmpty is true for both null and "", so the failure text is returned until
        // point 21 has been parsed. supportGetPauseTime serves as the marker that the
        // configuration was read.
        if(TextUtils.isEmpty(supportGetPauseTime)){
            return "获取失败";
        }
        // String fields that were never set print as "null". The array fields are indexed
        // directly, so electric, density, speed, supportAutoClose and slicerHigh must all have
        // been filled by printConfig before this point.
        return
                "打印机语言   " + language
                        + "\n打印模式   " + printerModel
                        + "\n超高频rfid：" + superRfid
                        + "\n打印头DPI：" + printerDpi
                        + "\n支持的rfid：" + rfidSupport
                        + "\n最大电量：" + electric[0] + "最小电量：" + electric[1]
                        + "\n最大浓度：" + density[0] + "最小浓度：" + density[1]
                        + "\n最大速度：" + speed[0] + "最小速度：" + speed[1]
                        + "\n支持的纸张类型：" + labelType
                        + "\n打印头宽度：" + printerWidth
                        + "\n最大打印高度：" + printerHeight
                        + "\n标签高度与缝隙：" + cutHeight
                        + "\n打印头位置：" + printerPosition
                        + "\n打印机音量：" + voiceSupport
                        + "\n打印主机：" + styleSupport
                        + "\n打印协议：" + supportProtocol
                        + "\n最大关机时间：" + supportAutoClose[0] + "最小关机时间：" + supportAutoClose[1]
                        + "\n切刀功能：" + slicer
                        + "\n最大切刀深度：" + slicerHigh[0] + "最小切刀深度：" + slicerHigh[1]
                        + "\n打印控制：" + printerControl
                        + "\n暂停时间：" + supportGetPauseTime
                        + "\n测纸功能：" + testPageMaxTime
                        + "\n";
    }
}
