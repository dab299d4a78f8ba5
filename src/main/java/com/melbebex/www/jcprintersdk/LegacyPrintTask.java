/*
 * A RfidPrinterInfo subclass that adds nothing and passes the model straight through.
 */
package com.melbebex.www.jcprintersdk;

public class LegacyPrintTask extends RfidPrinterInfo {

	public LegacyPrintTask(int model) {
		super(model);
	}
}
