package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Setters that return -3 send nothing to the printer.
 */
public class PrinterInfoSetterV2 implements PrinterInfoSetter {

	public int version;

	public PrinterInfoSetterV2(int version) {
		this.version = version;
	}

	@Override
	public int setLabelType(int bit, String density, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Below version 2, only label types 1, 2, 3 and 5 are accepted. From version 2 on, any
		// value is sent. The density argument is not used.
		if (version < 2) {
			if (bit == 4) {
				return -3;
			} else if (bit > 5) {
				return -3;
			} else if (bit < 1) {
				return -3;
			}
		}
		return DataSend.printerLabelSetterInstructionSend(bit, outputStream, inputStream, callback, false);
	}

	@Override
	public int setAntiLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Always -3; nothing is sent.
		return -3;
	}

	@Override
	public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return -3;
	}

	@Override
	public int setBluetoothVoice(int bitValue, OutputStream outputStream, InputStream inputStream) {
		return DataSend.setBluetoothVoiceSend(bitValue, outputStream, inputStream);
	}

	@Override
	public int setDeviceVoice(int bitValue, OutputStream outputStream, InputStream inputStream) {
		return DataSend.setDeviceVoiceSend(bitValue, outputStream, inputStream);
	}

	@Override
	public int setLabelMaterial(int model, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return -3;
	}

	@Override
	public int setPositioningCalibration(int value, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(value,outputStream, inputStream, callback, false);
	}

	@Override
	public int setPrintMode(int model, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Only mode 1 is accepted, and it returns 0 without sending anything.
		if (model == 1)
			return 0;
		return -3;
	}

	@Override
	public int setPrinterAutoShutDownTime(int bit, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Only values 1 to 4 are sent.
		if (bit > 4 || bit < 1) return -3;
		return DataSend.printerAutoShutDownTimeSetterInstructionSend(bit, outputStream, inputStream, callback, false);
	}

	@Override
	public int setPrinterDensity(String model, int bit, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Density must be between -2 and 5 inclusive. The model string is not used.
		if (bit > 5 || bit < -2) return -3;
		return DataSend.printerDensitySetterInstructionSend(bit, outputStream, inputStream, callback, false);
	}

	@Override
	public int setPrinterLanguage(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return -3;
	}

	@Override
	public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
		return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
	}

	@Override
	public int setPrinterSpeed(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return -3;
	}

	@Override
	public int setVolumeLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return -3;
	}
}
