/*
 * Extends FirmwareUpdater and changes only print mode: value 2 returns 0 without any I/O, and any
 * other value returns -3.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;

public class StandardInfoSetter extends FirmwareUpdater {

	@Override
	public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
		if (printMode == 2) {
			return 0;
		} else {
			return -3;
		}
	}
}
