package com.aldevo.appcontrol;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.panatech.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zbar.lib.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// Instrumented, the app's System.currentTimeMillis() reads the looper's clock that the tests move.
@Config(instrumentedPackages = "com.aldevo.appcontrol")
public class ControlActivityTest {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private MainActivity main;
	private ControlActivity control;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		// The app keeps one BleHelper; each test's app starts without it.
		ReflectionHelpers.setStaticField(BleHelper.class, "instance", null);
		ShadowMediaPlayer.addMediaInfo(sound(R.raw.bi_lock), new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.addMediaInfo(sound(R.raw.trunk), new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	private void start(boolean bluetoothOn) {
		shadowOf(adapter).setEnabled(bluetoothOn);
		main = AppStart.launch();
		control = (ControlActivity) main.getLocalActivityManager().getActivity("control");
		pref = PreferenceManager.getDefaultSharedPreferences(control);
		idleFor(0);
	}

	private static DataSource sound(int resId) {
		return DataSource.toDataSource("android.resource://com.aldevo.panatech/" + resId);
	}

	private DataSource playing() {
		return shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(control, "mediaPlayer")).getDataSource();
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	private void touch(int id, int action) {
		control.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private int icon(int id) {
		return shadowOf(((ImageView) control.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private byte[] sent() {
		return shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getManufacturerSpecificData().get(BleHelper.MANUFACTURER_ID);
	}

	@Test
	public void openingTheAppShowsTheControlScreen() {
		start(true);
		View car = control.findViewById(R.id.layout_control);
		assertTrue(car.getWidth() > 0);
		assertEquals((int) (car.getWidth() / 1.65f), car.getHeight());
	}

	@Test
	public void bluetoothOffAsksToEnableAndARefusalCloses() {
		start(false);
		assertEquals(R.drawable.ble_off_car8, icon(R.id.iv_bt));
		IntentForResult request = shadowOf(control).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(256, request.requestCode);

		control.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		idleFor(0);
		assertEquals(R.drawable.ble_on_car8, icon(R.id.iv_bt));

		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "SM-N9005");
		shadowOf(control).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertFalse(control.isFinishing());
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "SM-G900F");
		shadowOf(control).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(control.isFinishing());
	}

	@Test
	public void holdingLockSendsTheIdentityAndLockForTheSendDuration() {
		start(true);
		pref.edit().putString("phone_identity", "AB12345678").commit();
		long pressed = SystemClock.uptimeMillis();
		touch(R.id.iv_lock, ACTION_DOWN);
		idleFor(0);
		assertArrayEquals("AB12345678\u0001".getBytes(), sent());
		assertEquals(R.drawable.car10_net_sel, icon(R.id.iv_signal));
		assertEquals(View.VISIBLE, control.findViewById(R.id.iv_light).getVisibility());
		assertEquals(sound(R.raw.bi_lock), playing());

		idleFor(120);
		touch(R.id.iv_lock, ACTION_UP);
		// Sent for 500 ms from the press; the host's clock may move while the press is handled.
		idleFor(pressed + 499 - SystemClock.uptimeMillis());
		assertEquals(R.drawable.car10_net_sel, icon(R.id.iv_signal));
		assertEquals(View.GONE, control.findViewById(R.id.iv_light).getVisibility());
		idleFor(1);
		assertEquals(R.drawable.car10_net_nor, icon(R.id.iv_signal));
	}

	@Test
	public void trunkPlaysItsSoundOnlyWhenHeldTwoSeconds() {
		start(true);
		touch(R.id.iv_weix, ACTION_DOWN);
		idleFor(1999);
		touch(R.id.iv_weix, ACTION_UP);
		idleFor(3000);
		assertArrayEquals(new byte[] { 0x03 }, sent());
		assertNull(playing());

		touch(R.id.iv_weix, ACTION_DOWN);
		idleFor(2000);
		assertEquals(sound(R.raw.trunk), playing());
	}

	@Test
	public void autoLockRunsAfterAReleaseAndWaitsWhileAButtonIsHeld() {
		start(true);
		AppService service = Robolectric.buildService(AppService.class).create().get();
		touch(R.id.iv_start, ACTION_DOWN);
		touch(R.id.iv_start, ACTION_UP);
		startServices(service);
		idleFor(AppService.AUTO_LOCK_DELAY - 1);
		touch(R.id.iv_find_car, ACTION_DOWN);
		startServices(service);
		idleFor(AppService.AUTO_LOCK_DELAY * 2);
		assertArrayEquals(new byte[] { 0x04 }, sent());

		touch(R.id.iv_find_car, ACTION_UP);
		startServices(service);
		idleFor(AppService.AUTO_LOCK_DELAY);
		assertArrayEquals(new byte[] { 0x01 }, sent());
	}

	private void startServices(AppService service) {
		Intent intent;
		while ((intent = shadowOf(control.getApplication()).getNextStartedService()) != null) {
			service.onStartCommand(intent, 0, 0);
		}
	}

	@Test
	public void scanningStoresATenCharacterIdentity() throws Exception {
		start(true);
		control.findViewById(R.id.iv_scan).performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
		main.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
		idleFor(0);
		IntentForResult scan = shadowOf(control).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(2019, scan.requestCode);

		scan(scan, "AB12345678");
		assertEquals("AB12345678", pref.getString("phone_identity", null));
		scan(scan, "CD1234567");
		assertEquals("AB12345678", pref.getString("phone_identity", null));
	}

	private void scan(IntentForResult scan, String code) throws Exception {
		File picture = new File(control.getFilesDir(), "camera.png");
		MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200), "png", picture.toPath());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).create().get();
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		shadowOf(control).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
	}
}
