/*
 * Stand-in for the camera QR scanner com.zbar.lib.CaptureActivity, which no registry serves. The
 * picture the camera would see is read from camera.png in the app's files dir; its QR code is
 * decoded with ZXing and given back as the extra "code" (RESULT_CANCELED when there is none).
 */
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

import javax.imageio.ImageIO;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			BufferedImageLuminanceSource source = new BufferedImageLuminanceSource(ImageIO.read(new File(getFilesDir(), "camera.png")));
			String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			setResult(RESULT_OK, new Intent().putExtra("code", code));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
