/*
 * A separate shared instance of the 384-dot task that repeats the parent's page-size and crop
 * logic. It inherits getMaxWidth, getDotsPerMm and mmFromMode. Its own static instance hides the
 * parent's, so the two getInstance methods return different objects.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class Wide384PrintTaskB extends Wide384PrintTask {

	public static Wide384PrintTaskB instance;

	public static Wide384PrintTaskB getInstance() {
		if (instance == null) {
			synchronized (Wide384PrintTaskB.class) {
				if (instance == null) {
					instance = new Wide384PrintTaskB();
				}
			}
		}
		return instance;
	}

	@Override
	public void sendPageHeight(PageData pageData) {
		int pageHeight = pageData.height;
		int pageWidth = pageData.width;
		// As in the parent, a 500-dot-wide page is reported as 384.
		pageWidth = Math.min(384, pageWidth);

		int result = DataSend.sendPageSize(pageHeight, pageWidth, outputStream, inputStream, callback);
		if (result != 0) {
			throw new JCPrinter.PrinterException(0x160A);
		}
	}

	@Override
	public int[] computeImageCrop(int mode, int angle, double width, double height) {
		// The side trim fills elements 1 and 3, and mode picks element 2 through mmFromMode.
		int trim = BitmapFileUtils.getTrimming(angle, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getMaxWidth());
		if (trim > 0) {
			// getMaxWidth is the inherited 384, and mmFromMode gives 1 mm only for mode 2.
			return new int[]{0, trim, mm2Pix(mmFromMode(mode)), trim};
		} else {
			return new int[]{0, 0, mm2Pix(mmFromMode(mode)), 0};
		}
	}
}
