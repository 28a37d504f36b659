/*
 * Changes printer settings and runs firmware upgrades. Each setter checks its argument range and
 * returns -3 when the value is out of range or the feature is unsupported; otherwise it hands off
 * to DataSend. A firmware upgrade runs on a FirmwareUpdateThread: updateFirmware builds the start
 * instruction, handleUpdateResponse sends it and checks the reply, and transferFirmware verifies
 * and sends the CRC, then feeds slices as parseUpdateProgress decodes each printer request. The
 * static isCancelUpdate flag is shared by all instances and is read between slices. progressNow
 * holds the last reported percentage so that only changes reach the callback.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import support.common.callback.notifier.CallbackNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

public class PrinterInfoSetterImpl3 implements PrinterInfoSetter {

	/**
	 * Because the flag is static, a cancel on any instance stops an upgrade running on any other.
	 * updateFirmware clears it at the start of each run.
	 */
	public static boolean isCancelUpdate = false;
	/**
	 * Last percentage sent to onUpgradeProgress. It is reset to 0 before each upgrade so that
	 * values from an earlier run do not suppress reports.
	 */
	public int progressNow = 0;

	@Override
	public void cancelMainControlPanelUpgrade() {

	}


	@Override
	public void setMainControlPanelUpgrade(String printerModelNumber, String deviceVersion, String matchDeviceVersion,
										   byte[] upDataBytes, String deviceCRCNumber, final OutputStream outputStream, final InputStream inputStream,
										   final UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
		// The callback is told immediately with code 2 and nothing is sent to the printer.
		upDateDeviceSoftWareCallback.onUpdateAbnormal(2);
	}

	@Override
	public void setUpdateFirmwareRequest(String superiorImageVersion, String imageVersion, String matchSuperiorVersion, byte[] firmwareData,
										 String firmwareCRCNumber, final OutputStream outputStream, final InputStream inputStream,
										 final UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
		progressNow = 0;
		// The whole upgrade runs on a new thread, so this method returns at once and results
		// arrive only through the callback.
		new FirmwareUpdateThread(superiorImageVersion, firmwareData, firmwareCRCNumber, outputStream, inputStream, upDateDeviceSoftWareCallback).start();
	}

	@Override
	public int setPrinterAutoShutDownTime(int second, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// The accepted range is 1 to 4 inclusive; for example 0 or 5 returns -3 without sending.
		if (1 > second || second > 4) {
			return -3;
		}
		return DataSend.printerAutoShutDownTimeSetterInstructionSend(second, outputStream, inputStream, callback, false);
	}

	@Override
	public int setPrinterDensity(String printerModelNumber, int densityNumber, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Density must be 1 to 15, and printerModelNumber is not consulted.
		if (densityNumber > 15 || densityNumber < 1) {
			return -3;
		}
		return DataSend.printerDensitySetterInstructionSend(densityNumber, outputStream, inputStream, callback, false);
	}

	@Override
	public int setPrinterSpeed(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Always returns -3 and does no I/O.
		return -3;
	}

	@Override
	public int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return DataSend.printerLanguageSetterInstructionSend(language, outputStream, inputStream, callback, false);
	}

	@Override
	public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
		return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
	}

	@Override
	public int setLabelMaterial(int nLabelMaterial, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return DataSend.setLabelMaterial(nLabelMaterial, outputStream, inputStream, callback, false);
	}

	@Override
	public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return DataSend.setPrintMode(printMode, outputStream, inputStream, callback);
	}

	@Override
	public int setLabelType(int labelParameter, String singleColorFullLabelAlignUnitDeviation, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Valid values are 1, 2, 3 and 5; 4 and anything outside 1 to 5 return -3 without sending.
		if (labelParameter == 4) {
			return -3;
		} else if (labelParameter > 5) {
			return -3;
		} else if (labelParameter < 1) {
			return -3;
		}
		return DataSend.printerLabelSetterInstructionSend(labelParameter, outputStream, inputStream, callback, false);
	}

	@Override
	public int setPositioningCalibration(int positioningCalibrationParameter, OutputStream outputStream, InputStream inputStream, Callback callback) {
		return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(positioningCalibrationParameter, outputStream, inputStream, callback, false);
	}

	@Override
	public void cancelUpdateFirmwareRequest() {
		// Only raises the shared flag. handleUpdateResponse checks it before sending the start
		// instruction, and the transfer loop checks it at the start of each pass.
		isCancelUpdate = true;
	}

	@Override
	public int setBluetoothDistributionNetwork(String mWifiName, String mWifiPassword, OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Needs software version 1.27 or later in the shared printerInfo; otherwise -3 is returned
		// without sending.
		if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 1.27) {
			return DataSend.printerSetterWifiNameAndWifiPasswordSend(outputStream, inputStream, mWifiName, mWifiPassword, callback, false);
		} else {
			return -3;
		}
	}

	/**
	 * An inner class, so the upgrade it runs uses the enclosing instance's progressNow.
	 */
	public class FirmwareUpdateThread extends Thread {
		public final String firmwareVersion;
		public byte[] firmwareData;
		public final String firmwareCRCNumber;
		public final OutputStream outputStream;
		public final InputStream inputStream;
		public final UpDateDeviceSoftWareCallback callback;

		public FirmwareUpdateThread(String firmwareVersion, byte[] firmwareData, String firmwareCRCNumber, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
			this.firmwareVersion = firmwareVersion;
			this.firmwareData = firmwareData;
			this.firmwareCRCNumber = firmwareCRCNumber;
			this.outputStream = outputStream;
			this.inputStream = inputStream;
			this.callback = callback;
		}

		@Override
		public void run() {
			// super.run() does nothing here because no Runnable was given; the work is done in
			// updateFirmware.
			super.run();
			updateFirmware(firmwareVersion, firmwareData, firmwareCRCNumber, outputStream, inputStream, callback);
		}
	}

	public final void updateFirmware(String superiorImageVersionText, byte[] firmwareData, String parentVersionFirmwareCRCNumber, OutputStream outputStream, InputStream inputStream,
								UpDateDeviceSoftWareCallback callback) {
		// Clearing the flag first means a cancel issued before this point is discarded.
		isCancelUpdate = false;
		// Null data fails with code 4 before any instruction is built or sent.
		if (null == firmwareData) {
			PrintStateManager.getInstance().setHeartbeatEnabled(true);
			callback.onUpdateAbnormal(4);
			return;
		}
		byte[] updateResult;
		updateResult = DataGenerator.generateUpdateFirmwareInstruction(false, superiorImageVersionText);
		handleUpdateResponse(parentVersionFirmwareCRCNumber, outputStream, inputStream, callback, firmwareData, updateResult);
	}

	public final void handleUpdateResponse(String parentVersionFirmwareCRCNumber, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmwareData, byte[] updateFirmwareInstruction) {
		// A cancel that arrives before the start instruction only re-enables the heartbeat, and
		// the callback is not notified.
		if (isCancelUpdate) {
			PrintStateManager.getInstance().setHeartbeatEnabled(true);
			return;
		}
		byte[] readValue = DataSend.updateDeviceSoftwareVersionInstructionSend(updateFirmwareInstruction, outputStream, inputStream);
		// A reply matching check value 0 goes on to the transfer. Check value 1 or cmdNegSixtyZero
		// fail with code 5, and any other reply fails with code 6.
		if (DataCheck.isContainData(readValue, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
			transferFirmware(parentVersionFirmwareCRCNumber, outputStream, inputStream, callback, firmwareData);
		} else if (DataCheck.isContainData(readValue, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
			PrintStateManager.getInstance().setHeartbeatEnabled(true);
			callback.onUpdateAbnormal(5);
		} else if (DataCheck.isContainData(readValue, PrinterConstants.cmdNegSixtyZero)) {
			PrintStateManager.getInstance().setHeartbeatEnabled(true);
			callback.onUpdateAbnormal(5);
		} else {
			PrintStateManager.getInstance().setHeartbeatEnabled(true);
			callback.onUpdateAbnormal(6);
		}
	}

	/**
	 * Validates a slice request from the printer and reports progress.
	 *
	 * @return 0 while more data is needed, 1 when the last slice was requested, -1 for an invalid reply
	 */
	public final int parseUpdateProgress(byte[] dataBack, int dataFileLength, UpDateDeviceSoftWareCallback callback) {
		// A null reply or one shorter than 13 bytes is rejected before any index is read.
		if (dataBack == null || dataBack.length < 13) {
			return -1;
		}
		// Bytes 2 to 6 go to the CRC generator, and its first four bytes must equal reply bytes 7
		// to 10. Fixed values must also appear at bytes 0, 1, 2, 11 and 12.
		byte[] crc = {dataBack[2], dataBack[3], dataBack[4], dataBack[5], dataBack[6]};
		byte[] checkCrc = DataGenerator.generateCyclicRedundancyCheckInstruction(crc);
		if ((dataBack[0]) == 85
				&& dataBack[1] == 85
				&& dataBack[2] == -102
				&& dataBack[11] == -86
				&& dataBack[12] == -86
				&& dataBack[7] == checkCrc[0]
				&& dataBack[8] == checkCrc[1]
				&& dataBack[9] == checkCrc[2]
				&& dataBack[10] == checkCrc[3]) {

			// The index is byte 3 times 256 plus byte 4, and each step counts as 200 bytes. For
			// example, bytes 1 and 44 give 300, so with 120000 bytes the ratio is 200*300/120000 =
			// 0.5, reported as 50.
			int mZipIndexHigh = ByteUtil.byte2int(dataBack[3]) * 256;
			int mZipIndexTotal = mZipIndexHigh + ByteUtil.byte2int(dataBack[4]);
			double mPercentDouble = (double) (200 * mZipIndexTotal) / (double) dataFileLength;
			DecimalFormat df = new DecimalFormat("#.00");
			df.format(mPercentDouble);
			int percent = (int) (mPercentDouble * 100);
			// Only a changed percentage is reported, so repeated requests at the same percentage
			// produce one callback.
			if (progressNow != percent) {
				progressNow = percent;
				int progress = percent;
				callback.onUpgradeProgress(String.valueOf(progress));
			}
			// Returns 1 once 200*index reaches the file length, marking the final slice; for
			// example index 600 with 120000 bytes.
			if (200 * mZipIndexTotal < dataFileLength) {
				return 0;
			} else {
				return 1;
			}
		}
		return -1;
	}

	public final void transferFirmware(String firmwareCRC, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmwareData) {
		boolean readSuccess = false;
		int mStatus = 0;
		byte[] mDataBack = new byte[20];
		int fileLength = firmwareData.length;

		String firmwareInfo = firmwareCRC;
		// The caller's CRC string must match the one computed over the data, ignoring case.
		// Otherwise code 4 is reported before anything is sent.
		if (!firmwareInfo.equalsIgnoreCase(DataGenerator.generateCyclicRedundancyCheckValue(firmwareData))) {
			CallbackNotifier.reportAbnormal(callback, 4, true);
			return;
		}
		try {
			// Polls available() up to 100 times at 50 ms each, about 5 seconds, for the printer's
			// ready reply. The same wait follows each later send.
			for (int i = 0; i < 100; i++) {
				if (inputStream.available() > 0) {
					readSuccess = true;
					mStatus = inputStream.available();
					break;
				}
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (readSuccess) {
				if (mStatus > 0) {
					// The buffer is sized to the byte count seen when data first arrived.
					mDataBack = new byte[mStatus];
				}

				inputStream.read(mDataBack);
				// Only a reply containing the ready marker continues; anything else fails with
				// code 6.
				if (DataCheck.isContainData(mDataBack, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CMD_UPDATE_DATA_FIRMWARE_READY))) {
					DataSend.clearStream(inputStream, mDataBack);

					// Sends the firmware CRC, and the printer's reply to it is its first slice
					// request.
					outputStream.write(DataGenerator.generateCyclicRedundancyCheckSendInstruction(firmwareCRC));

					readSuccess = false;
					for (int i = 0; i < 100; i++) {
						if (inputStream.available() > 0) {
							readSuccess = true;
							mStatus = inputStream.available();
							break;
						}
						try {
							Thread.sleep(50L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (readSuccess) {
						if (mStatus > 0) {
							mDataBack = new byte[mStatus];
						}
						inputStream.read(mDataBack);
					} else {
						PrintStateManager.getInstance().setHeartbeatEnabled(true);
						callback.onUpdateAbnormal(6);
						return;
					}

					// 1 = finished, 2 = cancelled, 3 = no or invalid reply, 4 = rejected by the printer
					int updateStatus = 0;
					// Each pass decodes the latest request. Result 0 sends the requested slice and
					// reads the next request, 1 sends the last slice and waits for the finish or
					// wrong marker, and -1 ends with status 3.
					while (true) {
						if (isCancelUpdate) {
							updateStatus = 2;
							break;
						}
						int result = parseUpdateProgress(mDataBack, fileLength, callback);
						if (result == 0) {
							List<Byte> nextCmdList = DataGenerator.generateSendInstructionWithCrc(mDataBack, 0, firmwareData, fileLength);
							int size = nextCmdList.size();
							byte[] nextCmd = new byte[size];
							for (int i = 0; i < size; i++) {
								nextCmd[i] = nextCmdList.get(i);
							}
							DataSend.clearStream(inputStream, mDataBack);
							outputStream.write(nextCmd);
							readSuccess = false;
							for (int i = 0; i < 100; i++) {
								if (inputStream.available() > 0) {
									readSuccess = true;
									break;
								}
								try {
									Thread.sleep(50L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (readSuccess) {
								// Later replies are read into this same buffer, whose length was
								// set by the reply to the CRC send.
								inputStream.read(mDataBack);
							} else {
								updateStatus = 3;
							}
						} else if (result == 1) {
							List<Byte> nextCmdList = DataGenerator.generateSendInstructionWithCrc(mDataBack, 1, firmwareData, fileLength);
							int size = nextCmdList.size();
							byte[] nextCmd = new byte[size];
							for (int i = 0; i < size; i++) {
								nextCmd[i] = nextCmdList.get(i);
							}
							DataSend.clearStream(inputStream, mDataBack);
							outputStream.write(nextCmd);
							readSuccess = false;
							for (int i = 0; i < 100; i++) {
								if (inputStream.available() > 0) {
									readSuccess = true;
									break;
								}
								try {
									Thread.sleep(50L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (readSuccess) {
								inputStream.read(mDataBack);
								// If the reply holds neither marker, updateStatus stays 0 and the
								// next pass decodes this reply as a new request.
								if (DataCheck.isContainData(mDataBack, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.cmdNegNinetyNineShortOne))) {
									DataSend.clearStream(inputStream, mDataBack);
									// On the finish marker a final acknowledgement is written and
									// the loop ends with success.
									outputStream.write(DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.cmdNegNinetyTen));
									updateStatus = 1;
								} else if (DataCheck.isContainData(mDataBack, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CMD_UPDATE_DATA_FIRMWARE_WRONG))) {
									updateStatus = 4;
								}
							} else {
								updateStatus = 3;
							}
						} else {
							updateStatus = 3;
						}
						// Status 2 has already broken out above, so only 1, 3 and 4 end the loop
						// here, and 0 keeps it going.
						if (updateStatus == 1 || updateStatus == 3 || updateStatus == 4) {
							break;
						}
					}
					// Success and cancel re-enable the heartbeat, and the cancel path reports
					// nothing. Status 3 reports code 6, and status 4 reports code 4.
					if (updateStatus == 1) {
						PrintStateManager.getInstance().setHeartbeatEnabled(true);
						callback.onUpgradeSuccess();
					} else if (updateStatus == 2) {
						PrintStateManager.getInstance().setHeartbeatEnabled(true);
					} else if (updateStatus == 3) {
						callback.onUpdateAbnormal(6);
						PrintStateManager.getInstance().setHeartbeatEnabled(true);
					} else {
						callback.onUpdateAbnormal(4);
						PrintStateManager.getInstance().setHeartbeatEnabled(true);
					}

				} else {
					callback.onUpdateAbnormal(6);
					PrintStateManager.getInstance().setHeartbeatEnabled(true);
				}
			} else {
				PrintStateManager.getInstance().setHeartbeatEnabled(true);
				callback.onUpdateAbnormal(6);
			}
		} catch (IOException e) {
			// An I/O failure at any stage of the transfer is reported as code 6.
			e.printStackTrace();
			PrintStateManager.getInstance().setHeartbeatEnabled(true);
			callback.onUpdateAbnormal(6);
		}
	}
}
