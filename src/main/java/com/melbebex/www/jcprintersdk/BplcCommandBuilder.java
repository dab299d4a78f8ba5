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

    public int labelWidth;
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
         * @param offset               horizontal offset of the label, dots
         * @param horizontalResolution horizontal resolution, dots per inch
         * @param verticalResolution   vertical resolution, dots per inch
         * @param height               label height, dots
         * @param quantity             number of labels to print
         * @throws IOException
         */
        public void sendCommand(int offset, int horizontalResolution, int verticalResolution, int height, int quantity) throws IOException  {
            // Writes the five values space-separated after "!" and ends the line with CRLF.
            connection.write(String.format("! %d %d %d %d %d\r\n", offset, horizontalResolution, verticalResolution, height, quantity));
        }

        /**
         * Send Size
         *
         * @param width object pixel width unit is dot
         * @param height object dot height unit is dot
         * @throws IOException
         */
        @Override
        public void setLabelSize(int width, int height) throws IOException {
            // print width: the copies side by side, spacing between them
            int totalWidth = (getCopies() - 1) * getSpacing() + getCopies() * width;

            // Send ! 0 200 200 height 1 command to printer
            sendCommand(0, 200, 200, height, 1);

            // Send IN-DOTS command to printer
            connection.write(String.format("IN-DOTS\r\nPW %d\r\n", totalWidth));

            // send PH command to printer
            connection.write(String.format("PH %d\r\n", height));

            //remember the label width, the step between copies in drawImage
            setLabelWidth(width);
        }

        /**
         * send bitmap
         *
         * @param x       horizontal position of the first copy, dots
         * @param y       vertical position, dots
         * @param bitmap  bitmap data which send
         * @throws IOException  connection failed
         * @throws IllegalArgumentException invalid argument caused by bitmap null
         */
        @Override
        public void drawImage(int x, int y, Bitmap bitmap) throws IOException {
            // check bitmap data nullable
            if (bitmap == null) {
                throw new IllegalArgumentException();
            }

            // Counted in dots here: rows are padded to a multiple of 32 dots, which is 4 bytes. A
            // 100-dot width pads to 128 dots, so 16 bytes per row.
            final int DWORD_SIZE_BITS = 32;

            int nWidth = bitmap.getWidth();
            int nHeight = bitmap.getHeight();

            // data must be 4 byte alignment
            int nRemainder = nWidth % DWORD_SIZE_BITS;
            int nAlignedWidth = 0;
            if (nRemainder > 0) {
                nAlignedWidth = nWidth + DWORD_SIZE_BITS - nRemainder;
            } else {
                nAlignedWidth = nWidth;
            }
            int nAlignedBytesWidth = nAlignedWidth / 8;

            // allocate buffer size
            int nBufferBytes = nAlignedBytesWidth * nHeight;
            // One bit per dot, nAlignedBytesWidth bytes per row.
            byte[] packed = new byte[ nBufferBytes ];
            Arrays.fill( packed, (byte)0 );

            //hex data size = 2 * bitmap size
            int nResult;
            // Each byte becomes two ASCII hex characters, so the output is twice the buffer size.
            byte[] btPrintData = new byte[ nBufferBytes * 2 ];
            byte hexDigits[] = { 0x30 , 0x31 , 0x32 , 0x33 , 0x34 , 0x35 , 0x36 , 0x37 , 0x38 , 0x39 , 0x41 , 0x42 , 0x43 , 0x44 , 0x45 , 0x46 };

            // A negative result from pack aborts before anything is written to the connection.
            nResult = new BitmapPacker().pack( bitmap, packed );
            if ( nResult < 0 ) {
                throw new IllegalArgumentException();
            }

            // Inverting sets the padding bits too. The next loop clears them again.
            for ( int i = 0; i < packed.length; ++i) {
                packed[i] = ( byte)(~packed[i]);
            }

            // Forces the padding bits past nWidth to 0 in every row. For width 100 that is bits
            // 100 to 127. Bit index 3 gives mask 255 - 16 = 0xEF.
            for ( int j = 0; j < nHeight; ++j) {
                for ( int k = nWidth; k < nAlignedBytesWidth * 8; ++k) {
                    int nByteWidthIdx = k / 8; // which byte
                    int nBitWidthIdx  = k % 8;  // which bit
                    byte mask = (byte)( 255 - ( 0x01 << ( 7 - nBitWidthIdx ) ) );
                    packed[ nAlignedBytesWidth * j + nByteWidthIdx ] &= mask;
                }
            }

            for(int l=0; l < nHeight/2; l++) {
                byte[] bBuffer = new byte[nAlignedBytesWidth];
                System.arraycopy(packed, l * nAlignedBytesWidth, bBuffer, 0, nAlignedBytesWidth);
                System.arraycopy(packed, (nHeight-l-1) * nAlignedBytesWidth, packed, l * nAlignedBytesWidth, nAlignedBytesWidth);
                System.arraycopy(bBuffer, 0, packed, (nHeight-l-1) * nAlignedBytesWidth, nAlignedBytesWidth);
            }

            // Splits each byte into high and low nibbles. The & 0x0f after the signed shift drops
            // the sign-extended bits, so 0xA5 still yields indexes 10 and 5.
            for ( int i = 0; i < packed.length; ++i) {
                byte btChangeLow = packed[i];
                byte btChangeHigh = packed[i];
                int nIdx = i * 2;
                btChangeHigh = (byte)(btChangeHigh >> 4);
                btChangeHigh = (byte)(btChangeHigh & 0x0f);
                btPrintData[nIdx]   = hexDigits[ btChangeHigh ];
                btPrintData[nIdx+1] = hexDigits[ btChangeLow & 0x0f ];
            }

            // Writes the same image once per copy. Each copy after the first moves x by
            // spacing plus the width stored by setLabelSize. Without an earlier setLabelSize, that width
            // is 0.
            for (int i = 0; i < getCopies(); i++) {
                if (i > 0) {
                    x += (getSpacing() + getLabelWidth());
                }

                // Header values are bytes per row, rows, then x and y. The hex data and CRLF
                // follow.
                connection.write(String.format("EG %d %d %d %d ", nAlignedBytesWidth, nHeight, x, y));
                connection.write(btPrintData);
                connection.write("\r\n");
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
                connection.write("FORM\r\n");
                connection.write("PRINT90\r\n");
            } else {//rotational_angle = 90
                connection.write("FORM\r\n");
                connection.write("PRINT\r\n");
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
private int getLabelWidth(){
    return labelWidth;
}

    /**
     * Holds the object width from setLabelSize, which drawImage uses as the step between copies.
     */
    private void setLabelWidth(int width){
        labelWidth = width;
    }

    private int getCopies(){
        return copies;
    }

    private int getSpacing(){
        return spacing;
    }

}
