/*
 * Opens the phone's default camera once the CAMERA permission is held and shows its preview on a
 * SurfaceView. It tries to read a QR code from each preview frame. The camera and the surface come
 * up independently, so both openCamera (when hasSurface is set) and surfaceCreated call
 * startPreview, and the preview starts only once both exist. openCamera runs on resume and after
 * the permission is granted; onPause releases the camera. The first frame that decodes ends the
 * screen with the text as its result.
 */
package com.norvomex.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code with the phone's camera. Started for a result by WayOfAddCamActivity: the
 * decoded text goes back as extra "SCAN_RESULT" with RESULT_OK. Without a camera (or without the
 * permission) the screen just stays open.
 */
@SuppressWarnings("deprecation")
public class XA_QRCodeScancerActivity extends Activity
		implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final int REQUEST_CAMERA_PERMISSION = 1;

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * True between surfaceCreated and surfaceDestroyed.
	 */
	private boolean hasSurface = false;
	/**
	 * Size of the frames handed to onPreviewFrame, read when the preview starts; decode needs it
	 * to lay out the luminance bytes.
	 */
	private int previewWidth;
	private int previewHeight;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_scanner);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.scr_qr_title);
		ImageButton leftBt = (ImageButton) findViewById(R.id.left_bt);
		leftBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		SurfaceView preview = (SurfaceView) findViewById(R.id.qr_preview);
		holder = preview.getHolder();
		holder.addCallback(this);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			// The request answers later in onRequestPermissionsResult; until then the openCamera
			// call in onResume returns early.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA },
					REQUEST_CAMERA_PERMISSION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeCamera();
	}

	private void openCamera() {
		// The camera != null check stops a second open when both onResume and the permission
		// result call this.
		if (camera != null || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.d("XA_QRCodeScancer", "no camera: " + e);
			camera = null;
		}
		if (camera == null) {
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes()
					.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				// Only a supported mode is set; a failure is just logged, and the preview still
				// starts with the default focus.
				camera.setParameters(parameters);
			}
		} catch (RuntimeException e) {
			Log.d("XA_QRCodeScancer", "focus mode not set: " + e);
		}
		if (hasSurface) {
			startPreview();
		}
	}

	private void startPreview() {
		if (camera == null) {
			return;
		}
		try {
			camera.setDisplayOrientation(displayOrientation());
			camera.setPreviewDisplay(holder);
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Log.d("XA_QRCodeScancer", "preview failed: " + e);
		}
	}

	/** Rotation that shows the back camera's picture upright on the current display. */
	private int displayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		int degrees = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		// Camera orientation 90 at display rotation 0 gives 90, and at rotation 90 gives 0. The
		// +360 keeps the result non-negative: 90 at rotation 270 gives (90 - 270 + 360) % 360 =
		// 180.
		return (info.orientation - degrees + 360) % 360;
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopping and releasing, so no further frame reaches
			// onPreviewFrame for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Frames can still arrive after a successful decode called finish; this stops a second
		// result.
		if (isFinishing()) {
			return;
		}
		String text = decode(data, previewWidth, previewHeight);
		if (text != null) {
			Intent result = new Intent();
			result.putExtra("SCAN_RESULT", text.trim());
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/**
	 * Decodes a QR code in a preview frame (NV21: the first width * height bytes are the
	 * luminance). Returns its text, or null when the frame holds none.
	 */
	String decode(byte[] data, int width, int height) {
		// A 640x480 frame needs at least 307200 bytes of luminance; the full NV21 frame is 460800.
		if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
			return null;
		}
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
					0, 0, width, height, false);
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// Resetting after every attempt keeps each frame's decode independent of earlier ones.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// The camera stays open here; onPause releases it, and a new surface restarts the preview.
		hasSurface = false;
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
		}
	}
}
