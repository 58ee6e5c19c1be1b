/*
 * Static helpers shared by the tests. They create a camera folder holding a camera.properties file
 * under a test root, write arbitrary files, create a MyCamera that is in the application's list
 * and online, and poll a condition while running the main looper. camera() also sets the
 * camera.dir system property to the root, so the last call made in a test decides which root is
 * used.
 */
package com.norvomex.camera;

import android.os.Looper;

import com.norvomex.camera.camera.MyCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: stand-in camera folders of the tests' own, and waiting for the camera threads. */
final class Cams {

	/**
	 * A twenty-character UID used by every test, for folder names, device rows and intent extras.
	 */
	static final String UID = "TESTCAM0000000000001";

	private Cams() {
	}

	/**
	 * A stand-in camera folder root/uid with the given camera.properties lines (password=... etc.);
	 * camera.dir is pointed at root.
	 */
	static File camera(File root, String uid, String... props) throws IOException {
		File cam = new File(root, uid);
		// The mkdirs result is ignored, so an existing folder is fine.
		cam.mkdirs();
		StringBuilder text = new StringBuilder();
		for (String p : props) {
			// One property per line, e.g. "password=pwd1" followed by a newline.
			text.append(p).append('\n');
		}
		file(cam, "camera.properties", text.toString().getBytes("UTF-8"));
		System.setProperty("camera.dir", root.getAbsolutePath());
		return cam;
	}

	/** Writes dir/relPath, making its folders. */
	static File file(File dir, String relPath, byte[] data) throws IOException {
		File f = new File(dir, relPath);
		// Parent folders are made so a relPath such as "live/frame.png" works in a fresh folder.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	/** A camera in the app's list, connected to its stand-in camera and online. */
	static MyCamera online(CamApplication app, String name, String pwd) {
		MyCamera cam = new MyCamera(name, UID, "admin", pwd, app);
		app.cameraList.add(cam);
		cam.connect(UID);
		cam.start(0, "admin", pwd);
		// Returns only after the camera reports "online", so callers can use it at once.
		waitFor(() -> cam.exportStatus().equals("online"));
		return cam;
	}

	/** Runs the main looper until cond holds (the stand-in cameras answer on their own threads). */
	static void waitFor(BooleanSupplier cond) {
		// Ten seconds in all before the wait fails.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs any pending main-thread work before each check, since camera results reach the
			// UI through the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			// Fails with "timed out" once the deadline has passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// A short pause lets the camera threads make progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
