/*
 * Checks the More screen's About and camera-settings entries under Robolectric. Each test fills
 * the application's shared cameraList and selectedCamera, clicks a row on a MoreActivity, and
 * reads the started intent through the activity's shadow. Every click must be followed by
 * getNextStartedActivity before the next one, because that call takes the intent off the queue.
 */
package com.norvomex.camera;

import android.content.Intent;
import android.widget.TextView;

import com.belnevel.camera.setting.AboutActivity;
import com.belnevel.camera.setting.CameraSetting;
import com.norvomex.camera.camera.MyCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

	/**
	 * MoreActivity and the screens it opens read this same application instance, so cameraList and
	 * selectedCamera set here are what they see.
	 */
	private final CamApplication app = (CamApplication) RuntimeEnvironment.getApplication();

	/**
	 * Throws ClassCastException if the view with this id is not a TextView.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** About shows the app, IOTC and AV versions; camera settings opens on a camera. */
	@Test
	public void aboutShowsVersionsAndSettingsOpensCamera() {
		MyCamera door = new MyCamera("Door", Cams.UID, "admin", "secret", app);
		app.cameraList.add(door);
		// setup() runs create, start and resume, so the click listeners exist before performClick.
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();

		more.findViewById(R.id.text_more_about).performClick();
		Intent about = shadowOf(more).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		// About is built from the intent More started, so any extras it carries reach it.
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("version 1.0.1", text(a, R.id.app_version));
		assertEquals("IOTCAPIs 1.0.0.0", text(a, R.id.app_iotc_API));
		assertEquals("AVAPIs 1.0.0.0", text(a, R.id.app_av_API));

		more.findViewById(R.id.text_more_cameraSet).performClick();
		Intent set = shadowOf(more).getNextStartedActivity();
		assertEquals(CameraSetting.class.getName(), set.getComponent().getClassName());
		// The click itself must set selectedCamera; door is the first and only camera listed.
		assertSame(door, app.selectedCamera);
		CameraSetting s = Robolectric.buildActivity(CameraSetting.class, set).setup().get();
		assertEquals("Door", text(s, R.id.camera_setting_name));
		assertEquals(Cams.UID, text(s, R.id.camera_setting_uid));
	}

	/**
	 * Camera settings keeps a selected camera that is still listed, takes the first camera for a
	 * removed or missing one, and with no camera only says so.
	 */
	@Test
	public void cameraSettingsPicksAListedCamera() {
		MyCamera first = new MyCamera("First", Cams.UID, "admin", "p", app);
		MyCamera second = new MyCamera("Second", "TESTCAM0000000000002", "admin", "p", app);
		MyCamera removed = new MyCamera("Gone", "TESTCAM0000000000003", "admin", "p", app);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// selected before, then expected after (null: nothing opens)
		MyCamera[][] cases = { { second, second }, { removed, first }, { null, first } };
		// The list is rebuilt every round so no choice carries over. For example, {removed,
		// first}: removed is not in [first, second], so the first entry is taken.
		for (MyCamera[] c : cases) {
			app.cameraList.clear();
			app.cameraList.add(first);
			app.cameraList.add(second);
			app.selectedCamera = c[0];
			more.findViewById(R.id.text_more_cameraSet).performClick();
			// Each round must start CameraSetting; taking the intent here leaves the queue empty
			// for the next round.
			assertEquals(CameraSetting.class.getName(),
					shadowOf(more).getNextStartedActivity().getComponent().getClassName());
			assertSame(c[1], app.selectedCamera);
		}
		// With no camera listed, even a set selectedCamera opens nothing: the queue stays empty
		// and only the toast is shown.
		app.cameraList.clear();
		app.selectedCamera = removed;
		more.findViewById(R.id.text_more_cameraSet).performClick();
		assertNull(shadowOf(more).getNextStartedActivity());
		assertEquals(more.getString(R.string.scr_more_no_camera), ShadowToast.getTextOfLatestToast());
	}
}
