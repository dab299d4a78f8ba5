package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Sets the label size and draws a bitmap at a position. Drawing can also be interrupted.
 */
public interface BitmapSender {
    void setLabelSize(int width, int height) throws IOException;

    void drawImage(int x, int y, Bitmap bitmap) throws IOException, InterruptedException;
}
