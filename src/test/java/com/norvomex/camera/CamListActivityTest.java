/*
 * Robolectric tests of the camera list screen with its eight cells, and of the parts that feed it:
 * adding through AddCamActivity, the live view's snapshot, the settings screen's delete, start-up
 * loading in CamApplication and MyCamera's status callbacks. The helpers find a cell's views by
 * building ids such as uid_1 from a name and a 0-based cell index, read the status dot's text
 * colour, and count device or snapshot rows with a fresh DatabaseManager. Cameras are shared
 * through CamApplication's cameraList and selectedCamera, which the tests read alongside the
 * database and the views.
 */
package com.norvomex.camera;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belnevel.camera.setting.CameraSetting;
import com.norvomex.camera.camera.MyCamera;
import com.norvomex.camera.db.DatabaseManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CamListActivityTest {

	private static final String UID2 = "TESTCAM0000000000002";
	private static final String UID3 = "TESTCAM0000000000003";
	/**
	 * Status dot colours as ARGB: green is online, yellow is password wrong, red is offline, and
	 * black is connecting or an empty cell.
	 */
	private static final int GREEN = 0xFF00FF00, YELLOW = 0xFFFFFF00, RED = 0xFFFF0000, BLACK = 0xFF000000;
	/**
	 * Cell containers in screen order; index i here is cell i + 1 in the view ids.
	 */
	private static final int[] CELLS = { R.id.Layout_addCamOne, R.id.Layout_addCamTwo, R.id.Layout_addCamThree,
			R.id.Layout_addCamFour, R.id.Layout_addCamFive, R.id.Layout_addCamSix, R.id.Layout_addCamSeven,
			R.id.Layout_addCamEight };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final CamApplication app = (CamApplication) RuntimeEnvironment.getApplication();

	/** Adds a camera the way the user does: typed into AddCamActivity. */
	private void add(String name, String uid, String pwd) {
		AddCamActivity add = Robolectric.buildActivity(AddCamActivity.class).setup().get();
		((EditText) add.findViewById(R.id.cam_uid)).setText(uid);
		((EditText) add.findViewById(R.id.cam_name)).setText(name);
		((EditText) add.findViewById(R.id.password)).setText(pwd);
		((Button) add.findViewById(R.id.add_cam)).performClick();
	}

	/** View "name + (cell + 1)" of the camera list, e.g. v(list, "uid_", 0) is R.id.uid_1. */
	private static View v(CamListActivity list, String name, int cell) {
		// The id is looked up by name at run time, and getIdentifier gives 0 for a name that has
		// no id.
		return list.findViewById(list.getResources().getIdentifier(name + (cell + 1), "id", list.getPackageName()));
	}

	private static String text(CamListActivity list, String name, int cell) {
		return ((TextView) v(list, name, cell)).getText().toString();
	}

	private static int colour(CamListActivity list, int cell) {
		return ((TextView) v(list, "st", cell)).getCurrentTextColor();
	}

	private static boolean shown(CamListActivity list, String name, int cell) {
		return v(list, name, cell).getVisibility() == View.VISIBLE;
	}

	private static int count(String table, String uid) {
		// Each call opens and closes its own database, so the counts see what the screens wrote in
		// between.
		SQLiteDatabase db = new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.query(table, null, "dev_uid = ?", new String[] { uid }, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	private static void clickDialog(int which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(which).performClick();
		// Waiting until the dialog is gone lets the next check run after the button has been
		// handled.
		Cams.waitFor(() -> !d.isShowing());
	}

	/**
	 * Cameras fill the first cells with name, UID and status colour, the rest offer adding;
	 * a filled cell opens the live view, an empty one the add screen; back asks before leaving.
	 */
	@Test
	public void cellsShowCamerasByStatusAndOpenScreens() throws Exception {
		Cams.camera(tmp.getRoot(), Cams.UID, "password=secret");
		Cams.camera(tmp.getRoot(), UID2, "password=secret");
		CamListActivity list = Robolectric.buildActivity(CamListActivity.class).setup().get();
		// Only the first two UIDs get a camera from Cams.camera. Attic can never connect and ends
		// red, while Yard's wrong password ends yellow.
		add("Door", Cams.UID, "secret");
		add("Yard", UID2, "wrong");
		add("Attic", UID3, "secret");

		Cams.waitFor(() -> colour(list, 0) == GREEN && colour(list, 1) == YELLOW && colour(list, 2) == RED);
		String[][] filled = { { "Door", Cams.UID }, { "Yard", UID2 }, { "Attic", UID3 } };
		// The three cameras fill cells 0 to 2 in the order they were added. Cells 3 to 7 show only
		// the add button, no delete, and a black dot.
		for (int i = 0; i < 8; i++) {
			boolean camera = i < filled.length;
			assertEquals("cell " + i, !camera, shown(list, "add_btn_", i));
			assertEquals("cell " + i, camera, shown(list, "uid_", i));
			assertEquals("cell " + i, camera, shown(list, "cam_status_", i));
			assertFalse("cell " + i, shown(list, "delete", i));
			if (camera) {
				assertEquals(filled[i][0], text(list, "uid_", i));
				assertEquals(filled[i][1], text(list, "cam_status_", i));
			} else {
				assertEquals(BLACK, colour(list, i));
			}
		}

		// Cell 3 is empty, so it opens the choice of ways to add; cell 1 holds Yard and opens the
		// live view with Yard as the selected camera.
		list.findViewById(CELLS[3]).performClick();
		assertEquals(WayOfAddCamActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		list.findViewById(CELLS[1]).performClick();
		assertEquals(LiveViewActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals(UID2, app.selectedCamera.getUID());

		// Back only asks: No leaves the screen open, and Yes finishes it and kills the app's
		// process.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(list.getString(R.string.yes_noExit),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(list.isFinishing());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(list.isFinishing());
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/**
	 * After a visit to the live view the cell shows the snapshot; edit mode shows set and
	 * delete; delete and long press ask, and Yes removes the camera from the list and the
	 * database along with its snapshot file.
	 */
	@Test
	public void deleteAsksThenRemovesCameraAndSnapshotFile() throws Exception {
		Cams.camera(tmp.getRoot(), Cams.UID, "password=secret");
		Cams.camera(tmp.getRoot(), UID2, "password=secret");
		ActivityController<CamListActivity> controller = Robolectric.buildActivity(CamListActivity.class).setup();
		CamListActivity list = controller.get();
		add("Door", Cams.UID, "secret");
		add("Yard", UID2, "secret");
		Cams.waitFor(() -> colour(list, 0) == GREEN && colour(list, 1) == GREEN);

		list.findViewById(CELLS[0]).performClick();
		Intent live = shadowOf(list).getNextStartedActivity();
		// The list is paused while the live view is in front and resumed after it closes, as on a
		// device, so the resume can show the new snapshot.
		controller.pause();
		MyCamera door = app.selectedCamera;
		ActivityController<LiveViewActivity> view = Robolectric.buildActivity(LiveViewActivity.class, live).setup();
		// The live view is closed only after the camera has a snapshot.
		Cams.waitFor(() -> door.Snapshot(0) != null);
		view.pause().stop().destroy();
		controller.resume();
		// The snapshot is written under the app's files folder as snapshot/<UID>.jpg and recorded
		// in one snapshot row.
		File snap = new File(list.getFilesDir(), "snapshot/" + Cams.UID + ".jpg");
		assertTrue(snap.exists());
		assertEquals(1, count("snapshot", Cams.UID));
		assertTrue(list.findViewById(CELLS[0]).getBackground() instanceof BitmapDrawable);
		// A cell that shows a snapshot hides its name.
		assertFalse(shown(list, "uid_", 0));

		// left_bt switches to edit mode. Its label becomes Done, and both filled cells show set,
		// delete and their names, even over the snapshot.
		list.findViewById(R.id.left_bt).performClick();
		assertEquals("Done", ((TextView) list.findViewById(R.id.edit)).getText().toString());
		for (int i = 0; i < 8; i++) {
			assertEquals("cell " + i, i < 2, shown(list, "set", i));
			assertEquals("cell " + i, i < 2, shown(list, "delete", i));
			assertEquals("cell " + i, i < 2, shown(list, "uid_", i));
		}
		v(list, "set", 1).performClick();
		assertEquals(CameraSetting.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals(UID2, app.selectedCamera.getUID());

		v(list, "delete", 0).performClick();
		assertEquals(list.getString(R.string.tips_remove_camera_confirm),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, app.cameraList.size());
		v(list, "delete", 0).performClick();
		// Yes removes the device row, the snapshot row and the file. Yard then moves up into cell
		// 0, and cell 1 offers adding.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, app.cameraList.size());
		assertEquals(0, count("device", Cams.UID));
		assertEquals(0, count("snapshot", Cams.UID));
		assertFalse("snapshot file deleted", snap.exists());
		assertEquals("Yard", text(list, "uid_", 0));
		assertTrue(shown(list, "add_btn_", 1));

		// A long press on an empty cell is not consumed; on a filled cell it is, and it opens the
		// same remove question.
		assertFalse(list.findViewById(CELLS[1]).performLongClick());
		assertTrue(list.findViewById(CELLS[0]).performLongClick());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.cameraList.isEmpty());
		assertEquals(0, count("device", UID2));
		assertTrue(shown(list, "add_btn_", 0));
	}

	/** CameraSetting's delete broadcasts; the camera list removes that camera everywhere. */
	@Test
	public void settingsScreenDeleteRemovesCamera() throws Exception {
		Cams.camera(tmp.getRoot(), Cams.UID, "password=secret");
		CamListActivity list = Robolectric.buildActivity(CamListActivity.class).setup().get();
		add("Door", Cams.UID, "secret");
		Cams.waitFor(() -> colour(list, 0) == GREEN);
		list.findViewById(R.id.left_bt).performClick();
		v(list, "set", 0).performClick();

		CameraSetting setting = Robolectric.buildActivity(CameraSetting.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("Door", ((TextView) setting.findViewById(R.id.camera_setting_name)).getText().toString());
		// deletCamera is called directly with a null view, and its question is answered Yes. The
		// removal reaches the list by broadcast, so the empty list is polled.
		setting.deletCamera(null);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Cams.waitFor(() -> app.cameraList.isEmpty());
		assertEquals(0, count("device", Cams.UID));
		assertTrue(shown(list, "add_btn_", 0));
		assertFalse(shown(list, "uid_", 0));
	}

	/**
	 * The list's receivers across returns from other screens: a camera added while another screen
	 * is in front is listed once, and closing the list after the Home key raises no error.
	 */
	@Test
	public void receiversLastAcrossReturnsAndHomeKey() throws Exception {
		Cams.camera(tmp.getRoot(), Cams.UID, "password=secret");
		ActivityController<CamListActivity> controller = Robolectric.buildActivity(CamListActivity.class).setup();
		// One full leave and return happens before any camera exists, then a second leave during
		// which the camera is added. This checks that the receivers are in place after each
		// return.
		controller.pause().stop().restart().start().resume().pause().stop();
		add("Door", Cams.UID, "secret");
		controller.restart().start().resume();
		Cams.waitFor(() -> colour(controller.get(), 0) == GREEN);
		// One camera, not two, shows the add was taken in only once.
		assertEquals(1, app.cameraList.size());

		// The platform sends this broadcast when Home is pressed; destroying the list after it has
		// to raise no error.
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();
	}

	/** CamApplication start-up: a saved camera is loaded with its stored snapshot and connected. */
	@Test
	public void savedCameraIsLoadedWithSnapshotAndConnectedAtStart() throws Exception {
		Cams.camera(tmp.getRoot(), Cams.UID, "password=secret");
		DatabaseManager db = new DatabaseManager(app);
		// The row is written straight to the database with an empty device name and password, and
		// CamApplication builds the camera from it in onCreate.
		db.addDevice("Porch", Cams.UID, "", "", "admin", "secret", 3, 0, 0L, "0:1:2");
		File jpg = tmp.newFile("porch.jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The snapshot row points at a 64 by 48 JPEG, so a width of 64 below proves the stored
		// file was decoded.
		db.addSnapshot(Cams.UID, jpg.getAbsolutePath(), 1000L);

		// Clearing the list first means only database rows can fill it.
		app.cameraList.clear();
		app.onCreate();

		assertEquals(1, app.cameraList.size());
		MyCamera cam = app.cameraList.get(0);
		assertEquals("Porch", cam.getName());
		assertNotNull(cam.snapshot);
		assertEquals(64, cam.snapshot.getWidth());
		Cams.waitFor(() -> cam.exportStatus().equals("online"));
		// A list built after start-up shows the online camera in green with its snapshot as the
		// cell background.
		CamListActivity list = Robolectric.buildActivity(CamListActivity.class).setup().get();
		assertEquals(GREEN, colour(list, 0));
		assertTrue(list.findViewById(CELLS[0]).getBackground() instanceof BitmapDrawable);
		assertFalse(shown(list, "add_btn_", 0));
	}

	/**
	 * MyCamera's status follows its connection callbacks (channel 0 only; a session alone is not
	 * online) and the cell's dot follows the status: black while connecting.
	 */
	@Test
	public void statusFollowsConnectionCallbacks() {
		MyCamera cam = new MyCamera("Door", Cams.UID, "admin", "secret", app);
		app.cameraList.add(cam);
		// No callback has arrived yet, so the new camera reads connecting and the dot is black.
		CamListActivity list = Robolectric.buildActivity(CamListActivity.class).setup().get();
		assertEquals("connecting", cam.exportStatus());
		assertEquals(BLACK, colour(list, 0));
		// session (-1) or channel, result code, status, colour
		Object[][] steps = {
				{ -1, 1, "connecting", BLACK },
				{ -1, 2, "connecting", BLACK },
				{ 1, 2, "connecting", BLACK },
				{ 0, 2, "online", GREEN },
				{ -1, 2, "online", GREEN },
				{ 0, 5, "password wrong", YELLOW },
				{ 0, 2, "online", GREEN },
				{ -1, 3, "offline", RED },
				{ -1, 1, "connecting", BLACK },
				{ -1, 4, "offline", RED },
				{ 0, 2, "online", GREEN },
				{ -1, 6, "offline", RED },
				{ 0, 2, "online", GREEN },
				{ 0, 8, "offline", RED },
		};
		// By the table, session code 2 alone keeps connecting, and a channel other than 0 is
		// ignored. Channel 0 with 2 gives online, and an online camera stays online on session
		// code 2. Channel 0 with 5 gives password wrong. Session codes 3, 4 and 6 and channel 0
		// with 8 give offline, and session code 1 gives connecting.
		for (Object[] s : steps) {
			int ch = (Integer) s[0], code = (Integer) s[1];
			// the Camera tells each of its listeners: the camera itself, then the list
			if (ch < 0) {
				cam.receiveSessionInfo(cam, code);
				list.receiveSessionInfo(cam, code);
			} else {
				cam.receiveChannelInfo(cam, ch, code);
				list.receiveChannelInfo(cam, ch, code);
			}
			String step = ch + "/" + code;
			assertEquals(step, s[2], cam.exportStatus());
			assertEquals(step, s[3], colour(list, 0));
		}
	}
}
