/*
 * Launches the app by embedding ControlActivity's window under the id "control" through the
 * LocalActivityManager. It keeps a static reference to itself so that permission requests can go
 * through it. When request code 1 comes back granted, it broadcasts
 * ControlActivity.ACTION_SCAN_CODE so the child starts scanning.
 */
package com.aldevo.appcontrol;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.aldevo.appcontrol.util.LogUtil;

/**
 * The launcher. It hosts ControlActivity as its child, so it stays the resumed activity that gets
 * the camera permission result asked for through getMainActivity().
 */
public class MainActivity extends ActivityGroup {
	private static final String TAG = MainActivity.class.getSimpleName();
	private static MainActivity mainActivity;

	public static MainActivity getMainActivity() {
		return mainActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is set before the child starts, so getMainActivity() is already non-null during
		// ControlActivity's own onCreate.
		mainActivity = this;
		Intent intent = new Intent(this, ControlActivity.class);
		setContentView(getLocalActivityManager().startActivity("control", intent).getDecorView());
		LogUtil.log(TAG+" onCreate----------");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, and an empty result array is ignored rather than read.
		if(requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			LogUtil.log(TAG+" camera permission granted----------");
			sendBroadcast(new Intent(ControlActivity.ACTION_SCAN_CODE));
		}
	}
}
