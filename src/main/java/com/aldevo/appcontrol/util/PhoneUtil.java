/*
 * Maps button names to command bytes and detects one device family.
 */
package com.aldevo.appcontrol.util;

import android.os.Build;

public class PhoneUtil {

	/** The command byte sent to the car for each button. */
	public static byte getCmd(String name) {
		switch (name) {
		case "lock_code":
			return 0x01;
		case "unlock_code":
			return 0x02;
		case "tailbox_code":
			return 0x03;
		case "find_car_code":
			return 0x04;
		case "start_code":
			return 0x05;
		}
		// Any unknown name yields 0, which startSend would still advertise as a command byte.
		return 0;
	}

	/** Galaxy Note 3 models are named SM-N900 and variants such as SM-N9005. */
	public static boolean isSamsungNote3() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.startsWith("SM-N900");
	}
}
