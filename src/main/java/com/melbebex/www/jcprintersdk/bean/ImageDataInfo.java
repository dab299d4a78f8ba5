/*
 * Immutable pairing of a preview bitmap with an error code and its text; only the bitmap has a
 * getter, and the other two are read as fields.
 */
package com.melbebex.www.jcprintersdk.bean;

import android.graphics.Bitmap;

/**
 * A generated preview together with the image library's error code and text.
 */
public class ImageDataInfo {
    public final Bitmap bitmap;
    public final int errorCode;
    public final String errorInfo;

    public ImageDataInfo(Bitmap bitmap, int errorCode, String errorInfo) {
        this.bitmap = bitmap;
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
