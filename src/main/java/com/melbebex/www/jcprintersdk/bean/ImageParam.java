/*
 * Mutable holder; nothing here checks that data matches width times height.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * Print pixels of one page: width and height in dots and the pixel bytes.
 */
public class ImageParam {
    public int width;
    public int height;
    public byte[] data;
}
