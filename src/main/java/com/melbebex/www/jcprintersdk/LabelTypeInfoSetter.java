/*
 * Sets the label type by sending the type through the shared label instruction with its last flag
 * set to true. Every other setting is inherited from PrinterSettingsSetter, built with the same
 * model.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class LabelTypeInfoSetter extends PrinterSettingsSetter {

	public LabelTypeInfoSetter(int model) {
		super(model);
	}

	@Override
	public int setLabelType(int labelType, String version, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream,callback, true);
	}
}
