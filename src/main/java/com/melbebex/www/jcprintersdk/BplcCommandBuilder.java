package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.snbc.sdk.barcode.enumeration.PaperMode;
import com.snbc.sdk.barcode.enumeration.PrintMethod;
import com.snbc.sdk.barcode.enumeration.PrinterDirection;
import com.snbc.sdk.exception.BarFunctionNoSupportException;
import com.snbc.sdk.unit.PrnUnit;

import java.io.IOException;
import java.util.Arrays;

/**
 * Builds and sends BPLC printer commands.
 */
public class BplcCommandBuilder {

    /**
     * Every command and read goes through this connection, so it must be non-null before any
     * writer or read is used.
     */
    public CallbackHandler connection = null;

    public int currentPosition;
    public int spacing;
    public int copies;

    /**
     * A new builder prints one copy with no spacing. setLabelSize and drawImage read both values.
     */
    public BplcCommandBuilder(CallbackHandler conn) {
        PrnUnit unit = PrnUnit.Dot;
        copies = 1;
        spacing = 0;
        connection = conn;
    }

    public static BplcCommandBuilder create(CallbackHandler conn) {
        return new BplcCommandBuilder(conn);
    }

    @Override
    public String toString() {
        return "BPLC";
    }

    /**
     * Sends the command plus CRLF, reads up to CRLF, and parses four hex digits. An empty or
     * failed read throws IllegalArgumentException. Non-hex digits throw NumberFormatException.
     */
    public int readHexResponse(String command) throws IOException {
        connection.write(command);
        connection.write("\r\n");

        byte[] resp = new byte[1024];
        int nResponseLength  = connection.readUntil( resp,"\r\n");
        if(nResponseLength<=0) {
            throw new IllegalArgumentException();
        }

        byte[] hexDigits= new byte[4];
        // For a 10-byte reply, the digits are bytes 4 to 7, which is six bytes back from the end.
        // For 6 bytes or fewer, the first four bytes are used.
        if(nResponseLength>6) {
            System.arraycopy(resp, nResponseLength-6, hexDigits,0,4);
        }else{
            System.arraycopy(resp, 0 ,hexDigits,0,4);
        }

        return Integer.valueOf(new String(hexDigits),16);
    }

    public class ToneAndModeWriter implements PrinterSettingsSender {

        /**
         * set print darkness
         *
         * @param darkness darkness level, clamped to 0 - 30
         * @throws IOException           connection failed
         */
        @Override
        public void setDarkness(int darkness) throws IOException {
            // Levels 1 to 29 map linearly: 15 gives 50 and 29 gives 190. 30 and above sends 200. 0
            // and below sends -99.
            int tone = 0;
            if (darkness >= 30) {
                tone = 200;
            } else if (darkness <= 0) {
                tone = -99;
            } else {
                tone = darkness * 10 - 100;
            }

            connection.write(String.format("! U1 TONE %d\r\n", tone));
        }

        /**
         * set paper mode
         *
         * @param mode specified paper mode
         * @throws IOException           connection failed
         * @see {@link com.snbc.sdk.barcode.enumeration.PaperMode}
         */
        @Override
        public void setPaperMode(PaperMode mode) throws IOException {
            String command = null;
            // Any mode other than WebSensing or Continue, null included, sends the M setting.
            if (mode == PaperMode.WebSensing) {
                command = "! U1 MN W 0\r\n";
            } else if (mode == PaperMode.Continue) {
                command = "! U1 MN N 0\r\n";
            } else {
                command = "! U1 MN M 0\r\n";
            }
            connection.write(command);
        }

        /**
         * set print direction
         *
         * @param direction specify print direction
         * @throws IOException           connection failed
         * @see {@link com.snbc.sdk.barcode.enumeration.PrinterDirection}
         */
        @Override
        public void setPrintDirection(PrinterDirection direction) throws IOException {
            String command = null;

            // Anything other than Normal, null included, selects the inverted orientation.
            if (direction == PrinterDirection.Normal) {
                command = "! U1 PRINT-ORIENT N\r\n";
            } else {
                command = "! U1 PRINT-ORIENT I\r\n";
            }

            connection.write(command);
        }
    }

    public class PrintMethodReader implements PrinterQuery {

        /**
         * get print method
         *
         * @return the print method now.
         * @throws IOException connection failed
         * @see {@link com.snbc.sdk.barcode.enumeration.PrintMethod}
         */
        @Override
        public PrintMethod getPrintMethod() throws IOException {
            String command = "~~WN00@eep,r,0D,0,1~";

            int nMethod = readHexResponse(command);

            // The hex reply is used as an ordinal. A value outside PrintMethod's range throws
            // ArrayIndexOutOfBoundsException.
            return PrintMethod.values()[nMethod];
        }
    }

    public class GraphicsWriter implements BitmapSender {
        /**
         * Send Command
         *
         * @param p1
         * @param p2
         * @param p3
         * @param p4
         * @param p5
         * @throws IOException
         */
        public void sendCommand(int p1, int p2, int p3, int p4, int p5) throws IOException  {
            // Writes the five values space-separated after "!" and ends the line with CRLF.
            connection.write(String.format("! %d %d %d %d %d\r\n", p1, p2, p3, p4, p5));
        }

        /**
         * Send Size
         *
         * @param yWidth object pixel width unit is dot
         * @param hHeight object dot height unit is dot
         * @throws IOException
         */
        @Override
        public void setLabelSize(int yWidth, int hHeight) throws IOException {
            //send total number of object must be mul
            int tempTotal = (getCopies() - 1) * getSpacing() + getCopies() * yWidth;

            // Send ! 0 200 200 height 1 command to printer
            sendCommand(0, 200, 200, hHeight, 1);

            // Send IN-DOTS command to printer
            connection.write(String.format("IN-DOTS\r\nPW %d\r\n", tempTotal));

            // send PH command to printer
            connection.write(String.format("PH %d\r\n", hHeight));

            //remember current position, increase this %copies times
            setCurrentPosition(yWidth);
        }

        /**
         * send bitmap
         *
         * @param xTopPosition height offset
         * @param yLeftPosition  width offset
         * @param data          bitmap data which send
         * @throws IOException  connection failed
         * @throws IllegalArgumentException invalid argument caused by data null
         */
        @Override
        public void drawImage(int xTopPosition, int yLeftPosition, Bitmap data) throws IOException {
            // check bitmap data nullable
            if (data == null) {
                throw new IllegalArgumentException();
            }

            // Counted in dots here: rows are padded to a multiple of 32 dots, which is 4 bytes. A
            // 100-dot width pads to 128 dots, so 16 bytes per row.
            final int DWORD_SIZE_BYTES = 32;

            int nWidth = data.getWidth();
            int nHeight = data.getHeight();

            // data must be 4 byte alignment
            int nRemainder = nWidth % DWORD_SIZE_BYTES;
            int nAlignedWidth = 0;
            if (nRemainder > 0) {
                nAlignedWidth = nWidth + DWORD_SIZE_BYTES - nRemainder;
            } else {
                nAlignedWidth = nWidth;
            }
            int nAlignedBytesWidth = nAlignedWidth / 8;

            // allocate buffer size
            int nBufferBytes = nAlignedBytesWidth * nHeight;
            // One bit per dot, nAlignedBytesWidth bytes per row.
            byte[] os = new byte[ nBufferBytes ];
            Arrays.fill( os, (byte)0 );

            //hex data size = 2 * bitmap size
            int nResult;
            // Each byte becomes two ASCII hex characters, so the output is twice the buffer size.
            byte[] btPrintData = new byte[ nBufferBytes * 2 ];
            byte bt2HexBuff[] = { 0x30 , 0x31 , 0x32 , 0x33 , 0x34 , 0x35 , 0x36 , 0x37 , 0x38 , 0x39 , 0x41 , 0x42 , 0x43 , 0x44 , 0x45 , 0x46 };

            // A negative result from pack aborts before anything is written to the connection.
            nResult = new BitmapPacker().pack( data, os );
            if ( nResult < 0 ) {
                throw new IllegalArgumentException();
            }

            // Inverting sets the padding bits too. The next loop clears them again.
            for ( int i = 0; i < os.length; ++i) {
                os[i] = ( byte)(~os[i]);
            }

            // Forces the padding bits past nWidth to 0 in every row. For width 100 that is bits
            // 100 to 127. Bit index 3 gives mask 255 - 16 = 0xEF.
            for ( int j = 0; j < nHeight; ++j) {
                for ( int k = nWidth; k < nAlignedBytesWidth * 8; ++k) {
                    int nByteWidthIdx = k / 8; // which byte
                    int nBitWidthIdx  = k % 8;  // which bit
                    byte mask = (byte)( 255 - ( 0x01 << ( 7 - nBitWidthIdx ) ) );
                    os[ nAlignedBytesWidth * j + nByteWidthIdx ] &= mask;
                }
            }

            for(int l=0; l < nHeight/2; l++) {
                byte[] bBuffer = new byte[nAlignedBytesWidth];
                System.arraycopy(os, l * nAlignedBytesWidth, bBuffer, 0, nAlignedBytesWidth);
                System.arraycopy(os, (nHeight-l-1) * nAlignedBytesWidth, os, l * nAlignedBytesWidth, nAlignedBytesWidth);
                System.arraycopy(bBuffer, 0, os, (nHeight-l-1) * nAlignedBytesWidth, nAlignedBytesWidth);
            }

            // Splits each byte into high and low nibbles. The & 0x0f after the signed shift drops
            // the sign-extended bits, so 0xA5 still yields indexes 10 and 5.
            for ( int i = 0; i < os.length; ++i) {
                byte btChangeLow = os[i];
                byte btChangeHigh = os[i];
                int nIdx = i * 2;
                btChangeHigh = (byte)(btChangeHigh >> 4);
                btChangeHigh = (byte)(btChangeHigh & 0x0f);
                btPrintData[nIdx]   = bt2HexBuff[ btChangeHigh ];
                btPrintData[nIdx+1] = bt2HexBuff[ (byte) (btChangeLow & 0x0f) ];
            }

            // Writes the same image once per copy. Each copy after the first moves xTopPosition by
            // spacing plus the width stored by setLabelSize. Without an earlier setLabelSize, that width
            // is 0.
            for (int i = 0; i < getCopies(); i++) {
                if (i > 0) {
                    xTopPosition += (getSpacing() + getCurrentPosition());
                }

                // Header values are bytes per row, rows, then x and y. The hex data and CRLF
                // follow.
                connection.write(String.format("EG %d %d %d %d ", nAlignedBytesWidth, nHeight, xTopPosition, yLeftPosition));
                connection.write(btPrintData);
                connection.write(new String("\r\n"));

                String.format("Data Length is %d", nBufferBytes * 2);
            }
        }
    }

    /**
     * FORM send class
     * default use ! or form
     */
    public class FormWriter implements PageSender {

        /**
         * send FORM, and PRINT..
         *
         * @param height page height, unit dots
         * @param direction 0 or 90
         * @throws IOException  connection failed
         */
        @Override
        public void print(int height, int direction) throws IOException {
            // Direction 0 sends PRINT90 and every other value sends PRINT. height is not used.
            if (0 == direction) {//rotational_angle = 0
                connection.write(new String("FORM\r\n"));
                connection.write(new String("PRINT90\r\n"));
            } else {//rotational_angle = 90
                connection.write(new String("FORM\r\n"));
                connection.write(new String("PRINT\r\n"));
            }
        }

        /**
         * Not supported.
         * @throws BarFunctionNoSupportException
         */
        @Override
        public void initialize() throws BarFunctionNoSupportException {
            // Always throws. Callers cannot open a page through this class.
            throw new BarFunctionNoSupportException("Not Supported");
        }

        /**
         * Not supported.
         * @throws IOException
         */
        @Override
        public void cancel() throws IOException {
            // Always throws, as an IOException rather than the unsupported-function exception
            // initialize uses.
            throw new IOException("Not Supported");
        }
    }

    public class UnusedWriter implements PrinterMarker {

    }

    public class UnusedReader implements ListenerT {

    }

//---------------------------------Property---------------------------------------
private int getCurrentPosition(){
    return currentPosition;
}

    /**
     * Holds the object width from setLabelSize, which drawImage uses as the step between copies.
     */
    private void setCurrentPosition(int nwidth){
        currentPosition = nwidth;
    }

    private int getCopies(){
        return copies;
    }

    private int getSpacing(){
        return spacing;
    }

}
