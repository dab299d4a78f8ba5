/*
 * Singleton print task that writes each page data block to the output stream, then sleeps for a
 * delay computed from a count byte in that block.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DirectPrinter extends D11PrintTask {
    public static DirectPrinter instance = null;

    public static DirectPrinter getInstance() {
        if (instance == null) {
            synchronized (DirectPrinter.class) {
                if (instance == null) instance = new DirectPrinter();
            }
        }
        return instance;
    }

    /**
     * Ignores the software version and always sends the clear instruction.
     */
    @Override
    public int clearPrintBufferIfSupported(String printerSoftwareVersion, OutputStream mOutputStream, InputStream inputStream, PrintCallback callback) {
        return DataSend.allowPrintClearInstructionSend(mOutputStream, inputStream, callback);
    }

    @Override
    public void writeChunk(PageData.DataBlock dataBlock) {
        try {
            DataSend.writeData(outputStream, dataBlock.data);
            SystemClock.sleep(computeDelay(dataBlock));
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(Constant.ErrorCode.COMMUNICATION_EXCEPTION);
        }
    }

    /**
     * 发送数据块后的等待时间（毫秒）
     */
    public final long computeDelay(PageData.DataBlock dataBlock) {
        // The count is read from byte 6 when byte 2 is -124, otherwise from byte 9. A count of 1
        // waits 1 ms; any other count n waits n/2+1 ms with integer division, so 7 gives 4 and 0
        // gives 1.
        long byteNumber = (dataBlock.data[2] == -124) ? ByteUtil.byte2int(dataBlock.data[6]) : ByteUtil.byte2int(dataBlock.data[9]);
        return (byteNumber != 1 ? byteNumber / 2 + 1 : byteNumber);
    }
}
