package com.melbebex.www.jcprintersdk;

public class LegacyPrintTaskB extends LegacyBasePrintTask {
	/**
	 * Adds nothing; the model goes to LegacyBasePrintTask unchanged.
	 */
	public LegacyPrintTaskB(int model) {
		super(model);
	}
}
