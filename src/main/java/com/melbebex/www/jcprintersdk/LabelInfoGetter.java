/*
 * Answers printer-information queries for a label printer. Each query sends a request over the
 * given output stream and reads the reply from the input stream through DataSend, then DataCheck
 * turns that reply into a number, string or map. Several queries depend on the hardware or
 * software version held in the shared static JCPrinter.printerInfo, so that object must be filled
 * in before these calls give answers from the device. Below a version threshold a query returns a
 * fixed code such as -3, or placeholder values, without touching the streams. The printerFeature
 * value given at construction only switches how version and address replies are parsed.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;
import support.common.callback.notifier.CallbackNotifier;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LabelInfoGetter implements PrinterInfoGetter {
	/**
	 * Any value other than 2 passes true to the DataCheck version parsers, and 2 passes false.
	 */
	public int printerFeature;
	
	public LabelInfoGetter(int printerFeature) {
		this.printerFeature = printerFeature;
	}

	@Override
	public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, final Callback callback) {
		return DataCheck.checkPrinterInfo(6, DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream, PrinterConstants.cmdShortG, 8, callback, true));
	}

	@Override
	public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Hardware below 2.0 is not queried: the heartbeat is re-enabled and 1 is returned as a
		// fixed label type.
		if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2.0) {
			PrintStateManager.getInstance().setHeartbeatEnabled(true);
			return 1;
		}
		if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {
			return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterConstants.cmdShortC, 8, callback, false);
		} else {
			// Reached only when the version compares false both ways, as a NaN value does, which
			// gives -1.
			PrintStateManager.getInstance().setHeartbeatEnabled(true);
			return -1;
		}
	}

	@Override
	public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
		JCPrinter.printerInfo.getPrinterSoftwareVersionNumber();
		try {
			// The software version is read again from the printer here rather than from
			// printerInfo; a reply without the expected head gives "-1".
			byte[] result = DataCheck.parseContainHeadData(DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, PrinterConstants.cmdShortI, 9, callback, true), PrinterConstants.cmdShortI);
			if (null == result) {
				return "-1";
			}
			// A version string that does not parse as a float throws and is caught below as "-3".
			// Versions under 9.0, such as "8.5", also give "-3" before the address is requested.
			double version = Float.parseFloat(DataCheck.checkPrinterSoftWareVersion(result, printerFeature != 2));
			if (version < 9.0) {
				return "-3";
			}

			byte[] dataBack = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, PrinterConstants.cmdShortM, 13, callback, false);
			// The cmdZeroOne check runs first, so a reply containing both markers yields "-3"
			// rather than "-2".
			if (DataCheck.isContainData(dataBack, PrinterConstants.cmdZeroOne)) {
				return "-3";
			} else if (DataCheck.isContainData(dataBack, PrinterConstants.cmdNegSixtyZero)) {
				return "-2";
			} else {
				result = DataCheck.parseContainHeadData(dataBack, PrinterConstants.cmdShortM);
				if (null == result) {
					return "-1";
				}
				return DataCheck.checkPrinterMacAddress(result);
			}
		} catch (Exception e) {
			// Any exception along the way, including parse failures, becomes "-3".
			return "-3";
		}
	}

	@Override
	public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
		return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrinterConstants.cmdShortA, 8, callback, false);
	}

	@Override
	public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
		byte[] dataBack = DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, PrinterConstants.cmdElectricity, 8, callback, false);
		// an untouched all-zero buffer means no reply was received
		if (Arrays.equals(dataBack, new byte[20])) {
			return -1;
		}
		// A non-empty reply is decoded by DataCheck.checkPrinterInfo with selector 9;
		// getAutoShutDownTime uses the same helper with selector 6.
		return DataCheck.checkPrinterInfo(9, dataBack);
	}

	@Override
	public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
		LogFileUtils.d("D11PrinterInfoGetter", "SDK-\u529f\u80fd\u6d4b\u8bd5-\u786c\u4ef6\u7248\u672c\u53f7\u83b7\u53d6-\u8fdb\u5165D11\u83b7\u53d6\u6253\u5370\u673a\u53c2\u6570\u4fe1\u606f\u5b50\u7c7b");
		byte[] dataBack = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, PrinterConstants.cmdHardwareVersion, 9, callback, true);
		LogFileUtils.d("D11PrinterInfoGetter", CallbackNotifier.newStringBuilder("SDK-\u529f\u80fd\u6d4b\u8bd5-\u786c\u4ef6\u7248\u672c\u53f7\u83b7\u53d6-D11\u5b50\u7c7b\u53d1\u9001\u6307\u4ee4\u540e\u8fd4\u56de\u7684\u6570\u636e:").append(ByteUtil.toHexLog(dataBack)).toString());
		// The raw reply is logged before and after head parsing, and only a null parse result
		// turns into "-1".
		byte[] result = DataCheck.parseContainHeadData(dataBack, PrinterConstants.cmdHardwareVersion);
		LogFileUtils.d("D11PrinterInfoGetter", CallbackNotifier.newStringBuilder("SDK-\u529f\u80fd\u6d4b\u8bd5-\u786c\u4ef6\u7248\u672c\u53f7\u83b7\u53d6-D11\u5b50\u7c7b\u8fd4\u56de\u6570\u636e\u540e\u89e3\u6790\u540e\u8fd4\u56de\u7684\u6570\u636e").append(ByteUtil.toHexLog(dataBack)).toString());
		if (null == result) {
			return "-1";
		}
		return DataCheck.checkPrinterHardWareVersion(result, printerFeature != 2);
	}

	@Override
	public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String hardwareVersion) {
		HashMap<String, Object> rfidMap = new HashMap<>(7);
		// The caller's version string is parsed here, so a non-numeric value throws
		// NumberFormatException. For example "2.5" skips the device and gets the placeholder map.
		if (Double.parseDouble(hardwareVersion) >= 3.0) {
			return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true));
		} else {
			// The placeholder map has the same seven keys the initial capacity of 7 allows for,
			// with string fields empty and numeric fields -3.
			rfidMap.put("RfidUuid", "");
			rfidMap.put("RfidBarCode", "");
			rfidMap.put("RfidBatchSerialNumber", "");
			rfidMap.put("RfidAllPaperMetres", -3);
			rfidMap.put("RfidUsedPaperMetres", -3);
			rfidMap.put("RfidConsumablesType", -3);
			rfidMap.put("RfidDefaultState", -3);
			return rfidMap;
		}
	}

	@Override
	public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String hardwareVersion) {
		List<HashMap<String, Object>> rfidMaps = new ArrayList<>();
		// The result is always a single-element list wrapping the one map from
		// getPrinterRfidParameter.
		rfidMaps.add(this.getPrinterRfidParameter(outputStream, inputStream, callback, hardwareVersion));
		return rfidMaps;
	}

	@Override
	public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
		// The version-range test decides whether the printer is asked at all. Otherwise a fixed
		// map is returned with state -3 and both counts -1.
		if (this.isSupportGetPrinterSuccessRfid()) {
			return DataCheck.getPrinterRfidSuccessTimes(DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false));
		} else {
			HashMap<String, Object> rfidSuccessMap = new HashMap<>(3);
			rfidSuccessMap.put("RfidDefaultState", -3);
			rfidSuccessMap.put("RfidReadTotalNumber", -1);
			rfidSuccessMap.put("RfidReadSuccessNumber", -1);
			return rfidSuccessMap;
		}
	}

	@Override
	public boolean isSupportSetMaterial() {
		// A fixed answer that does no I/O, like the print-mode, language and network methods
		// below.
		return false;
	}

	@Override
	public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
		// Software below 2.0 returns "-3" without sending. printerInfo is read again after the
		// reply to pick the parsing mode.
		if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {
			return "-3";
		}
		byte[] result = DataCheck.parseContainHeadData(DataSend.printerSnGetterInstructionSend(outputStream, inputStream, PrinterConstants.cmdShortT, 12, callback, true), PrinterConstants.cmdShortT);
		if (null == result) {
			return "-1";
		}

		// Versions below 8.0, such as 7.9, parse the serial with the true flag, while 8.0 and
		// above use false.
		if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 8.0) {
			return DataCheck.checkPrinterSn(result, true);
		} else {
			return DataCheck.checkPrinterSn(result, false);
		}
	}

	@Override
	public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
		// This is the same request as the first step of getPrinterBluetoothAddress; a reply
		// without the expected head gives "-1".
		byte[] result = DataCheck.parseContainHeadData(DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, PrinterConstants.cmdShortI, 9, callback, true), PrinterConstants.cmdShortI);
		if (null == result) {
			return "-1";
		}
		return DataCheck.checkPrinterSoftWareVersion(result, printerFeature != 2);
	}

	@Override
	public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
		return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrinterConstants.cmdShortB, 8, callback, false);
	}

	@Override
	public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
		List<PrintingHistoryData> printingHistoryDataList = new ArrayList<>();
		HashMap<String, Object> map = new HashMap<>(2);
		
		// The 3.27 threshold is the one isSupportGetPrinterHistory reports, so keep the two in
		// step. Below it the map holds status -3 and an empty list.
		if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 3.27) {
			map.put("rfidHistoryMetresStatusCode", -3);
			map.put("rfidHistoryMetres", printingHistoryDataList);
			return map;
		}

		byte[] rfidHistoryList = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);

		// An empty reply skips parsing and leaves the list empty, which leads to status -1.
		if (rfidHistoryList.length > 0) {
			printingHistoryDataList = DataCheck.printingHistoryData(rfidHistoryList, callback, false);
		}

		if (printingHistoryDataList.size() > 0) {
			map.put("rfidHistoryMetresStatusCode", 0);
		} else {
			map.put("rfidHistoryMetresStatusCode", -1);
		}
		// Both keys are set on each return path, and the list may be empty.
		map.put("rfidHistoryMetres", printingHistoryDataList);
		return map;
	}

	@Override
	public boolean isSupportGetPrinterHistory() {
		return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 3.27;
	}

	@Override
	public boolean isSupportGetPrinterSuccessRfid() {
		double softwareNumber = JCPrinter.printerInfo.getPrinterSoftwareVersionNumber();
		// && binds tighter than ||, so the range is [3.29, 3.62) plus 3.64 and above. For example
		// 3.30 and 3.65 pass, while 3.62 and 3.63 do not.
		return softwareNumber >= 3.29
				&& softwareNumber < 3.62
				|| softwareNumber >= 3.64;
	}

	@Override
	public boolean isPrinterSupportrWriteRfid() {
		return false;
	}

	@Override
	public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
		return 1;
	}

	@Override
	public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
		return -3;
	}

	@Override
	public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
		return -3;
	}

	@Override
	public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
			// Sets the flag to -3 on the shared printerInfo and returns that same static object,
			// so callers see and can alter the shared state.
			JCPrinter.printerInfo.setIsSupportGetPrinterInfo(-3);
			return JCPrinter.printerInfo;
	}
}
