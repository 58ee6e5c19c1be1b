/*
 * Drives the one-key Wi-Fi setup flows end to end. The newer path goes from the add menu through
 * the prepare screen to IM_BelianConfigActivity or IM_SimpleConfigActivity. The older path goes
 * from AKeyActivity to WaitRebootActivity. phoneOn sets the network the screens prefill, and a
 * camera made with Cams.camera in a per-test folder answers. Results are read from ListView rows,
 * the device table, the last broadcast, toasts and dialogs.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OneKeyConfigTest {

	/**
	 * A UID that is never put in cameraList; it only arrives inside an announcement.
	 */
	private static final String OTHER = "TESTCAM0000000000002";

	/**
	 * A fresh folder per test, given to Cams.camera and set as the camera.dir property.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	/** Like Cams.waitFor, for WaitRebootActivity's 10 s pause. */
	private static void waitLong(BooleanSupplier cond) {
		// Fails with "timed out" once 30 s have passed without the condition holding. Each round
		// calls Cams.waitFor with a condition that already holds, then sleeps 100 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Cams.waitFor(() -> true);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private void phoneOn(String ssid) {
		// Replaces the WifiManager's connection info, so screens built afterwards see ssid as the
		// current network.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Fills the Wi-Fi screen (layout activity_akey) and taps Next. */
	private static void fillAndNext(Activity a, String ssid, String wifiPwd, String camPwd) {
		((EditText) a.findViewById(R.id.et_wifi_name)).setText(ssid);
		((EditText) a.findViewById(R.id.et_wifi_psd)).setText(wifiPwd);
		((EditText) a.findViewById(R.id.et_cam_password)).setText(camPwd);
		((ViewGroup) a.findViewById(R.id.et_cam_password).getParent()).getChildAt(3).performClick();
	}

	/**
	 * Rows are maps. Joining uid and ip lets a row be matched as one string, such as the UID
	 * followed by "|Passive Search".
	 */
	private static String uidAt(ListView list, int i) {
		@SuppressWarnings("unchecked")
		Map<String, String> row = (Map<String, String>) list.getItemAtPosition(i);
		return row.get("uid") + "|" + row.get("ip");
	}

	/**
	 * Column 0 is dev_nickname and column 1 is view_pwd; the caller must close the cursor. A
	 * missing camera gives a cursor whose moveToFirst is false.
	 */
	private Cursor device(String uid) {
		return new DatabaseManager(app).getReadableDatabase().query("device",
				new String[] { "dev_nickname", "view_pwd" }, "dev_uid = ?", new String[] { uid }, null, null, null);
	}

	/** Opens the one-key Wi-Fi screen with the given add-menu button and goes on with password pw. */
	private Intent prepare(int button, String pw) {
		WayOfAddCamActivity way = Robolectric.buildActivity(WayOfAddCamActivity.class).setup().get();
		way.findViewById(button).performClick();
		IMC_OneKeyConfig_PrepareWifi_Activity prep = Robolectric.buildActivity(
				IMC_OneKeyConfig_PrepareWifi_Activity.class, shadowOf(way).getNextStartedActivity()).setup().get();
		// The SSID field is prefilled from phoneOn, so callers must put the phone on "HomeNet"
		// first.
		assertEquals("HomeNet", ((EditText) prep.findViewById(R.id.et_wifi_name)).getText().toString());
		fillAndNext(prep, "HomeNet", pw, "");
		// The prepare screen finishes itself once it starts the next screen.
		assertTrue(prep.isFinishing());
		Intent next = shadowOf(prep).getNextStartedActivity();
		// Fails if the next screen is not declared in the manifest, since it could not be
		// launched.
		assertNotNull(app.getPackageManager().resolveActivity(next, 0));
		return next;
	}

	/**
	 * The network is saved, the Belian screen lists the camera from the LAN search and from
	 * its UDP announcement (rows added with the ListView told), and a tap adds it.
	 */
	@Test
	public void configuredCameraIsListedAndTapAdds() throws Exception {
		System.setProperty("camera.dir", tmp.getRoot().getAbsolutePath());
		phoneOn("HomeNet");
		// The password " pw " has spaces, but "pw" is saved, so the screen trims it before
		// storing.
		Intent next = prepare(R.id.way_key_configuration, " pw ");
		SharedPreferences saved = app.getSharedPreferences("180612_saved_wifi", Context.MODE_PRIVATE);
		assertEquals("HomeNet", saved.getString("ssid", null));
		assertEquals("pw", saved.getString("password", null));
		assertEquals(IM_BelianConfigActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<IM_BelianConfigActivity> c = Robolectric.buildActivity(IM_BelianConfigActivity.class, next).setup();
		ListView list = c.get().findViewById(R.id.lv1806121355);
		// The camera is made only after the screen is up, so both the LAN search and the UDP
		// announcement arrive while the list is shown.
		Cams.camera(tmp.getRoot(), Cams.UID, "password=admin", "wifi=HomeNet:85:4");
		// For 2 s, every 20 ms, the ListView's count must equal its adapter's. A row added without
		// notifying the ListView would make them differ.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			assertEquals(list.getCount(), list.getAdapter().getCount());
		}
		// The same UID is expected twice: once from the active search, with its IP, and once from
		// the passive announcement.
		Cams.waitFor(() -> list.getCount() == 2);
		List<String> rows = List.of(uidAt(list, 0), uidAt(list, 1));
		assertTrue(rows.toString(), rows.contains(Cams.UID + "|Active Search - 127.0.0.1"));
		assertTrue(rows.toString(), rows.contains(Cams.UID + "|Passive Search"));
		assertEquals("Please select your camera from the list below",
				((TextView) c.get().findViewById(R.id.tv1806121752)).getText().toString());

		// The tap stores nickname "Camera" and view password "admin", and leaves for MainActivity.
		shadowOf(list).performItemClick(0);
		Cursor row = device(Cams.UID);
		assertTrue(row.moveToFirst());
		assertEquals("Camera", row.getString(0));
		assertEquals("admin", row.getString(1));
		row.close();
		// The newest broadcast must carry the added UID as dev_uid.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(Cams.UID, sent.get(sent.size() - 1).getStringExtra("dev_uid"));
		assertEquals(MainActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		c.pause().stop().destroy();
	}

	/** Chip 8188 goes to the Simple Config screen, which lists the camera the LAN search finds. */
	@Test
	public void chip8188UsesSimpleConfig() throws Exception {
		// Here the camera exists before the prepare screen opens, and only the active-search row
		// is expected.
		Cams.camera(tmp.getRoot(), Cams.UID, "password=admin", "wifi=HomeNet:85:4");
		phoneOn("HomeNet");
		// The class check below shows this button leads to IM_SimpleConfigActivity.
		Intent next = prepare(R.id.btn1811271733, "pw");
		assertEquals(IM_SimpleConfigActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<IM_SimpleConfigActivity> c = Robolectric.buildActivity(IM_SimpleConfigActivity.class, next).setup();
		ListView list = c.get().findViewById(R.id.lv1806121355);
		Cams.waitFor(() -> list.getCount() == 1);
		assertEquals(Cams.UID + "|Active Search - 127.0.0.1", uidAt(list, 0));
		c.pause().stop().destroy();
	}

	/** The Wi-Fi screen stays without a name or password; a saved password is offered only on its network. */
	@Test
	public void prepareChecksInputAndOffersSavedPasswordOnItsNetwork() {
		phoneOn("HomeNet");
		// Each pair is an SSID and a Wi-Fi password. A password of spaces only must count as
		// empty, like "".
		String[][] bad = { { "", "pw" }, { "HomeNet", "" }, { "HomeNet", "   " } };
		for (String[] b : bad) {
			IMC_OneKeyConfig_PrepareWifi_Activity prep = Robolectric.buildActivity(
					IMC_OneKeyConfig_PrepareWifi_Activity.class).setup().get();
			fillAndNext(prep, b[0], b[1], "");
			assertNull(shadowOf(prep).getNextStartedActivity());
			assertFalse(prep.isFinishing());
		}
		// commit() writes at once, so activities built afterwards read the saved network.
		app.getSharedPreferences("180612_saved_wifi", Context.MODE_PRIVATE).edit()
				.putString("ssid", "HomeNet").putString("password", "pw").commit();
		// The saved network is HomeNet. On HomeNet the password field is prefilled with "pw"; on
		// Office it stays empty.
		for (String[] net : new String[][] { { "HomeNet", "pw" }, { "Office", "" } }) {
			phoneOn(net[0]);
			IMC_OneKeyConfig_PrepareWifi_Activity prep = Robolectric.buildActivity(
					IMC_OneKeyConfig_PrepareWifi_Activity.class).setup().get();
			assertEquals(net[1], ((EditText) prep.findViewById(R.id.et_wifi_psd)).getText().toString());
		}
	}

	/**
	 * Announcements (port 8888 freed by a wait screen left unanswered): only 26-byte datagrams count,
	 * the UID is bytes 5..24, a repeat is listed once; tapping a camera already added only warns;
	 * back on the screen after a timeout, list, seconds and status line start afresh.
	 */
	@Test
	public void announcementsParsedOnceAndAddedCameraNotAddedAgain() throws Exception {
		System.setProperty("camera.dir", tmp.getRoot().getAbsolutePath());
		// Waiting until progress leaves "0%" makes sure the wait screen has started before it is
		// destroyed.
		ActivityController<WaitRebootActivity> w = Robolectric.buildActivity(WaitRebootActivity.class).setup();
		Cams.waitFor(() -> !((TextView) w.get().findViewById(R.id.process)).getText().toString().equals("0%"));
		w.pause().stop().destroy();
		CamApplication application = (CamApplication) app;
		// Cams.UID is already listed, so tapping its row must be refused.
		application.cameraList.add(new MyCamera("Garden", Cams.UID, "admin", "admin", app));
		ActivityController<IM_BelianConfigActivity> c = Robolectric.buildActivity(IM_BelianConfigActivity.class).setup();
		ListView list = c.get().findViewById(R.id.lv1806121355);
		TextView status = c.get().findViewById(R.id.tv1806121752);
		// The colour before any timeout, compared again after restart.
		int searching = status.getCurrentTextColor();
		try (DatagramSocket s = new DatagramSocket()) {
			// Only the 26-byte datagrams count. The first is 5 + 20 = 25 bytes and is dropped. The
			// third is 5 + 20 + 1 = 26 bytes, with OTHER at bytes 5..24. The second is 26 bytes
			// when Cams.UID has 20 characters.
			String[] packets = { "UID: TESTCAM0000000000003", "UID: " + Cams.UID + ";", "XXXXX" + OTHER + "X" };
			// Every round sends all three again until two rows appear, so repeats reach the screen
			// and must not add rows.
			waitLong(() -> {
				for (String p : packets) {
					try {
						// p.length() is used as the byte count; it equals the byte count only
						// because these strings are ASCII.
						s.send(new DatagramPacket(p.getBytes(), p.length(), InetAddress.getLoopbackAddress(), 8888));
					} catch (java.io.IOException e) {
						throw new AssertionError(e);
					}
				}
				return list.getCount() >= 2;
			});
		}
		// One more round lets late repeats arrive before counting; the count must still be 2.
		Cams.waitFor(() -> true);
		assertEquals(2, list.getCount());
		List<String> rows = List.of(uidAt(list, 0), uidAt(list, 1));
		assertTrue(rows.toString(), rows.contains(OTHER + "|Passive Search"));

		// Taps the Cams.UID row, whose camera is already in cameraList.
		shadowOf(list).performItemClick(rows.indexOf(Cams.UID + "|Passive Search"));
		assertEquals(app.getString(R.string.warn_exist_wont_add), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		// The refused camera has no device row.
		assertFalse(device(Cams.UID).moveToFirst());
		TextView secs = c.get().findViewById(R.id.tv1806121524);
		// Once the counter reaches 3, setting it to 120 pushes the screen into its timeout without
		// waiting, and the status turns red.
		Cams.waitFor(() -> Integer.parseInt(secs.getText().toString()) >= 3);
		secs.setText("120");
		Cams.waitFor(() -> status.getCurrentTextColor() == Color.RED);
		// Leaving and returning must reset everything: the list is empty, the counter is below 3,
		// and the status text and colour are as at start.
		c.pause().stop().restart().resume();
		assertEquals(0, list.getCount());
		assertTrue(Integer.parseInt(secs.getText().toString()) < 3);
		assertEquals(app.getString(R.string.belian_searching), status.getText().toString());
		assertEquals(searching, status.getCurrentTextColor());
		c.pause().stop().destroy();
	}

	/** The older one-key way: AKeyActivity starts the config, WaitRebootActivity adds the camera that announces itself. */
	@Test
	public void akeyWaitRebootAddsAnnouncedCamera() throws Exception {
		Cams.camera(tmp.getRoot(), Cams.UID, "password=secret", "wifi=HomeNet:85:4");
		phoneOn("HomeNet");
		AKeyActivity akey = Robolectric.buildActivity(AKeyActivity.class).setup().get();
		assertEquals("HomeNet", ((EditText) akey.findViewById(R.id.et_wifi_name)).getText().toString());
		// The camera password " secret " has spaces, but view_pwd below is "secret", so it is
		// trimmed.
		fillAndNext(akey, "HomeNet", "pw", " secret ");
		Intent next = shadowOf(akey).getNextStartedActivity();
		assertEquals(WaitRebootActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(akey.isFinishing());

		ActivityController<WaitRebootActivity> c = Robolectric.buildActivity(WaitRebootActivity.class, next).setup();
		// waitLong is used because the wait screen pauses 10 s before it goes on.
		waitLong(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		Cursor row = device(Cams.UID);
		assertTrue(row.moveToFirst());
		// This path names the camera "IP CAM", where the Belian path uses "Camera".
		assertEquals("IP CAM", row.getString(0));
		assertEquals("secret", row.getString(1));
		row.close();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(Cams.UID, sent.get(sent.size() - 1).getStringExtra("dev_uid"));
		c.pause().stop().destroy();
	}

	/**
	 * The older way: no camera password keeps AKeyActivity open; a wrong one is reported, and a
	 * camera already added is not saved again.
	 */
	@Test
	public void akeyWaitRebootRejectsBadPasswordAndAddedCamera() throws Exception {
		Cams.camera(tmp.getRoot(), Cams.UID, "password=secret", "wifi=HomeNet:85:4");
		phoneOn("HomeNet");
		AKeyActivity akey = Robolectric.buildActivity(AKeyActivity.class).setup().get();
		// A password of one space counts as empty: nothing starts and AKeyActivity stays open.
		fillAndNext(akey, "HomeNet", "pw", " ");
		assertNull(shadowOf(akey).getNextStartedActivity());
		assertFalse(akey.isFinishing());

		fillAndNext(akey, "HomeNet", "pw", "wrong");
		ActivityController<WaitRebootActivity> wrong = Robolectric.buildActivity(WaitRebootActivity.class,
				shadowOf(akey).getNextStartedActivity()).setup();
		waitLong(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.warn_connect_camera_wrong_password), shadowOf(dialog).getMessage().toString());
		// Confirming the dialog must finish the wait screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Cams.waitFor(() -> wrong.get().isFinishing());
		wrong.pause().stop().destroy();

		((CamApplication) app).cameraList.add(new MyCamera("Garden", Cams.UID, "admin", "secret", app));
		akey = Robolectric.buildActivity(AKeyActivity.class).setup().get();
		fillAndNext(akey, "HomeNet", "pw", "secret");
		// Clears earlier toasts so the one awaited below can only come from this wait screen.
		ShadowToast.reset();
		ActivityController<WaitRebootActivity> c = Robolectric.buildActivity(WaitRebootActivity.class,
				shadowOf(akey).getNextStartedActivity()).setup();
		waitLong(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Camera already exists", ShadowToast.getTextOfLatestToast());
		// Neither the wrong-password run nor this one saved a device row.
		assertFalse(device(Cams.UID).moveToFirst());
		c.pause().stop().destroy();
	}
}
