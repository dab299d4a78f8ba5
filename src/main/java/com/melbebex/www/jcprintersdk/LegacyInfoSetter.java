package com.melbebex.www.jcprintersdk;

public class LegacyInfoSetter extends BaseInfoSetter {
	/**
	 * Adds nothing; the model goes to BaseInfoSetter unchanged.
	 */
	public LegacyInfoSetter(int model) {
		super(model);
	}
}
