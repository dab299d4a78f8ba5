/*
 * Turns a four-bytes-per-pixel page buffer into one byte per dot, applies the crop and margins,
 * and packs the result into PageData. colorMode picks the packing path in createPageData: single
 * colour through ImageDataUtil, any other mode through BitmapMoreColorUtil. setColorMode also
 * picks maxPacket, and sendStartJob sends colorMode with the job start, so the mode must be set
 * before a job starts. createPageData reports its own failures through printState and the callback
 * and returns null, which generatePageData passes on. onPageRecord pulls an optional time byte out
 * of a page record reply.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ImageParam;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapMoreColorUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * v4协议打印逻辑基类
 */
public abstract class ColorPrintTask extends ProtocolV3PrintTask {

    /**
     * 0 means single colour, where every dot is white (-1) or black (0). Any other value adds red
     * (1) and selects the multi-colour packer.
     */
    public int colorMode;

    /**
     * 根据颜色模式生成页面数据
     */
    @Override
    public PageData createPageData(byte[] buffer, int width, int height, boolean mergeRows, boolean fixHead) {
        // Errors are not thrown from here. Each failure sets state 3, reports a code and falls
        // through to return null.
        try {
            if (colorMode == 0) {
                return ImageDataUtil.createPageData(buffer, width, height, packetSize,
                        getMaxWidth(), mergeRows, fixHead);
            }
            return BitmapMoreColorUtil.generatePageData(buffer, width, height, packetSize,
                    getMaxWidth(), mergeRows);
        } catch (JCPrinter.PrinterException e) {
            printState.set(3);
            // A PrinterException keeps its own code. Any other exception is reported as 0x1A00.
            callback.onError(e.errorCode);
        } catch (Exception e) {
            printState.set(3);
            callback.onError(0x1A00);
        }

        return null;
    }

    /**
     * 设置颜色模式，0为单色
     */
    public void setColorMode(int colorMode) {
        // A non-zero mode reads twoColorMaxPacket at call time, so setTwoColorMaxPacket must come
        // first to take effect.
        if (colorMode == 0) {
            // Mode 0 restores the packet limit held in initialMaxPacket.
            maxPacket = initialMaxPacket;
        } else {
            maxPacket = twoColorMaxPacket;
        }
        this.colorMode = colorMode;
    }

    @Override
    public Object generatePageData(int printerOrientation, byte[] buffer, int width, int height, int marginTop, int marginLeft, int marginBottom, int marginRight, int pageOrientation) {
        // Each pixel takes four bytes. For example, width 10 and height 2 need at least 80 bytes,
        // otherwise 0x1A00 is thrown before any cropping.
        if (buffer.length < width * 4 * height) {
            throw new JCPrinter.PrinterException(0x1A00);
        }

        // The crop array is read as {top rows, left columns, bottom rows, right columns}. For
        // example, width 400 with crop {0,8,0,8} gives right = 392 and keeps columns 8 to 391, so
        // 384 dots per row.
        int[] crop = computeImageCrop(printerOrientation, 0, width, height);
        int right, bottom;
        right = width - crop[3];
        bottom = height - crop[2];
        // The buffer holds exactly one byte for each pixel inside the crop, filled row by row
        // below.
        ByteBuffer dst = ByteBuffer.allocate((right - crop[1]) * (bottom - crop[0]));

        // This runs after allocation but before any pixel is read. A negative margin, or margins
        // whose sum is larger than the width or height, throws 0x1500.
        if (marginLeft + marginRight > width || marginTop + marginBottom > height || marginTop < 0 || marginLeft < 0 || marginBottom < 0 || marginRight < 0) {
            throw new JCPrinter.PrinterException(0x1500);
        }

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Pixels outside the crop write nothing, so the output row length equals right -
                // crop[1].
                if (col < crop[1] || col >= right || row < crop[0] || row >= bottom)
                    continue;
                // Margins are measured inward from the crop edges. Pixels inside the crop but
                // within a margin are written as -1, the same value as white.
                if (col >= crop[1] + marginLeft && col < right - marginRight && row >= crop[0] + marginTop && row < bottom - marginBottom) {
                    byte color = -1;
                    int idx = (row * width + col) * 4;
                    try {
                        // The first byte of each pixel is not read. Only the next three bytes
                        // decide the colour, and -1 is the signed form of 0xFF.
                        byte r = buffer[idx + 1];
                        byte g = buffer[idx + 2];
                        byte b = buffer[idx + 3];

                        // In single colour, only three 0xFF bytes give white and anything else
                        // gives black. In two-colour mode, (0xFF,0,0) gives 1, three zero bytes
                        // give 0, all-0xFF gives -1, and every other colour gives black.
                        if (colorMode == 0) {
                            color = (r == -1 && g == -1 && b == -1) ? (byte) -1 : 0;
                        } else {
                            if (r == -1 && g == -1 && b == -1) {
                                color = -1;
                            } else if (r == 0 && g == 0 && b == 0) {
                                color = 0;
                            } else if (r == -1 && g == 0 && b == 0) {
                                color = 1;//红色
                            } else {
                                color = 0;
                            }
                        }
                    } catch (Exception ex) {
                    }
                    dst.put(color);
                } else {
                    dst.put((byte) -1);
                }
            }
        }

		final ImageParam imageParam = new ImageParam();
		// This equals right - crop[1], the row length used to fill dst, and the height matches in
		// the same way.
		imageParam.width = width - crop[1] - crop[3];
		imageParam.height = height - crop[0] - crop[2];
		imageParam.data = dst.array();

		SdkLog.debug(BasePrintTask.class.getSimpleName(), "generatePageData", "pageHeight is " + imageParam.height);


        // A crop that leaves no dots, or a result wider than getMaxWidth, throws 0x1803.
        if (imageParam.width <= 0 || imageParam.height <= 0 || imageParam.width > getMaxWidth())
            throw new JCPrinter.PrinterException(0x1803);

        /* 生成打印数据 */
        PageData page = createPageData(imageParam.data, imageParam.width, imageParam.height, false, true);
        // createPageData has already reported the failure.
        if (page == null) {
            return null;
        }
        // Millimetre sizes use the width and height before cropping. For example, 400 dots at 8
        // dots per mm gives 50.
        page.wMm = width / getDotsPerMm();
        page.hMm = height / getDotsPerMm();
        page.height = imageParam.height;
        page.width = imageParam.width;
        // The page keeps the one-byte-per-dot array built above, alongside what createPageData
        // produced.
        page.data = imageParam.data;
        page.orientation = 0;

        return page;
    }

    @Override
    public void sendStartJob() {
        // The start instruction is skipped when the job is already in state 1. A non-zero reply
        // throws 0x902 before the state changes.
        if (printState.get() != 1) {
            int result = DataSend.printStartInstructionSendV4(outputStream, inputStream, totalPrints, colorMode);
            if (result != 0) {
                throw new JCPrinter.PrinterException(0x902);
            }
        }
        SdkLog.info("ProtocolV4PrinterTask", "sendPrintStart", "设置为PRINT_STATE_START");
        printState.set(1);
    }

    @Override
    public void onPageRecord(HashMap result, byte[] data, int index, int length) {
        //解析时间
        if (length > 8) {
            // The length byte of the time field sits 12 bytes after index. For example, with index
            // 0 and data[12] = 3, the time byte is data[16], read only when length is more than
            // 12.
            int timeLengthIndex = index + 8 + 4;
            try {
                // A read past the end of data is caught below. In that case result gets no "time"
                // entry.
                if (length > data[timeLengthIndex] + 9) {
                    int timeIndex = timeLengthIndex + data[timeLengthIndex] + 1;
                    if (data.length > timeIndex) {
                        result.put("time", data[timeIndex]);
                        SdkLog.debug("ProtocolV4PrinterTask", "resolveTime", "时间：" + data[timeIndex]);
                    }
                }
            } catch (Exception ex) {
                SdkLog.debug("ProtocolV4PrinterTask", "resolveTime", "未解析到时间");
            }
        }
    }

    /**
     * 设置非单色模式下使用的参数
     */
    public void setTwoColorMaxPacket(int twoColorMaxPacket) {
        // The value only takes effect on the next setColorMode call with a non-zero mode.
        this.twoColorMaxPacket = twoColorMaxPacket;
    }
}
