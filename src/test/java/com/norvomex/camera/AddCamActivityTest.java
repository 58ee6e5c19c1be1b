/*
 * Robolectric tests of the screen where a camera is added by typing. fill builds AddCamActivity,
 * types the UID, name and password into its fields and presses add. The tests then read what the
 * screen started, the device table through DatabaseManager, CamApplication's camera list, the
 * camera list screen and the latest toast.
 */
package com.norvomex.camera;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvomex.camera.db.DatabaseManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddCamActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AddCamActivity fill(String uid, String name, String pwd) {
		AddCamActivity add = Robolectric.buildActivity(AddCamActivity.class).setup().get();
		((EditText) add.findViewById(R.id.cam_uid)).setText(uid);
		((EditText) add.findViewById(R.id.cam_name)).setText(name);
		((EditText) add.findViewById(R.id.password)).setText(pwd);
		((Button) add.findViewById(R.id.add_cam)).performClick();
		return add;
	}

	/** A typed UID is saved, broadcast, shown on the camera list and connected. */
	@Test
	public void addedCameraIsSavedListedAndConnected() throws Exception {
		// Cams.camera sets up a camera under Cams.UID with password secret, so the camera added
		// below can come online.
		Cams.camera(tmp.getRoot(), Cams.UID, "password=secret");
		// The list screen is up before the add, so it has to take in the new camera while it is
		// already shown.
		ActivityController<CamListActivity> list = Robolectric.buildActivity(CamListActivity.class).setup();
		CamApplication app = (CamApplication) RuntimeEnvironment.getApplication();

		// The UID is typed in lower case with two trailing spaces, yet the row is looked up under
		// Cams.UID, so the screen has to normalise it before saving.
		AddCamActivity add = fill(Cams.UID.toLowerCase() + "  ", "Garden", "secret");

		Intent next = shadowOf(add).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// the one main screen comes back; a second one would add the camera to the list again
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
				add.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode);
		Cursor c = new DatabaseManager(add).getReadableDatabase().query("device",
				new String[] { "dev_nickname", "view_pwd" }, "dev_uid = ?", new String[] { Cams.UID },
				null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Garden", c.getString(0));
		assertEquals("secret", c.getString(1));
		c.close();
		// The connection runs in the background, so the list size and the status are polled.
		Cams.waitFor(() -> app.cameraList.size() == 1
				&& app.cameraList.get(0).exportStatus().equals("online"));
		// 0xFF00FF00 is the green status dot the camera list shows for an online camera.
		Cams.waitFor(() -> ((TextView) list.get().findViewById(R.id.st1)).getCurrentTextColor() == 0xFF00FF00);
		assertEquals("Garden", ((TextView) list.get().findViewById(R.id.uid_1)).getText().toString());
		assertEquals(Cams.UID, ((TextView) list.get().findViewById(R.id.cam_status_1)).getText().toString());
	}

	/** The checks run in order and each stops the add with its own message. */
	@Test
	public void checksRejectBadInput() {
		// Each case leaves every field valid except one, so the toast names the check that stopped
		// it. SHORTUID passes the empty check but fails the UID form check.
		String[][] cases = {
				{ "", "n", "p", "warn_empty_uid" },
				{ "SHORTUID", "n", "p", "warn_illegal_uid" },
				{ Cams.UID, "", "p", "warn_empty_name" },
				{ Cams.UID, "n", "", "warn_empty_password" },
		};
		for (String[] c : cases) {
			AddCamActivity add = fill(c[0], c[1], c[2]);
			int id = add.getResources().getIdentifier(c[3], "string", add.getPackageName());
			assertEquals(add.getString(id), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(add).getNextStartedActivity());
		}
	}
}
