/*
 * Robolectric tests of adding a camera through its own Wi-Fi access point, named IB_ followed by
 * the camera UID. phoneSees prepares the scan and network state, startAndJoinCameraAp opens the
 * screen from WayOfAddCamActivity and feeds it the scan and network-change broadcasts, and
 * chooseWifi answers the network-list and password dialogs. The tests then poll the step text
 * views, the device table, the sent broadcasts and the camera's own report. The dialog and Wi-Fi
 * shadows are shared across screens, so the helpers reset or overwrite them before each use.
 */
package com.norvomex.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.norvomex.camera.camera.MyCamera;
import com.norvomex.camera.db.DatabaseManager;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApModeAddCamTest {

	private static final String AP = "IB_" + Cams.UID;
	private static final String UID2 = "TESTCAM0000000000002", UID3 = "TESTCAM0000000000003";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	/** Like Cams.waitFor, for the steps that take longer (step 7 counts down 60 s). */
	private static void waitLong(BooleanSupplier cond) {
		// 90 s leaves room over the 60-second countdown of step 7 and the steps around it. Each
		// round runs Cams.waitFor once more and sleeps 200 ms before testing again.
		long end = System.currentTimeMillis() + 90000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Cams.waitFor(() -> true);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static String text(ABC_APMode_AddCam_Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The phone's Wi-Fi scan finds these networks and the phone is on Wi-Fi. */
	private void phoneSees(String... ssids) {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Every network gets the same BSSID, a -50 dBm level and the 2412 MHz frequency, so the
		// tests differ only in the names.
		shadowOf(wifi).setScanResults(Arrays.stream(ssids)
				.map(s -> ShadowScanResult.newInstance(s, "00:11:22:33:44:55", "", -50, 2412)).toList());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Steps 1 to 3: opens the screen, delivers the scan results and then the phone's join of network
	 * apName (null: no network change).
	 */
	private ABC_APMode_AddCam_Activity startAndJoinCameraAp(String apName) {
		// Clearing the recorded dialogs keeps getLatestAlertDialog from returning a dialog left
		// over from an earlier screen in the same test.
		ShadowAlertDialog.reset();
		WayOfAddCamActivity way = Robolectric.buildActivity(WayOfAddCamActivity.class).setup().get();
		way.findViewById(R.id.btn1806131646).performClick();
		ABC_APMode_AddCam_Activity ap = Robolectric.buildActivity(ABC_APMode_AddCam_Activity.class,
				shadowOf(way).getNextStartedActivity()).setup().get();
		// The broadcast is only queued; idling the main looper lets the screen's receiver read the
		// scan results now.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		if (apName != null) {
			NetworkInfo joined = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			// The SSID is wrapped in double quotes, the form the platform uses for a text SSID.
			shadowOf(joined).setExtraInfo("\"" + apName + "\"");
			app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_NETWORK_INFO, joined));
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ap;
	}

	/** Step 5: picks network `which` from the camera's list and confirms the password. */
	private static void chooseWifi(int which, String password) {
		Cams.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// Clicking a list item makes the password dialog the latest one, so it is fetched again.
		AlertDialog pwd = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) pwd.findViewById(R.id.editText6)).setText(password);
		pwd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Steps 1 to 9 with the camera's access point and a Wi-Fi password of 63 characters; it is
	 * saved, broadcast and on the chosen Wi-Fi.
	 */
	@Test
	public void cameraJoinsChosenWifiAndIsAdded() throws Exception {
		// The camera uses password admin and lists two networks, HomeNet then Office.
		Cams.camera(tmp.getRoot(), Cams.UID, "password=admin", "wifi=HomeNet:85:4,Office:50:6");
		phoneSees("HomeNet", AP);

		ABC_APMode_AddCam_Activity ap = startAndJoinCameraAp(AP);

		// Step 1 names the access point it found, and step 2 reports the join.
		assertEquals(ap.getString(R.string.ap_process1_scan_wifi) + AP, text(ap, R.id.textView10));
		assertEquals(ap.getString(R.string.ap_process2_connect_ap) + ap.getString(R.string.ap_process_rst_connected),
				text(ap, R.id.textView11));
		// Item 1 is Office; 63 characters is the longest WPA passphrase.
		chooseWifi(1, "p".repeat(63));
		assertEquals(ap.getString(R.string.ap_process3_connect_camera) + ap.getString(R.string.ap_process_rst_connected),
				text(ap, R.id.textView12));
		assertTrue(text(ap, R.id.textView14).endsWith("2 networks found"));
		assertEquals(ap.getString(R.string.ap_process5_choose_wifi) + "Office", text(ap, R.id.textView15));
		waitLong(() -> text(ap, R.id.textView9).endsWith(ap.getString(R.string.ap_process_rst_success)));

		assertTrue(text(ap, R.id.textView16).endsWith(ap.getString(R.string.ap_process_rst_success)));
		assertTrue(text(ap, R.id.textView18).endsWith(ap.getString(R.string.ap_process_rst_success)));
		Cursor c = new DatabaseManager(ap).getReadableDatabase().query("device",
				new String[] { "dev_nickname", "view_pwd" }, "dev_uid = ?", new String[] { Cams.UID }, null, null, null);
		assertTrue(c.moveToFirst());
		// No name is typed anywhere, so the row is saved as Camera with the camera password admin.
		assertEquals("Camera", c.getString(0));
		assertEquals("admin", c.getString(1));
		c.close();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(Cams.UID, sent.get(sent.size() - 1).getStringExtra("dev_uid"));
		waitLong(() -> shadowOf(ap).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(ap).getNextStartedActivity().getComponent().getClassName());

		// the camera now reports Office as the network it is on
		int sid = IOTCAPIs.IOTC_Connect_ByUID_Parallel(Cams.UID, IOTCAPIs.IOTC_Get_SessionID());
		int cid = AVAPIs.avClientStart2(sid, "admin", "admin", 5, new int[1], 0, new int[1]);
		AVAPIs.avSendIOCtrl(cid, 0x0340, new byte[4], 4);
		byte[] list = new byte[1024];
		AVAPIs.avRecvIOCtrl(cid, new int[1], list, list.length, 5000);
		// The reply is read as a 4-byte head followed by 36-byte entries. Byte 35 is 0 in the
		// first entry, HomeNet, and 1 in the second, Office.
		assertEquals(0, list[4 + 35]);
		assertEquals(1, list[4 + 36 + 35]);
		IOTCAPIs.IOTC_Connect_Stop_BySID(sid);
	}

	/**
	 * A camera already added is not saved again (it waits out step 7 while the early stops are
	 * tried): no camera access point, a camera password other than the default, an empty Wi-Fi
	 * password; a phone already on the camera's network goes on at once.
	 */
	@Test
	public void stepsStopOnBadInputAndAddedCameraIsNotSavedAgain() throws Exception {
		CamApplication application = (CamApplication) app;
		Cams.camera(tmp.getRoot(), Cams.UID, "password=admin", "wifi=HomeNet:85:4");
		Cams.camera(tmp.getRoot(), UID2, "password=secret", "wifi=HomeNet:85:4");
		Cams.camera(tmp.getRoot(), UID3, "password=admin", "wifi=HomeNet:85:4");
		// Cams.UID is already in the app's camera list, so this first screen has to refuse to save
		// it when step 7 ends.
		application.cameraList.add(new MyCamera("Garden", Cams.UID, "admin", "admin", app));
		phoneSees(AP);
		ABC_APMode_AddCam_Activity added = startAndJoinCameraAp(AP);
		chooseWifi(0, "pw");
		// Reaching 59 shows the countdown has started; this screen keeps running while the screens
		// below are tried.
		Cams.waitFor(() -> text(added, R.id.textView17).endsWith("59"));

		// IB_SHORT has the access point prefix, but step 1 reports it not found, so step 2 never
		// runs and keeps its bare text.
		phoneSees("HomeNet", "IB_SHORT");
		ABC_APMode_AddCam_Activity none = startAndJoinCameraAp("IB_SHORT");
		assertEquals(none.getString(R.string.ap_process1_scan_wifi) + none.getString(R.string.ap_process_rst_not_found),
				text(none, R.id.textView10));
		assertEquals(none.getString(R.string.ap_process2_connect_ap), text(none, R.id.textView11));

		phoneSees("IB_" + UID2);
		// UID2's camera uses password secret rather than admin, so step 3 reports a wrong
		// password.
		ABC_APMode_AddCam_Activity wrongPwd = startAndJoinCameraAp("IB_" + UID2);
		Cams.waitFor(() -> text(wrongPwd, R.id.textView12).equals(app.getString(R.string.ap_process3_connect_camera)
				+ app.getString(R.string.ap_process3_rst_wrong_password)));

		phoneSees("IB_" + UID3);
		ABC_APMode_AddCam_Activity noWifiPwd = startAndJoinCameraAp("IB_" + UID3);
		// An empty Wi-Fi password stops step 5, and step 6 keeps its bare text.
		chooseWifi(0, "");
		assertEquals(app.getString(R.string.ap_process5_choose_wifi) + app.getString(R.string.ap_process5_rst_wifi_info_wrong),
				text(noWifiPwd, R.id.textView15));
		assertEquals(app.getString(R.string.ap_process6_send_wifi_info), text(noWifiPwd, R.id.textView16));

		// The phone is already on UID3's access point, so no join broadcast is sent, and step 3
		// still connects.
		WifiInfo onAp = ShadowWifiInfo.newInstance();
		shadowOf(onAp).setSSID("IB_" + UID3);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(onAp);
		ABC_APMode_AddCam_Activity already = startAndJoinCameraAp(null);
		Cams.waitFor(() -> text(already, R.id.textView12).equals(app.getString(R.string.ap_process3_connect_camera)
				+ app.getString(R.string.ap_process_rst_connected)));

		// The refusal toast comes when the first screen's countdown ends. No screen in this test
		// saved a row, and the list keeps only the camera put there at the start.
		waitLong(() -> app.getString(R.string.warn_exist_wont_add).equals(ShadowToast.getTextOfLatestToast()));
		Cursor c = new DatabaseManager(app).getReadableDatabase().query("device", null, null, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		assertEquals(1, application.cameraList.size());
	}
}
