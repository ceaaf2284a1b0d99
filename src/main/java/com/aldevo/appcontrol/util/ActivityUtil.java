/*
 * Tells whether an activity exists and is neither finishing nor destroyed.
 */
package com.aldevo.appcontrol.util;

import android.app.Activity;

public class ActivityUtil {

	public static boolean isActivityAlive(Activity activity) {
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}
}
