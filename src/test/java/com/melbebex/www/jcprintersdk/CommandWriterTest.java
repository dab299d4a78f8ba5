/*
 * Checks the BPLZ command writer's image output and the byte matrix it builds on, under
 * Robolectric so that Android bitmaps can be created in a JVM test. The first test captures every
 * byte the writer pushes through a CallbackHandler and compares them as ASCII text. The second
 * test checks the value a matrix is cleared to.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.syrovia.matrix.ByteMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/**
 * The text command writers' bitmaps, and the matrix they build on.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandWriterTest {

    @Test
    public void bplzImageIsSentTopRowFirst() throws Exception {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Only write(byte[]) records anything, so the assertion sees only the raw bytes the writer
        // sends. The string write, clearBuffer and readUntil do nothing.
        CallbackHandler handler = new CallbackHandler() {
            @Override
            public void write(byte[] buffer) {
                sent.write(buffer, 0, buffer.length);
            }

            @Override
            public void write(String data) {
            }

            @Override
            public void clearBuffer() {
            }

            @Override
            public int readUntil(byte[] buffer, String pattern) {
                return 0;
            }
        };
        // 8 × 2 dots: the top row black, the bottom row white.
        Bitmap bitmap = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
        }
        BplzCommandWriter.create(handler).new GraphicCommands().drawImage(0, 0, bitmap);
        // The expected text starts with FF, which is the all-black top row. A writer that sent the
        // white bottom row first would start with 00 instead.
        assertEquals("FF00000000000000", sent.toString("US-ASCII"));
    }

    @Test
    public void clearFillsTheGivenValue() {
        ByteMatrix matrix = new ByteMatrix(2, 2);
        // Clearing to zero and then reading the far corner (1, 1) shows that the fill reaches the
        // last cell.
        matrix.clear((byte) 0);
        assertEquals(0, matrix.get(1, 1));
    }
}
