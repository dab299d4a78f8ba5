/*
 * Splits a byte stream into frames. Each frame is 0x55 0x55, a type byte, an unsigned length, the
 * data, an XOR checksum and 0xAA 0xAA. parseFrames keeps every frame whose end marks and checksum
 * match, and stores its type and a copy of its data.
 */
package com.melbebex.www.jcprintersdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrinterFrame {

    public byte type;

    public byte[] payload;

    public PrinterFrame(byte type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public static PrinterFrame[] parseFrames(byte[] bytes) {
        if (bytes == null) {
            return new PrinterFrame[0];
        }
        try {
            List<PrinterFrame> frames = new ArrayList<>();
            // readStartIndex、readEndIndex、readDataLenIndex为读取数组下标
            // 定义读取帧起始下标
            int readStartIndex = 0;
            // 定义读取帧结束下标
            int readEndIndex;
            // 定义数据域长度下标
            int readDataLenIndex;
            // The bound stops at the last place an 8-byte frame fits: two start bytes, type,
            // length, one data byte, checksum and two end bytes.
            for (int i = 0; i <= bytes.length - 8; i++) {
                // 起始标志判断
                if ((bytes[i] == 0x55) && (bytes[i + 1] == 0x55)) {
                    // 数据域长度
                    readDataLenIndex = i + 3;
                    // The length is read unsigned (1 to 255); a zero length is no frame.
                    int dataLen = bytes[readDataLenIndex] & 0xFF;
                    if (dataLen > 0) {
                        // 找结束标志下标
                        readEndIndex = readDataLenIndex + 1 + dataLen + 1;
                        // A declared length running past the array is a cut frame and is skipped.
                        if (readEndIndex + 1 < bytes.length
                                && bytes[readEndIndex] == (byte) 0xAA
                                && bytes[readEndIndex + 1] == (byte) 0xAA) {
                            // 求解校验和是否一致
                            byte bCheckSum = (byte) (bytes[i + 2] ^ bytes[readDataLenIndex]);
                            // XORs type, length and every data byte. For example, type 0x01,
                            // length 1 and data 0x05 give 0x05.
                            for (int j = 0; j < dataLen; j++) {
                                bCheckSum ^= bytes[i + 4 + j];
                            }
                            int checkIndex = i + 4 + dataLen;
                            if (bCheckSum == bytes[checkIndex]) {
                                // 将符合要求的数据域存储
                                readStartIndex = i + 4;
                                readEndIndex = readStartIndex + dataLen;
                                // Scanning goes on byte by byte after a match, so a 0x55 0x55 pair
                                // inside a payload is also tried as a frame.
                                frames.add(new PrinterFrame(bytes[i + 2],
                                        Arrays.copyOfRange(bytes, readStartIndex, readEndIndex)));
                            }
                        }
                    }
                }
            }
            return frames.toArray(new PrinterFrame[frames.size()]);
        } catch (Exception e) {
            // Any exception drops the frames found so far and returns an empty array.
            return new PrinterFrame[0];
        }
    }

}
