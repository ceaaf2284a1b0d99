/*
 * Drives a vehicle remote-control screen: holding a button sends a command through BleHelper and
 * gives sound and a short light flash, and releasing it stops the send. While a button is held,
 * the auto-lock in AppService is paused through service intents. A minimum send time from Constant
 * is kept by posting stopSendTask on the shared handler. A broadcast receiver updates the
 * Bluetooth and signal icons and can open the scanner, whose ten-character result is saved in
 * default preferences as phone_identity. Each resume asks for Bluetooth to be turned on, and
 * declining closes the screen.
 */
package com.aldevo.appcontrol;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zbar.lib.CaptureActivity;
import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.util.ActivityUtil;
import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.panatech.R;

import java.util.ArrayList;

public class ControlActivity extends Activity {
	private static final String TAG = ControlActivity.class.getSimpleName();
	private ImageView ivSignal,ivFindCar, ivBtState, ivScan;
	private ImageView ivTailbox,ivLock,ivUnlock,ivStart;
	private View vLight;
	private BleHelper bleHelper;
	/**
	 * Request code for the scanner started by goScan; its result is read in onActivityResult.
	 */
	private static final int REQUEST_CODE_SCAN = 2019;
	private SharedPreferences mSetting;
	/**
	 * Broadcast action registered in onCreate; receiving it opens the scanner the same way a tap
	 * on the scan icon does.
	 */
	public static final String ACTION_SCAN_CODE = "action_scan_code";
	private MediaPlayer mediaPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control);
		
		mediaPlayer = new MediaPlayer();
		mSetting = PreferenceManager.getDefaultSharedPreferences(this);
		bleHelper = BleHelper.getInstance(this);
		ivSignal = findViewById(R.id.iv_signal);
		ivBtState = findViewById(R.id.iv_bt);
		ivScan = findViewById(R.id.iv_scan);
		vLight = findViewById(R.id.iv_light);
		ivTailbox = findViewById(R.id.iv_weix);
		ivFindCar = findViewById(R.id.iv_find_car);
		ivLock = findViewById(R.id.iv_lock);
		ivUnlock = findViewById(R.id.iv_unlock);
		ivStart = findViewById(R.id.iv_start);
		
		ivScan.setOnClickListener(onClickListener);
		ivTailbox.setOnClickListener(onClickListener);
		ivFindCar.setOnClickListener(onClickListener);
		ivLock.setOnClickListener(onClickListener);
		ivUnlock.setOnClickListener(onClickListener);
		ivStart.setOnClickListener(onClickListener);

		ivTailbox.setOnTouchListener(touchListener);
		ivFindCar.setOnTouchListener(touchListener);
		ivLock.setOnTouchListener(touchListener);
		ivUnlock.setOnTouchListener(touchListener);
		ivStart.setOnTouchListener(touchListener);

		LogUtil.log(TAG+" onCreate----------");
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("action_start_send");
		filter.addAction("action_stop_send");
		filter.addAction(ACTION_SCAN_CODE);
		registerReceiver(receiver, filter);

		final View controlView = findViewById(R.id.layout_control);
		// Sizes the control area once its width is known, with height = width / 1.65; a width of
		// 330 gives a height of 200.
		OnGlobalLayoutListener globalLayoutListener = new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int viewW = controlView.getWidth();
				int viewH = (int) (viewW/1.65f);
				LogUtil.log(TAG+" globalLayoutListener viewW:"+viewW+",viewH:"+viewH);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlView.getLayoutParams();
				params.height = viewH;
				controlView.setLayoutParams(params);
				// Removed after the first run, because setLayoutParams triggers another layout
				// pass that would otherwise call this listener again.
				controlView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		};
		controlView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		// Runs on every resume, including the return from the enable dialog started here with
		// request code 256.
		if(!bleHelper.isBluetoothOpen()){
			initBtState(false);
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, 256);
		}else{
			initBtState(true);		
		}
		LogUtil.log(TAG+" onResume-----------");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 256){
			// On a Samsung Note 3 a cancelled result is ignored and the screen stays open. In
			// every other case, any result other than RESULT_OK finishes the activity.
			if(!PhoneUtil.isSamsungNote3() || resultCode != Activity.RESULT_CANCELED){
				if(resultCode != Activity.RESULT_OK){
					finish();
				}
			}
		}else if(requestCode == REQUEST_CODE_SCAN){
			if(resultCode == Activity.RESULT_OK){
				String content = data.getStringExtra("code");
				LogUtil.log(TAG+" onActivityResult content:"+content);
				// Only a non-empty code of exactly 10 characters is stored; anything else is
				// dropped without notice. commit writes synchronously.
				if(!TextUtils.isEmpty(content) && content.length() == 10){
					mSetting.edit().putString("phone_identity", content).commit();
				}
			}
		}
	}
	
	/**
	 * Returns false, so the view's own touch handling and click listener still run and the up or
	 * cancel event still reaches this listener.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Intent serviceDown = new Intent(ControlActivity.this, AppService.class);
				serviceDown.setAction("pause_down_auto_lock");
				startService(serviceDown);
				// Press start time, used on release to enforce the minimum send duration.
				startTouchTime = System.currentTimeMillis();
				// Cancels a stop still pending from an earlier press and ends any current send, so
				// a new command never overlaps the previous one.
				handler.removeCallbacks(stopSendTask);
				bleHelper.stopSend();
				if(v == ivLock){
					bleHelper.startSend(PhoneUtil.getCmd("lock_code"),true);
					playSound(R.raw.bi_lock, 1, 1);
					splashLight();
					restoreCarBg();
				}else if(v == ivUnlock){
					bleHelper.startSend(PhoneUtil.getCmd("unlock_code"),true);
					playSound(R.raw.bibi_unlock, 1, 1);
					splashLight();
					restoreCarBg();
				}else if(v == ivTailbox){
					bleHelper.startSend(PhoneUtil.getCmd("tailbox_code"),true);
					splashLight();
					restoreCarBg();
					handler.removeCallbacks(playTrunkSoundTask);
					// The trunk sound plays only if the button is still held after 2000 ms,
					// because release removes this task.
					handler.postDelayed(playTrunkSoundTask, 2000);
				}else if(v == ivFindCar){
					bleHelper.startSend(PhoneUtil.getCmd("find_car_code"),true);
					splashLight();
					restoreCarBg();
				}else if(v == ivStart){
					bleHelper.startSend(PhoneUtil.getCmd("start_code"),true);
					splashLight();
					restoreCarBg();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				Intent serviceUp = new Intent(ControlActivity.this, AppService.class);
				serviceUp.setAction("pause_up_auto_lock");
				startService(serviceUp);
				if(v == ivTailbox){
					handler.removeCallbacks(playTrunkSoundTask);
				}
				LogUtil.log(TAG+" onTouch up------");
				long defaultDuration = Constant.getSendCodeDuration(ControlActivity.this);
				long eventDuration = System.currentTimeMillis() - startTouchTime;
				// If the press was shorter than the configured duration, the stop is delayed by
				// the remainder. With a duration of 1000 ms and a 300 ms press, sending stops 700
				// ms after release; a longer press stops at once.
				if(eventDuration < defaultDuration){
					handler.postDelayed(stopSendTask, defaultDuration - eventDuration);
				}else{
					bleHelper.stopSend();
				}
				break;
			}
			return false;
		}
	};
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(v == ivScan){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int permission = ContextCompat.checkSelfPermission(ControlActivity.this, Manifest.permission.CAMERA);
					if (permission != PackageManager.PERMISSION_GRANTED) {
						LogUtil.log(TAG+" request camera permission----------");
						// The permission is requested through MainActivity rather than this
						// activity, and nothing here starts the scan after a grant, so scanning
						// begins on a later tap.
						ActivityCompat.requestPermissions(MainActivity.getMainActivity(), new String[] { Manifest.permission.CAMERA }, 1);
					}else{
						LogUtil.log(TAG+" start scan----------");
						goScan();
					}
				}else{
					LogUtil.log(TAG+" start scan----------");
					goScan();
				}
			}
		}
	};
	
	private Runnable playTrunkSoundTask = new Runnable() {
		@Override
		public void run() {
			playSound(R.raw.trunk, 1, 1);
		}
	};
	
	/**
	 * Used only for delayed runnables; handleMessage adds no behaviour of its own.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	private Runnable stopSendTask = new Runnable() {
		@Override
		public void run() {
			bleHelper.stopSend();
		}
	};
	private int engineClickCount = 0;
	private Runnable counterTask = new Runnable() {
		
		@Override
		public void run() {
			engineClickCount = 0;
		}
	};
	private long startTouchTime = 0;
	private void startAnim(){
		
	}
	
	private void startCarAnim(){
		
	}
	
	private void restoreCarBg(){
		
	}
	
	/**
	 * Shows the light view for 200 ms; the alive check keeps the delayed hide from touching views
	 * after the activity is gone.
	 */
	private void splashLight() {
		vLight.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(ActivityUtil.isActivityAlive(ControlActivity.this)){
					vLight.setVisibility(View.GONE);
				}
			}
		}, 200);
	}
	
	private void initBtState(final boolean open) {
		if (open) {
			ivBtState.setImageResource(R.drawable.ble_on_car8);
		} else {
			ivBtState.setImageResource(R.drawable.ble_off_car8);
		}
	}
	
	private void goScan() {
		Intent intent = new Intent(this,CaptureActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SCAN);
	}
	
	private void initSignalView(int iconSignal){
		ivSignal.setImageResource(iconSignal);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			LogUtil.log(TAG+" onReceive action:"+action);

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A missing extra reads as 0. Only the off and on states change the icon, so the
				// turning states leave it as it was.
				final int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				switch (blueState) {
				case BluetoothAdapter.STATE_OFF:
					initBtState(false);
					LogUtil.log(TAG+" onReceive bluetooth off-------------");
					break;
				case BluetoothAdapter.STATE_ON:
					initBtState(true);
					LogUtil.log(TAG+" onReceive bluetooth on---------------");
					break;
				}
			}else if("action_start_send".equals(action)){
				// The start and stop send broadcasts switch the signal icon between its selected
				// and normal images.
				initSignalView(R.drawable.car10_net_sel);
				
			}else if("action_stop_send".equals(action)){
				initSignalView(R.drawable.car10_net_nor);

			}else if(ACTION_SCAN_CODE.equals(action)){
				goScan();
			}
			
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.log(TAG+" onPause-----------");

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is released and the receiver unregistered, matching what onCreate set up.
		mediaPlayer.release();
		mediaPlayer = null;
		unregisterReceiver(receiver);
		LogUtil.log(TAG+" onDestroy-----------");

	}
	
	/**
	 * Holds the resource of the sound sequence now playing; playSound uses it to tell a fresh
	 * request from a repeat.
	 */
	private ArrayList<Integer> cacheSound = new ArrayList<Integer>();
	/**
	 * Plays resId repeatCount times in total, with count as the current pass. For a call of (res,
	 * 1, 1), playback stops, res is added, and on completion count 2 exceeds 1, so the cache is
	 * cleared.
	 */
	private void playSound(final int resId,final int count,final int repeatCount) {
		try {
			 if(count == 1 && !cacheSound.contains(resId)){
				 stopPlaySound();
				 cacheSound.add(resId);
			 }else if(count > 1 && !cacheSound.contains(resId)){
				 return;
			 }
			 LogUtil.log(TAG+" playSound resId:"+resId+",count:"+count+",repeat:"+repeatCount);
			 // Reset returns the single shared player to idle so it can load a new source; prepare
			 // then loads synchronously before start.
			 mediaPlayer.reset();
			 mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + resId));
			 mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			 	@Override
			 	public void onCompletion(MediaPlayer mp) {
			 		if(cacheSound.contains(resId)){
			 			int tmpCount = count + 1;
			 			if(tmpCount <= repeatCount){
			 				playSound(resId,tmpCount ,repeatCount);
			 			}else{
			 				cacheSound.clear();
			 			}
			 		}
			 	}
			 });
			 mediaPlayer.prepare();
			 mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.log(TAG+" playSound err-------------:"+e.getMessage());
		}
	}
	
	private void stopPlaySound() {
		LogUtil.log(TAG +" stopPlaySound-------------");
		// The cache is cleared only if something is playing, so a sequence whose completion
		// callback is still due stops repeating.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			cacheSound.clear();
		}
	}
}
