/*
 * Applies printer settings for one protocol version. Some setters pass straight to a DataSend
 * instruction, some check a range first, and others return -3 without sending anything. The
 * version, fixed at construction, only changes which label types setLabelType accepts. Results of
 * forwarded calls are the DataSend return values.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;

public class PrinterInfoSetterV2 implements PrinterInfoSetter {

	/**
	 * Below 2, setLabelType rejects types outside 1, 2, 3 and 5.
	 */
	public int version;

	public PrinterInfoSetterV2(int version) {
		this.version = version;
	}

	@Override
	public int setLabelType(int labelType, String versionName, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Below version 2, only label types 1, 2, 3 and 5 are accepted. From version 2 on, any
		// value is sent. The versionName argument is not used.
		if (version < 2) {
			if (labelType == 4) {
				return -3;
			} else if (labelType > 5) {
				return -3;
			} else if (labelType < 1) {
				return -3;
			}
		}
		return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
	}

	@Override
	public int setAntiLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Returns -3, the same value used by failed range checks, and nothing is sent.
		return -3;
	}

	@Override
	public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return -3;
	}

	@Override
	public int setBluetoothVoice(int value, OutputStream outputStream, InputStream inputStream) {
		// The value is forwarded without a range check. The same holds for setDeviceVoice.
		return DataSend.setBluetoothVoiceSend(value, outputStream, inputStream);
	}

	@Override
	public int setDeviceVoice(int value, OutputStream outputStream, InputStream inputStream) {
		return DataSend.setDeviceVoiceSend(value, outputStream, inputStream);
	}

	@Override
	public int setLabelMaterial(int material, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return -3;
	}

	@Override
	public int setPositioningCalibration(int labelType, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Forwards labelType without the version check that setLabelType applies.
		return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType,outputStream, inputStream, callback, false);
	}

	@Override
	public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Only mode 1 is accepted, returning 0 without sending anything. Every other mode gives
		// -3.
		if (printMode == 1)
			return 0;
		return -3;
	}

	@Override
	public int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Accepts 1 to 4 inclusive. For example, 0 or 5 return -3 before anything is sent.
		if (time > 4 || time < 1) return -3;
		return DataSend.printerAutoShutDownTimeSetterInstructionSend(time, outputStream, inputStream, callback, false);
	}

	@Override
	public int setPrinterDensity(String versionName, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Density must be between -2 and 5 inclusive. The versionName string is not used.
		if (density > 5 || density < -2) return -3;
		return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, false);
	}

	@Override
	public int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return -3;
	}

	@Override
	public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Forwards the reset instruction with the flag false, like the other sending setters.
		return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
	}

	@Override
	public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return -3;
	}

	@Override
	public int setVolumeLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return -3;
	}
}
