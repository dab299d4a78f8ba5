package com.melbebex.www.jcprintersdk;

public class LegacyPrintTaskB extends PrinterDevice2Setter {
	/**
	 * Adds nothing; the model goes to PrinterDevice2Setter unchanged.
	 */
	public LegacyPrintTaskB(int model) {
		super(model);
	}
}
