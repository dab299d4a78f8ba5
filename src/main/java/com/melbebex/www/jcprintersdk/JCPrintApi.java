package com.melbebex.www.jcprintersdk;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.melbebex.www.jcprintersdk.bean.ImageDataInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.jingchen.jcimagesdk.ImageParam;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.util.List;

/**
 * Only the instance from getInstance exists, and every printer method goes through the static
 * jcapi that getInstance sets alongside it; the drawing methods call the image library directly.
 */
@SuppressWarnings("unused")
public final class JCPrintApi {

    private static volatile JCPrintApi jcPrint = null;
    // 打印机操作类
    private static PrinterSdk jcapi;

    /**
     * The callback is used only on the call that creates the instance. Later calls return the
     * existing object and ignore the callback they pass.
     */
    public static JCPrintApi getInstance(Callback callback) {
        if (jcPrint == null) {
            synchronized (JCPrintApi.class) {
                if (jcPrint == null) {
                    jcapi = PrinterSdk.getInstance(callback);
                    jcPrint = new JCPrintApi();
                }
            }
        }
        return jcPrint;
    }

    /**
     * Private, so the only instance comes from getInstance, which is also what sets jcapi before
     * any method can use it.
     */
    private JCPrintApi() {
    }

    /**
     * 获取SDK版本号
     */
    public String getSdkVersion() {
        return jcapi.getSdkReleaseVersion();
    }

    /**
     * 取消打印任务
     */
    public boolean cancelJob() {
        return jcapi.cancelJob();
    }

    /**
     * 结束打印任务
     */
    @Deprecated
    public boolean endJob() {
        // Kept for older callers and forwards to endPrintJob unchanged.
        return this.endPrintJob();
    }

    /**
     * 结束打印任务
     */
    public boolean endPrintJob() {
        // Ends the job through the timeout variant on jcapi and returns its result.
        return jcapi.endJobWithTimeout();
    }

    /**
     * 关闭打印机
     */
    public void close() {
        // Any exception from release is swallowed, so close never throws and gives callers no sign
        // that releasing failed.
        try {
            jcapi.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sdk初始化
     */
    @Deprecated
    public boolean init(Application application) {
        // Kept for older callers and forwards to initSdk unchanged.
        return this.initSdk(application);
    }

    /**
     * Sdk初始化
     */
    public boolean initSdk(Application application) {
        return jcapi.initialize(application);
    }

    /**
     * 初始化设置
     */
    @Deprecated
    public int initImageProcessingDefault(String eppFilePath, String eptFilePath) {
        // Kept for older callers and forwards to initDefaultImageLibrarySettings unchanged.
        return this.initDefaultImageLibrarySettings(eppFilePath, eptFilePath);
    }

    /**
     * 初始化图像处理库
     */
    public int initDefaultImageLibrarySettings(String eppFilePath, String eptFilePath) {
        return jcapi.initImageProcessing(eppFilePath, eptFilePath);
    }

    /**
     * 搜索局域网（Wi-Fi）打印机
     */
    public void scanWifiPrinter(ScanCallback callback) {
        jcapi.searchPrinters(callback);
    }

    /**
     * 连接蓝牙打印机
     */
    @Deprecated
    public int openPrinterByAddress(String address) {
        // Kept for older callers and forwards to connectBluetoothPrinter unchanged.
        return this.connectBluetoothPrinter(address);
    }

    /**
     * 连接蓝牙打印机
     */
    public int connectBluetoothPrinter(String address) {
        // Forwards the address to jcapi.connectByAddress and returns its code unchanged.
        return jcapi.connectByAddress(address);
    }

    /**
     * 局域网（Wi-Fi）连接打印机
     *
     * @param port 端口
     */
    public int connectWifiPrinter(String address, int port) {
        // Forwards address and port to jcapi.connectWifi and returns its code unchanged.
        return jcapi.connectWifi(address, port);
    }

    /**
     * 配置打印机Wi-Fi
     */
    public int configurationWifi(String wifiName, String wifiPassword) {
        return jcapi.setBluetoothNetwork(wifiName, wifiPassword);
    }

    /**
     * 获取打印机已配置的Wi-Fi名称
     */
    public String getConfigurationWifiName() {
        return jcapi.getWifiConfig();
    }

    /**
     * 开始打印工作
     */
    public void startPrintJob(int density, int labelType, int printMode, PrintCallback printCallback) {
        // The colour mode is always 0 (single colour), so callers cannot set it through this
        // wrapper.
        jcapi.startJob(density, labelType, printMode, 0, printCallback);
    }

    /**
     * 初始化画板
     */
    public void drawEmptyLabel(float label_w, float label_h, int dpi, String type) {
        JcImageSdkApi.InitDrawingBoard(label_w, label_h, dpi, type);
    }

    /**
     * 绘制文字
     *
     * @param posX              起点X
     * @param posY              起点Y
     * @param width             文字宽度
     * @param height            文字高度
     * @param text              文字内容
     * @param font              字体名称
     * @param fontSize          文字大小
     * @param alignment         文字对齐方式
     * @param direction         文字旋转角度
     * @param bStyle            文字加粗
     * @param iStyle            文字倾斜
     * @param charSpacing       字间距
     * @param lineSpacing       行间距
     * @param isContainPadding  文字排版选项
     */
    public void drawLabelText(
            float posX,
            float posY,
            float width,
            float height,
            String text,
            String font,
            float fontSize,
            int alignment,
            int direction,
            int bStyle,
            int iStyle,
            float charSpacing,
            float lineSpacing,
            boolean[] isContainPadding
    ) {
        JcImageSdkApi.DrawLableText(posX, posY, width, height, text, font, fontSize, alignment, direction, bStyle, iStyle, charSpacing, lineSpacing, isContainPadding);
    }

    /**
     * 绘制图片
     *
     * @param path  本地图片路径
     * @param posX  起点X
     * @param posY  起点Y
     * @param w     图片显示宽度
     * @param h     图片显示高度
     * @param angle 图片旋转角度
     * @param format_color      打印图片的颜色
     * @param threshold 阈值
     */
    public void drawLabelImage(
            String path,
            float posX,
            float posY,
            float w,
            float h,
            int angle,
            int format_color,
            float threshold
    ) {
        JcImageSdkApi.DrawLableImage(path, posX, posY, w, h, angle, format_color, threshold);
    }

    /**
     * 绘制二维码
     *
     * @param posX          码起点X
     * @param posY          码起点Y
     * @param width         码宽度
     * @param height        码高度
     * @param content       码内容
     * @param error_level   码纠错级别
     * @param margin        边距
     */
    public void drawLabelQrCode(
            float posX,
            float posY,
            float width,
            float height,
            String content,
            int error_level,
            int margin
    ) {
        JcImageSdkApi.DrawLableQrCode(posX, posY, width, height, content, error_level, margin);
    }

    /**
     * 绘制条形码
     *
     * @param posX              码起点X
     * @param posY              码起点Y
     * @param width             码宽度
     * @param height            码高度
     * @param barcode_type      条形码类型
     * @param barcode_content   条形码内容
     * @param barcode_width     条形码宽度
     * @param fontSize          文字大小
     * @param direction         方向
     * @param textDistance      文字与条形码距离
     */
    public void drawLabelBarCode(
            float posX,
            float posY,
            float width,
            float height,
            int barcode_type,
            String barcode_content,
            float barcode_width,
            int fontSize,
            float direction,
            int textDistance
    ) {
        JcImageSdkApi.DrawLableBarCode(posX, posY, width, height, barcode_type, barcode_content, barcode_width, fontSize, direction, textDistance);
    }

    /**
     * 绘制图形
     *
     * @param posX          图形起点X
     * @param posY          图形起点Y
     * @param width         图形宽度
     * @param height        图形高度
     * @param type          图形的类型
     * @param border_color  边框色值
     * @param border_width  边框宽度
     * @param border_radius 边框圆角
     * @param filling_color 填充色值
     * @param path          图形路径
     */
    public void drawLabelGraph(
            float posX,
            float posY,
            float width,
            float height,
            int type,
            int border_color,
            float border_width,
            float border_radius,
            int filling_color,
            float[] path
    ) {
        JcImageSdkApi.DrawLableGraph(posX, posY, width, height, type, border_color, border_width, border_radius, filling_color, path);
    }

    /**
     * 绘制线条
     *
     * @param posX  线条起点X
     * @param posY  线条起点Y
     * @param endX  线条端点X
     * @param endY  线条端点Y
     * @param type  线类型
     * @param color 色值
     * @param path  线条路径
     */
    public void drawLabelLine(
            float posX,
            float posY,
            float endX,
            float endY,
            int type,
            int color,
            float[] path
    ) {
        JcImageSdkApi.DrawLableLine(posX, posY, endX, endY, type, color, path);
    }

    /**
     * 生成标签Json
     */
    public byte[] generateLabelJson() {
        return JcImageSdkApi.GenerateLableJson();
    }

    /**
     * 提交标签数据给SDK
     *
     * @param bitmaps    标签数据
     * @param labelJson  标签json串
     */
    public void commitData(List<String> bitmaps, List<String> labelJson) {
        jcapi.commitData(bitmaps, labelJson);
    }

    /**
     * 提交图片数据给SDK
     *
     * @param rotation     rotation of the image in degrees (0, 90, 180 or 270)
     * @param bitmap       标签图片
     * @param width        page width in mm
     * @param height       page height in mm
     * @param quantity     copies of this page
     * @param marginTop    top margin in mm
     * @param marginLeft   left margin in mm
     * @param marginBottom bottom margin in mm
     * @param marginRight  right margin in mm
     * @param rfidString   RFID data to write with the page, or empty for none
     */
    public void commitImageData(
            int rotation,
            Bitmap bitmap,
            float width,
            float height,
            int quantity,
            int marginTop,
            int marginLeft,
            int marginBottom,
            int marginRight,
            String rfidString
    ) {
        jcapi.commitImageData(rotation, bitmap, width, height, quantity, marginTop, marginLeft, marginBottom, marginRight, rfidString);
    }

    /**
     * 图片数据解析
     *
     * @param picPath 图片路径
     * @param json    绘制标签时生成的json
     */
    public Bitmap generatePreviewImage(String picPath, String json) {
        return toBitmap(JcImageSdkApi.generatePrintData(picPath, json));
    }

    /**
     * The image library's print pixels as a two-tone Bitmap; the preview and the label pages of the
     * printers driven through other makers' libraries are made with it.
     */
    static Bitmap toBitmap(ImageParam imageParam) {
        // There is one output pixel per entry of data. createBitmap below needs at least width *
        // height entries (a 384 x 240 image needs 92,160) and throws IllegalArgumentException if
        // there are fewer.
        int[] bitmapData = new int[imageParam.data.length];
        int color;
        for (int i = 0; i < bitmapData.length; i++) {
            // A value of 0 becomes black and every other value becomes white, so the preview is
            // strictly two-tone.
            color = imageParam.data[i] == 0 ? Color.BLACK : Color.WHITE;
            // Rebuilding the color from its own channels gives the same color, fully opaque.
            bitmapData[i] = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
        }
        // 创建黑白图
        Bitmap bw = Bitmap.createBitmap(bitmapData, imageParam.width, imageParam.height, Bitmap.Config.ARGB_8888);
        // The error code and error info are stored in ImageDataInfo, but only the bitmap is
        // returned, so callers of this method never see them.
        ImageDataInfo imageDataInfo = new ImageDataInfo(bw, imageParam.errorCode, imageParam.errorInfo);
        return imageDataInfo.getBitmap();
    }

    /**
     * 设置打印机自动关机时间
     */
    public int setPrinterAutoShutdownTime(int time) {
        // Passes time unchanged to jcapi.setAutoShutdownTime and returns that call's result.
        return jcapi.setAutoShutdownTime(time);
    }

    /**
     * 设置打印总份数
     */
    @Deprecated
    public void setTotalQuantityOfPrints(int quantity) {
        // Kept for older callers and forwards to setTotalPrintQuantity unchanged.
        this.setTotalPrintQuantity(quantity);
    }

    /**
     * 设置打印总份数
     */
    public void setTotalPrintQuantity(int quantity) {
        // The quantity is passed unchanged to jcapi.setPrintQuantity.
        jcapi.setPrintQuantity(quantity);
    }

    /**
     * 返回打印缩放倍数
     */
    public float getPrintScaleMultiplier() {
        // Returns the value of jcapi.getPrintWidth, the print task's dots per mm.
        return jcapi.getPrintWidth();
    }

    /**
     * 返回当前打印机连接的状态
     */
    public int isConnection() {
        // Returns the value of jcapi.getConnectStatus.
        return jcapi.getConnectStatus();
    }

}
