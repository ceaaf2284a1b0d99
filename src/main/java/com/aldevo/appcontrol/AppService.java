/*
 * Runs the automatic lock. Each start command cancels any pending countdown, and only the
 * "pause_up_auto_lock" action starts a new one. When the countdown ends, BleHelper advertises the
 * lock byte, and a second delayed task stops it after the configured send duration.
 */
package com.aldevo.appcontrol;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;

/**
 * The auto-lock: a release of a button starts the countdown, a press cancels it, and at its end
 * the lock command is sent as a press sends it.
 */
public class AppService extends Service {
	private static final String TAG = AppService.class.getSimpleName();
	/**
	 * In milliseconds, so the lock goes out 30 s after the last pause command.
	 */
	public static final long AUTO_LOCK_DELAY = 30000;
	private final Handler handler = new Handler();

	private Runnable autoLockTask = new Runnable() {
		@Override
		public void run() {
			LogUtil.log(TAG+" auto lock-------------");
			final BleHelper bleHelper = BleHelper.getInstance(AppService.this);
			// Passing true makes BleHelper broadcast "action_start_send", the same state notice a
			// press gives.
			bleHelper.startSend(PhoneUtil.getCmd("lock_code"), true);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					bleHelper.stopSend();
				}
			}, Constant.getSendCodeDuration(AppService.this));
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		LogUtil.log(TAG+" onStartCommand action:"+action);
		// Removing first means repeated commands restart the countdown instead of queueing several
		// locks, and any other action only cancels it.
		handler.removeCallbacks(autoLockTask);
		if("pause_up_auto_lock".equals(action)){
			handler.postDelayed(autoLockTask, AUTO_LOCK_DELAY);
		}
		// Not sticky, so a countdown pending when the process dies is lost.
		return START_NOT_STICKY;
	}
}
