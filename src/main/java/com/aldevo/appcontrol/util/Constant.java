/*
 * Holds the default send duration and reads the user's stored override.
 */
package com.aldevo.appcontrol.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class Constant {
	public static final long DEFAULT_SEND_CODE_DURATION = 500;

	/** How long, in ms, each command is sent at least. */
	public static long getSendCodeDuration(Context context) {
		// With no "send_code_duration" preference, 500 ms is used; a value stored as another type
		// makes getLong throw.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("send_code_duration", DEFAULT_SEND_CODE_DURATION);
	}
}
