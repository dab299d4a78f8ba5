package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Sends a size and a bitmap. Sending the bitmap can also be interrupted.
 */
public interface BitmapSender {
    void sendSize(int width, int height) throws IOException;

    void sendBitmap(int width, int height, Bitmap bitmap) throws IOException, InterruptedException;
}
