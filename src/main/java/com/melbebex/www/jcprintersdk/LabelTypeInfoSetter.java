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
	public int setLabelType(int bit, String density, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return DataSend.printerLabelSetterInstructionSend(bit, outputStream, inputStream,callback, true);
	}
}
