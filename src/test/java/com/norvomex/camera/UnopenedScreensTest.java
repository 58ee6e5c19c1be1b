/*
 * Robolectric tests for screens that are built directly rather than reached through the hub: the
 * event list detail, record mode, data usage and video picture screens. select() creates a camera
 * whose UID is the folder's name, registers it in the application, and can connect channel 0 so
 * the screens find a live camera. Replies come on the camera's thread, so tests poll with
 * Cams.waitFor. For 5 s timeouts they instead run the main looper's clock forward. List helpers
 * unwrap the footer adapter, so that recordings and the status footer are checked apart.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belnevel.camera.sd.EventListDetailActivity;
import com.belnevel.camera.setting.FlowActivity;
import com.belnevel.camera.setting.RecordModeSetActivity;
import com.norvomex.camera.camera.MyCamera;
import com.norvomex.camera.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnopenedScreensTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final CamApplication app = (CamApplication) RuntimeEnvironment.getApplication();

	/** The selected camera, connected to the stand-in camera dir when connect is true. */
	private MyCamera select(File dir, boolean connect) {
		// The UID is taken from the folder's name, so the folder Cams.camera returns decides which
		// camera answers.
		MyCamera cam = new MyCamera("Door", dir.getName(), "admin", "secret", app);
		app.cameraList.add(cam);
		app.selectedCamera = cam;
		if (connect) {
			cam.connect(cam.getUID());
			// Channel 0 is what the screens use, and the wait keeps every test from starting
			// before the login is done.
			cam.start(0, "admin", "secret");
			Cams.waitFor(() -> cam.isChannelConnected(0));
		}
		return cam;
	}

	/** The intent EventListActivity builds for the newer recordings screen. */
	private Intent recordings() {
		Bundle b = new Bundle();
		// Both UID keys carry mDevUID, and the password comes from the selected camera, so the
		// screen logs in with what select() set.
		b.putString("dev_uuid", app.selectedCamera.mDevUID);
		b.putString("dev_uid", app.selectedCamera.mDevUID);
		b.putString("dev_nickname", app.selectedCamera.getName());
		b.putString("view_acc", "admin");
		b.putString("view_pwd", app.selectedCamera.getPassword());
		b.putInt("camera_channel", 0);
		return new Intent(app, EventListDetailActivity.class).putExtras(b);
	}

	private static ListView listOf(Activity a) {
		return (ListView) a.findViewById(R.id.lstEventListview);
	}

	private static ListAdapter rows(ListView lv) {
		// Adding a footer makes the ListView wrap its adapter, so the wrapped adapter counts only
		// recordings.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** The text of the list's only footer, "" when it has none. */
	private static String footer(ListView lv) {
		if (lv.getFooterViewsCount() == 0) {
			return "";
		}
		// The footer is the last adapter position, and its text is the last child of its layout.
		ViewGroup f = (ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		View t = f.getChildAt(f.getChildCount() - 1);
		return ((TextView) t).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * EventListDetailActivity lists the card's recordings (name, size), searches again
	 * from the time range dialog, and a row's delete removes the recording on the camera.
	 */
	@Test
	public void eventListDetailListsRecordingsAndSearchesByTimeRange() throws Exception {
		File dir = Cams.camera(tmp.getRoot(), Cams.UID, "password=secret", "sd.total.mb=64");
		// A 2 MB file is listed with the size "2.0M".
		Cams.file(dir, "sd/video/a.avi", new byte[2 * 1024 * 1024]);
		select(dir, true);
		EventListDetailActivity screen = Robolectric.buildActivity(EventListDetailActivity.class, recordings())
				.setup().get();
		ListView lv = listOf(screen);
		// The search runs in the background, so the test polls until the one recording is listed.
		Cams.waitFor(() -> rows(lv).getCount() == 1);
		View row = rows(lv).getView(0, null, lv);
		assertEquals("a.avi", text(row, R.id.time));
		assertEquals("2.0M", text(row, R.id.size));
		assertEquals("", footer(lv));

		Cams.file(dir, "sd/video/b.avi", new byte[1024]);
		// right_bt opens the time range dialog, with the hour range chosen at first; week plus OK
		// closes it and searches again.
		screen.findViewById(R.id.right_bt).performClick();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((RadioButton) dlg.findViewById(R.id.radioHour)).isChecked());
		dlg.findViewById(R.id.radioweek).performClick();
		dlg.findViewById(R.id.btnOk).performClick();
		assertFalse(dlg.isShowing());
		// b.avi was made after the first search, so a second row proves the new search ran.
		Cams.waitFor(() -> rows(lv).getCount() == 2);
		assertEquals("b.avi", text(rows(lv).getView(1, null, lv), R.id.time));
		screen.findViewById(R.id.right_bt).performClick();
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		// Reopened, the dialog keeps the last range chosen.
		assertTrue(((RadioButton) again.findViewById(R.id.radioweek)).isChecked());
		assertFalse(((RadioButton) again.findViewById(R.id.radioHour)).isChecked());
		again.dismiss();

		// The row leaves the list at once, while the file is removed later by the camera, so only
		// the file is waited for.
		rows(lv).getView(0, null, lv).findViewById(R.id.eventLayout).performClick();
		assertEquals(1, rows(lv).getCount());
		Cams.waitFor(() -> !new File(dir, "sd/video/a.avi").exists());
		assertTrue(new File(dir, "sd/video/b.avi").exists());
	}

	/**
	 * EventListDetailActivity's other outcomes: an offline camera shows the offline footer; a
	 * camera with no card or an empty card says so, and after 5 s the search ends in the
	 * no-result footer.
	 */
	@Test
	public void eventListDetailShowsOfflineNoCardAndNoResult() throws Exception {
		// This camera is never connected, so the screen shows the offline footer at once and lists
		// nothing.
		File off = Cams.camera(tmp.newFolder("off"), Cams.UID, "password=secret");
		select(off, false);
		ListView lv = listOf(Robolectric.buildActivity(EventListDetailActivity.class, recordings()).setup().get());
		assertEquals("The camera is offline", footer(lv));
		assertEquals(0, rows(lv).getCount());

		// camera folder contents, toast
		String[][] cases = { { "", "No SDCard" }, { "sd/video/", "No Files" } };
		for (String[] c : cases) {
			File dir = Cams.camera(tmp.newFolder(), Cams.UID, "password=secret");
			// For the first case the child path is empty and mkdirs only makes sure the camera
			// folder exists, so the camera has no card.
			new File(dir, c[0]).mkdirs();
			select(dir, true);
			ShadowToast.reset();
			ListView l = listOf(Robolectric.buildActivity(EventListDetailActivity.class, recordings()).setup().get());
			// The loading footer shows while the camera's answer is pending.
			assertEquals("Loading recordings...", footer(l));
			Cams.waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
			// Five seconds of looper time end the search with the no-result footer.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			assertEquals(app.getString(R.string.txtNoResultFound), footer(l));
			assertEquals(0, rows(l).getCount());
		}
	}

	/** EventListDetailActivity no longer listens to the camera once it is destroyed. */
	@Test
	public void eventListDetailLetsGoOfTheCameraOnDestroy() throws Exception {
		MyCamera cam = select(Cams.camera(tmp.getRoot(), Cams.UID, "password=secret"), false);
		ActivityController<EventListDetailActivity> c = Robolectric.buildActivity(EventListDetailActivity.class,
				recordings()).setup().destroy();
		assertFalse(cam.unregisterIOTCListener(c.get()));
	}

	/** RecordModeSetActivity shows the camera's record mode and sets another. */
	@Test
	public void recordModeSetShowsAndSetsTheCameraMode() throws Exception {
		File dir = Cams.camera(tmp.getRoot(), Cams.UID, "password=secret");
		select(dir, true);
		// No intent is given; the screen works from the application's selected camera.
		ActivityController<RecordModeSetActivity> c = Robolectric.buildActivity(RecordModeSetActivity.class).setup();
		String[] modes = app.getResources().getStringArray(R.array.record_mode);
		TextView mode = (TextView) c.get().findViewById(R.id.current_mode);
		Cams.waitFor(() -> modes[0].equals(mode.getText().toString()));

		((View) mode.getParent()).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The text changes as soon as the item is picked; the success toast then shows that the
		// camera answered the set.
		assertEquals(modes[2], mode.getText().toString());
		Cams.waitFor(() -> app.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));

		// The text is cleared, so the value that shows up after resume can only come from the
		// camera's reply.
		mode.setText("");
		c.pause().resume();
		Cams.waitFor(() -> modes[2].equals(mode.getText().toString()));
		c.pause().stop().destroy();
		assertFalse(app.selectedCamera.unregisterIOTCListener(c.get()));
	}

	/**
	 * FlowActivity shows the monthly data limit and the usage, warns when the usage has
	 * reached the limit, and saves a new limit typed in its popup.
	 */
	@Test
	public void flowShowsUsageAndSetsTheLimit() {
		// The month's usage is 150 * 1024 * 1024 + 512 * 1024 bytes, which is 150.5 MB. The limit
		// shows "100M" before any limit is saved.
		Utils.getSharedPreferences(app).edit().putLong("monthAll", 150L * 1024 * 1024 + 512 * 1024).commit();
		FlowActivity flow = Robolectric.buildActivity(FlowActivity.class).setup().get();
		assertEquals("100M", text(flow.getWindow().getDecorView(), R.id.flow_set_value));
		assertEquals("150.5", text(flow.getWindow().getDecorView(), R.id.flow_value_all));
		assertEquals("3.3M", text(flow.getWindow().getDecorView(), R.id.flow_keyong));
		// 150.5 MB of a 100 MB limit is 150.5%, drawn as "150%", so the share is rounded down.
		// Usage over the limit also shows the warning toast.
		assertEquals("150%", ring(flow));
		assertEquals(flow.getString(R.string.text_flow_t7), ShadowToast.getTextOfLatestToast());

		flow.camSet(null);
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		View content = pop.getContentView();
		((EditText) content.findViewById(R.id.flow_setValue)).setText("1536");
		((Button) content.findViewById(R.id.setOK)).performClick();
		assertFalse(pop.isShowing());
		assertEquals("1.5G", text(flow.getWindow().getDecorView(), R.id.flow_set_value));
		// 1536 is kept as an int in MB and shown as "1.5G".
		assertEquals(1536, Utils.getSharedPreferences(app).getInt("monthValue", 0));
		// 150.5 / 1536 is about 9.8%, drawn as "9%", so it is again rounded down.
		assertEquals("9%", ring(flow));
		// Only the first warning was shown; the new limit is above the usage, so saving it adds no
		// toast.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** The share the usage ring draws. */
	private static String ring(Activity a) {
		Canvas canvas = new Canvas();
		a.findViewById(R.id.roundProgressBar1).draw(canvas);
		// The shadow canvas records drawn text; the first text event is the percentage the ring
		// prints.
		return shadowOf(canvas).getDrawnTextEvent(0).text;
	}

	/** VideoPictureActivity opens and, by design, shows nothing. */
	@Test
	public void videoPictureOpensEmpty() {
		Activity a = Robolectric.buildActivity(VideoPictureActivity.class,
				new Intent(app, VideoPictureActivity.class)).setup().get();
		assertFalse(a.isFinishing());
		// The content frame has no child view, and the activity stays open.
		assertEquals(0, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount());
	}
}
