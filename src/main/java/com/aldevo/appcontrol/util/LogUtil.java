/*
 * Routes every app log line to debug level under one shared tag.
 */
package com.aldevo.appcontrol.util;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "appcontrol";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}
}
