/*
 * Prints on a printer at 8 dots per mm with a 576-dot maximum width, through one shared instance.
 * computeImageCrop gets a right-side trim from BitmapFileUtils, rejects images too small for the
 * gap-paper offset, and returns the crop with the offset in the first slot and the trim in the
 * last. sendPageStart sends a page-start instruction carrying 16. If that fails, it sets the print
 * state to 4 and throws 5637. Printing is allowed to start at once, and the total quantity is
 * ignored.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class B3sPrintTask extends BasePrintTask {

    public static volatile B3sPrintTask instance = null;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists. The
     * volatile field makes a fully built instance visible to other threads.
     */
    public static B3sPrintTask getInstance() {
        if (instance == null) {
            synchronized (B3sPrintTask.class) {
                if (instance == null) {
                    instance = new B3sPrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public float getDotsPerMm() {
        return 8;
    }

    @Override
    public int getMaxWidth() {
        return 576;
    }

    @Override
    public int[] computeImageCrop(int labelType, int rotate, double width, double height) {
        // The trim is computed before the offset check, so BitmapFileUtils runs even when the
        // check then throws.
        int trim = BitmapFileUtils.getTrimming(rotate, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());

        //间隙纸垂直偏移mm
        double gapPaperVerticalOffsetMm = getGapForType(labelType);


        // For 90 or 270 rotation, the width must cover the gap offset, else error 6148.
        // Otherwise, the height must cover it, else error 6145. With label types other than 2
        // the offset is 0, so only negative values fail.
        if (rotate == 90 || rotate == 270) {
            if (width < mm2Pix(gapPaperVerticalOffsetMm)) {
                throw new JCPrinter.PrinterException(6148);
            }
        }else{
            if(height < mm2Pix(gapPaperVerticalOffsetMm)){
                throw new JCPrinter.PrinterException(6145);
            }
        }
        // The first slot holds the gap offset as dots, and the last holds the right-side trim. The
        // middle two are always 0.
        return new int[]{mm2Pix(gapPaperVerticalOffsetMm), 0, 0, trim};
    }

    @Override
    public void setTotalQuantityOfPrints(int val) {
    }


    @Override
    public boolean shouldStartPrinting() {
        // Always true, so printing never waits for a condition here.
        return true;
    }

    @Override
    public void sendPageStart() {
        // Any non-zero result counts as failure. The state is set before the throw, so callers
        // that catch 5637 see state 4.
        int ret = DataSend.printPageStartInstructionSend(outputStream, inputStream, 16, callback);
        if (ret != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        } else {
            SdkLog.info("B3SPrintTask", "sendPageStart", "页开始成功");
        }
    }

    /**
     * Only label type 2 gets an offset of 6 mm. Every other type, including unknown ones, gets 0.
     */
    public double getGapForType(int labelType) {
        double gapPaperOffset = 0;
        if (labelType == 2) {
            // 纸张偏移6mm
            gapPaperOffset = 6;
        }
        return gapPaperOffset;
    }

}
