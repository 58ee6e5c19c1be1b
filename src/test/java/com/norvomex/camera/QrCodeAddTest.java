/*
 * Tests adding a camera by QR code. The add menu starts the scanner for a result. A zxing-made
 * NV21 frame is fed through the shadow camera's preview callback, and the scanner's result is
 * handed back with receiveResult so AddCamActivity opens with the UID. The camera permission and
 * camera 0 must be set up before the scanner is built.
 */
package com.norvomex.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrCodeAddTest {

	/** An NV21 preview frame of the given size showing a QR code of text (luminance, then grey chroma). */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// The code is drawn height by height so it fits the frame's height; columns past its width
		// stay white. For a 640 by 480 frame, the array is 640 * 480 * 3 / 2 = 460800 bytes:
		// 307200 of luma, then 153600 of chroma.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
		byte[] nv21 = new byte[width * height * 3 / 2];
		// 128 is neutral chroma, so the colour plane is grey. The loop below overwrites only the
		// first width * height luma bytes.
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Dark modules become 0 and light ones 255. The x < qr.getWidth() guard keeps
				// reads inside the matrix when the frame is wider than it is tall.
				nv21[y * width + x] = (byte) (x < qr.getWidth() && qr.get(x, y) ? 0 : 255);
			}
		}
		return nv21;
	}

	/** A QR code in the phone camera's preview ends the scanner, and its UID fills the add screen. */
	@Test
	public void scannedUidOpensAddScreen() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Registers camera 0 so the scanner has a camera to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		WayOfAddCamActivity way = Robolectric.buildActivity(WayOfAddCamActivity.class).setup().get();
		((Button) way.findViewById(R.id.way_qrcode)).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(way).getNextStartedActivityForResult();
		assertEquals(XA_QRCodeScancerActivity.class.getName(), scan.intent.getComponent().getClassName());

		XA_QRCodeScancerActivity scanner = Robolectric.buildActivity(XA_QRCodeScancerActivity.class, scan.intent)
				.setup().get();
		SurfaceView preview = scanner.findViewById(R.id.qr_preview);
		// Calls surfaceCreated on each registered callback by hand, so the scanner's surface setup
		// runs.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(preview.getHolder());
		}
		// Reads the scanner's private field named "camera"; renaming that field breaks this test.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The text has a leading space and a trailing newline, yet the result below is the bare
		// UID, so the scanner trims it.
		shadowOf(camera).invokePreviewCallback(frame(" " + Cams.UID + "\n", size.width, size.height));

		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		Intent result = shadowOf(scanner).getResultIntent();
		assertEquals(Cams.UID, result.getStringExtra("SCAN_RESULT"));

		// Hands the scanner's result back to the add menu, as the framework would on return.
		shadowOf(way).receiveResult(scan.intent, Activity.RESULT_OK, result);
		Intent next = shadowOf(way).getNextStartedActivity();
		assertEquals(AddCamActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(way.isFinishing());
		AddCamActivity add = Robolectric.buildActivity(AddCamActivity.class, next).setup().get();
		assertEquals(Cams.UID, ((EditText) add.findViewById(R.id.cam_uid)).getText().toString());
	}
}
