/*
 * Keeps one process-wide helper that turns a command byte into non-connectable, low-latency LE
 * advertising. startSend builds the payload from the stored "phone_identity" string plus the byte
 * and starts advertising. stopSend stops it, and both report the send state through broadcasts.
 * Each startSend must be paired with a later stopSend, as AppService does after the send duration.
 */
package com.aldevo.appcontrol.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.aldevo.appcontrol.util.LogUtil;

import java.util.Arrays;

/**
 * Sends a command to the car as Bluetooth LE advertising: manufacturer data holding the phone's
 * identity followed by the command byte.
 */
public class BleHelper {
	private static final String TAG = BleHelper.class.getSimpleName();
	/**
	 * This is the key under which the payload is filed in the manufacturer data, and the tests
	 * read it back with the same key.
	 */
	public static final int MANUFACTURER_ID = 0xFFFF;
	private static BleHelper instance;
	private final Context context;
	/**
	 * Null on devices without Bluetooth, which isBluetoothOpen treats as off.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * This instance is also the key stopAdvertising needs, so start and stop must use the same
	 * one; only failures are logged.
	 */
	private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
		@Override
		public void onStartFailure(int errorCode) {
			LogUtil.log(TAG+" advertise failed errorCode:"+errorCode);
		}
	};

	private BleHelper(Context context) {
		this.context = context;
	}

	public static synchronized BleHelper getInstance(Context context) {
		if(instance == null){
			// The application context is kept, so the singleton does not hold on to whichever
			// activity or service first asked for it.
			instance = new BleHelper(context.getApplicationContext());
		}
		return instance;
	}

	public boolean isBluetoothOpen() {
		return adapter != null && adapter.isEnabled();
	}

	/** Advertising needs Bluetooth on; with it off there is no advertiser and nothing is sent. */
	private BluetoothLeAdvertiser getAdvertiser() {
		return isBluetoothOpen() ? adapter.getBluetoothLeAdvertiser() : null;
	}

	public void startSend(byte cmd, boolean notifySendState) {
		BluetoothLeAdvertiser advertiser = getAdvertiser();
		if(advertiser == null){
			LogUtil.log(TAG+" startSend bluetooth off-------------");
			return;
		}
		// getBytes uses the platform default charset. With no identity stored, the payload is the
		// command byte alone, so lock gives {0x01}; "AB12345678" gives 11 bytes ending in 0x01.
		byte[] identity = PreferenceManager.getDefaultSharedPreferences(context).getString("phone_identity", "").getBytes();
		// copyOf adds one zero slot at the end, which the next line fills with the command.
		byte[] data = Arrays.copyOf(identity, identity.length + 1);
		data[identity.length] = cmd;
		LogUtil.log(TAG+" startSend cmd:"+cmd);
		AdvertiseSettings settings = new AdvertiseSettings.Builder()
				.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
				.setConnectable(false)
				.build();
		AdvertiseData advertiseData = new AdvertiseData.Builder().addManufacturerData(MANUFACTURER_ID, data).build();
		// Failure is reported later through advertiseCallback, so the start broadcast below goes
		// out even if advertising then fails.
		advertiser.startAdvertising(settings, advertiseData, advertiseCallback);
		if(notifySendState){
			context.sendBroadcast(new Intent("action_start_send"));
		}
	}

	public void stopSend() {
		BluetoothLeAdvertiser advertiser = getAdvertiser();
		if(advertiser != null){
			advertiser.stopAdvertising(advertiseCallback);
		}
		// Sent even when Bluetooth is off, so listeners always get the stop state.
		context.sendBroadcast(new Intent("action_stop_send"));
	}
}
