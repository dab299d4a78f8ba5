/*
 * Converts Android bitmaps to base64 text and back, with PNG inside so the round trip keeps every
 * pixel. A null input gives null in both directions, and text that is not valid base64 gives null
 * rather than an exception.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmaps as base64 text (PNG inside), the form the image library takes and returns.
 */
public class Base64BitmapUtil {

    private Base64BitmapUtil() {
    }

    /**
     * PNG-encodes the bitmap and returns it as base64 without line breaks; null for a null bitmap.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the encoder ignores the quality value 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the text on one line; the DEFAULT flag would insert a newline every 76
        // characters.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes base64 image text into a bitmap; null when the text is null or not an image.
     */
    public static Bitmap base64ToBitmap(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on bad padding, and the catch below
            // turns that into null. decodeByteArray itself returns null for bytes that are not an
            // image.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
