/*
 * Robolectric tests of the camera settings activity, run against one camera that is both saved in
 * the device database and connected online. Setup writes the camera folder, adds the device row,
 * connects a MyCamera and puts it in the application's selectedCamera; teardown disconnects it.
 * Helpers open a fresh hub, read one column of the device row back, press OK on the latest dialog
 * and drive the password dialog. The tests check that edits reach both the camera object and the
 * database, and that a reopened hub shows them.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belnevel.camera.setting.CameraSetting;
import com.belnevel.camera.setting.EnvironmentModeSetActivity;
import com.norvomex.camera.camera.MyCamera;
import com.norvomex.camera.db.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings hub: name, password, environment dialog, reset and delete. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingTest {

	/**
	 * A new root per test for the camera folder; Cams.camera points the camera.dir system property
	 * at it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared across every activity built in a test; the hub and the camera list read
	 * selectedCamera and cameraList from it.
	 */
	private final CamApplication app = (CamApplication) RuntimeEnvironment.getApplication();
	private MyCamera cam;

	/** A saved, online camera, selected as the camera list selects it. */
	@Before
	public void savedOnlineCamera() throws Exception {
		// The same password "pwd1" goes into camera.properties, the device row and the login, so
		// all three agree before any change.
		Cams.camera(tmp.getRoot(), Cams.UID, "password=pwd1");
		// The row is keyed by Cams.UID, which is how saved() finds it through dev_uid.
		new DatabaseManager(app).addDevice("Door", Cams.UID, "", "", "admin", "pwd1", 3, 0, 0L, "");
		cam = Cams.online(app, "Door", "pwd1");
		// The hub takes the camera to edit from selectedCamera, so this must be set before any hub
		// is built.
		app.selectedCamera = cam;
	}

	@After
	public void disconnect() {
		// Ends the connection opened in setup, after every test, including failed ones.
		cam.disconnect();
	}

	private CameraSetting hub() {
		// setup() runs create, start and resume so the views are filled; each call builds a new
		// activity, which is how tests see what a reopened hub shows.
		return Robolectric.buildActivity(CameraSetting.class).setup().get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The saved column of the camera's device row, null when there is no row. */
	private String saved(String column) {
		// Closes the cursor through try-with-resources and matches the row on dev_uid.
		try (Cursor c = new DatabaseManager(app).getReadableDatabase().query("device", new String[] { column },
				"dev_uid = ?", new String[] { Cams.UID }, null, null, null)) {
			// With no row, moveToFirst is false and null comes back; the delete test relies on
			// this.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** Presses OK on the open dialog (the dialog hands the press on through the main looper). */
	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click is handed on through the main looper, so nothing changes until the looper is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the password dialog of a new hub, fills it and sends; returns the dialog. */
	private AlertDialog changePassword(String old, String pwd, String again) {
		// A new hub each call, so the dialog always starts from the current stored password.
		hub().updatePWD(null);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.Setting_old_pwd)).setText(old);
		((EditText) dlg.findViewById(R.id.Setting_new_pwd)).setText(pwd);
		((EditText) dlg.findViewById(R.id.Setting_affirm_pwd)).setText(again);
		// A refused change leaves the dialog open; callers read the outcome from isShowing.
		dlg.findViewById(R.id.setting_send_pwd).performClick();
		return dlg;
	}

	@Test
	public void saveStoresTrimmedNameInDatabaseAndCamera() {
		CameraSetting hub = hub();
		assertEquals("Door", text(hub, R.id.camera_setting_name));
		((EditText) hub.findViewById(R.id.camera_setting_name)).setText(" Porch ");
		// right_bt acts as Save.
		hub.findViewById(R.id.right_bt).performClick();

		assertEquals("Porch", cam.getName());
		assertEquals("Porch", saved("dev_nickname"));
		// The password column must be untouched by a name-only save.
		assertEquals("pwd1", saved("view_pwd"));
		assertEquals("Porch", text(hub(), R.id.camera_setting_name));
	}

	@Test
	public void changedPasswordReachesCameraAndDatabase() {
		// The dialog closing is how an accepted change shows.
		assertFalse(changePassword("pwd1", "pwd2", "pwd2").isShowing());

		// Success raises no toast at all.
		assertNull(ShadowToast.getLatestToast());
		assertEquals("pwd2", cam.getPassword());
		assertEquals("pwd2", saved("view_pwd"));
		// A new channel, opened on the camera's thread after the request, logs in with the new password.
		cam.start(1, "admin", "pwd2");
		// The channel connects on the camera's thread, so the test polls instead of asserting at
		// once.
		Cams.waitFor(() -> cam.isChannelConnected(1));
		assertEquals("pwd2", text(hub(), R.id.camera_setting_pwd));
	}

	/** Wrong old password or differing new ones are refused; empty new ones match, so they pass. */
	@Test
	public void passwordChecks() {
		// Each case is old, new, confirm, and the password expected afterwards; "pwd1" afterwards
		// means the change was refused. The accepting case must come last, because after it the
		// old password is no longer "pwd1".
		String[][] cases = {
				{ "wrong", "new1", "new1", "pwd1" },
				{ "pwd1", "new1", "new2", "pwd1" },
				{ " pwd1 ", "", "", "" },
		};
		for (String[] c : cases) {
			// Clears the previous case's toast so a missing toast reads as null.
			ShadowToast.reset();
			AlertDialog dlg = changePassword(c[0], c[1], c[2]);
			// Example: the third case expects "", which is not "pwd1", so the dialog must close
			// with no toast, even though its old password has spaces around it.
			boolean refused = c[3].equals("pwd1");
			assertEquals(refused, dlg.isShowing());
			assertEquals(refused ? app.getString(R.string.cam_setting_pwd) : null, ShadowToast.getTextOfLatestToast());
			assertEquals(c[3], cam.getPassword());
			assertEquals(c[3], saved("view_pwd"));
		}
	}

	/** With no camera selected (the More tab's row), Save and a password change say so. */
	@Test
	public void noSelectedCameraIsToldOnSaveAndPasswordChange() {
		// Simulates the hub opened with no camera.
		app.selectedCamera = null;
		hub().findViewById(R.id.right_bt).performClick();
		// The dialog stays open because nothing is changed.
		assertTrue(changePassword("pwd1", "new", "new").isShowing());
		// Save and the password change show the same message; only the latest toast is read.
		assertEquals(app.getString(R.string.text_no_delet_camera), ShadowToast.getTextOfLatestToast());
		// The database row keeps the original password.
		assertEquals("pwd1", saved("view_pwd"));
	}

	@Test
	public void environmentDialogSetsModeAndResetRestoresIt() {
		CameraSetting hub = hub();
		hub.seeModle(null);
		// Item index 2 of the environment list, which the environment screen then shows as
		// "Outdoor".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("Outdoor", environmentShown(hub));

		hub.resetCamera(null);
		// Reset only takes effect once its confirm dialog is accepted.
		confirm();
		// After reset the environment screen reads "50Hz" again.
		assertEquals("50Hz", environmentShown(hub));
	}

	/** What the environment screen, opened from the hub, reads from the camera. */
	private String environmentShown(CameraSetting hub) {
		// The hub starts the environment screen through an intent; the test builds that screen
		// itself from the captured intent.
		hub.environmentModeSetting(null);
		Intent next = shadowOf(hub).getNextStartedActivity();
		assertEquals(EnvironmentModeSetActivity.class.getName(), next.getComponent().getClassName());
		TextView mode = Robolectric.buildActivity(EnvironmentModeSetActivity.class, next).setup().get()
				.findViewById(R.id.current_environment_mode);
		// The mode text fills in only after the camera answers, so the test waits for it to be
		// non-empty.
		Cams.waitFor(() -> mode.getText().length() > 0);
		return mode.getText().toString();
	}

	@Test
	public void deleteRemovesCameraFromListAndDatabase() {
		CamListActivity list = Robolectric.buildActivity(CamListActivity.class).setup().get();
		// Cleared before opening, so the hub is reached the way the list's settings button reaches
		// it, not through the selection made in setup.
		app.selectedCamera = null;
		list.onSetClicked(list.findViewById(R.id.set1));
		CameraSetting hub = Robolectric.buildActivity(CameraSetting.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		// The hub shows the UID of the list's first camera.
		assertEquals(Cams.UID, text(hub, R.id.camera_setting_uid));

		hub.deletCamera(null);
		confirm();
		// Removal finishes after the camera answers, so the test waits for the application's list
		// to empty.
		Cams.waitFor(() -> app.cameraList.isEmpty());
		assertNull(saved("dev_uid"));
		// The list's first camera row is hidden once the camera is gone.
		assertEquals(View.GONE, list.findViewById(R.id.uid_1).getVisibility());
		// The open hub clears its UID and name fields.
		assertEquals("", text(hub, R.id.camera_setting_uid));
		assertTrue(text(hub, R.id.camera_setting_name).isEmpty());
	}
}
