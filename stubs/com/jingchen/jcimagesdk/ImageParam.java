/*
 * Stand-in for the image library's result type: a plain holder written from the SDK's callers,
 * not the real library.
 */
package com.jingchen.jcimagesdk;

/**
 * Print pixels made by {@link JcImageSdkApi#generatePrintData(String, String)}: one byte per pixel,
 * row by row, 0 for a dot and -1 (0xFF) for white. errorCode is 0 on success; otherwise data is
 * null and errorInfo says why.
 */
public class ImageParam {
    public int width;
    public int height;
    public byte[] data;
    public int errorCode;
    public String errorInfo;

    public ImageParam() {
    }
}
