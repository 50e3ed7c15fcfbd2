/*
 * Holds an enum pairing error names with numeric codes, and the app's folders under the public
 * Downloads directory.
 */
package com.melvaren.scuolabook;

import android.os.Environment;

public class StoragePaths {
	public enum ErrorCode {
		InvalidParams(400),
		MaxDeviceCancellations(404),
		InvalidLogin(403),
		NotAllowed(406),
		SessionNotValid(409),
		MaxDevicesAllowed(412),
		DeviceNotRegistered(417);

		public final int code;

		ErrorCode(int code) {
			this.code = code;
		}
	}
	
	/**
	 * Computed once when the class loads; guideDir is declared after it, so it sees the final
	 * value.
	 */
	public static final String storageDir = buildStorageDir();
	public static final String guideDir = storageDir + "/guide/";

	protected static String buildStorageDir() {
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		return path + "/scuolabook";
	}
}
