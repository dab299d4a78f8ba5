package com.melbebex.www.jcprintersdk;

public class LegacyInfoSetter extends InfoGetterB21 {
	/**
	 * Adds nothing; the model goes to InfoGetterB21 unchanged.
	 */
	public LegacyInfoSetter(int model) {
		super(model);
	}
}
