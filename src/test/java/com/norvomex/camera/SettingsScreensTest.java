/*
 * Each test drives a settings screen the way the hub starts it, changes a value, and then opens a
 * fresh screen to check that the value comes back from the camera. @Before makes a camera folder
 * with version, Wi-Fi and SD entries, connects to it through Cams.online and selects it in the
 * application. Replies arrive on the camera's thread and reach the screens through the main
 * looper. settle() therefore first waits for a new channel to connect, which works as a barrier
 * behind earlier requests, and then runs the looper. The JVM default time zone is set to UTC for
 * each test and restored afterwards.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevel.camera.setting.AboutFirmwarectivity;
import com.belnevel.camera.setting.AboutSDActivity;
import com.belnevel.camera.setting.CamTimeActivity;
import com.belnevel.camera.setting.CameraSetting;
import com.belnevel.camera.setting.EnvironmentModeSetActivity;
import com.belnevel.camera.setting.IndicatorSetActivity;
import com.belnevel.camera.setting.SenseSetActivity;
import com.belnevel.camera.setting.SmsActivity;
import com.belnevel.camera.setting.VideoQualityActivity;
import com.belnevel.camera.setting.WarnSetActivity;
import com.belnevel.camera.setting.WifiSetActivity;
import com.norvomex.camera.camera.MyCamera;
import com.tutk.IOTC.IRegisterIOTCListener;

import org.junit.After;
import org.junit.Before;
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
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens opened from the hub: each sets a value on the stand-in camera and
 * shows it again, read back from the camera, when opened anew.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The shared application whose selectedCamera every screen reads.
	 */
	private final CamApplication app = (CamApplication) RuntimeEnvironment.getApplication();
	private final TimeZone phoneZone = TimeZone.getDefault();
	private File dir;
	private MyCamera cam;
	/**
	 * Counts the barrier channels opened by answered(). Each barrier takes a fresh number, so
	 * isChannelConnected cannot be satisfied by a channel opened earlier.
	 */
	private int channel;

	/** An online camera (made in UTC) with networks, firmware and a card with 3 MB and a byte on it. */
	@Before
	public void onlineCamera() throws Exception {
		// UTC is set before the camera is made, which is why the time screen first shows "GMT+0".
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Signals of 80, 50 and 30 are the values that the Wi-Fi list later draws with the max,
		// mid and low icons; the card holds 64 MB in total.
		dir = Cams.camera(tmp.getRoot(), Cams.UID, "password=pwd", "version=1.2.3.4",
				"wifi=Home:80:4,Cafe:50:6,Far:30:1", "sd.total.mb=64");
		// 3 MB plus one byte leaves just under 61 MB of the 64 MB free, which the SD screen shows
		// as "60 MB", so free space is rounded down.
		Cams.file(dir, "sd/video/a.avi", new byte[3 * 1024 * 1024 + 1]);
		cam = Cams.online(app, "Door", "pwd");
		app.selectedCamera = cam;
	}

	@After
	public void disconnect() {
		// The camera is disconnected so its threads end with the test; TimeZone.setDefault affects
		// the whole JVM, so the zone must be restored.
		cam.disconnect();
		TimeZone.setDefault(phoneZone);
	}

	/** The screen that the hub row (its bound handler) starts. */
	private <T extends Activity> T open(Consumer<CameraSetting> row, Class<T> screen) {
		// Only the activity is returned; tests that need to drive pause, stop or destroy call
		// start instead.
		return start(row, screen).get();
	}

	private <T extends Activity> ActivityController<T> start(Consumer<CameraSetting> row, Class<T> screen) {
		// The handler is called on a new hub with a null View, as a click would call it. The
		// started intent is then checked and passed on, so the screen gets the extras the hub
		// sets.
		CameraSetting hub = Robolectric.buildActivity(CameraSetting.class).setup().get();
		row.accept(hub);
		Intent next = shadowOf(hub).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup();
	}

	/**
	 * Waits until the camera has answered all requests sent so far and the screens have taken the
	 * replies: a new channel is opened on the camera's thread after them.
	 */
	private void settle() {
		// The 100 ms of looper time also runs short delayed posts the screens make when they show
		// a reply.
		answered();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Waits until the camera has answered, but runs no delayed message of the screens. */
	private void answered() {
		int ch = ++channel;
		// Requests on a connection are assumed to be answered in order, so once this channel is
		// connected, earlier requests have been answered too.
		cam.start(ch, "admin", "pwd");
		Cams.waitFor(() -> cam.isChannelConnected(ch));
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean checked(Activity screen, int id) {
		return ((CompoundButton) screen.findViewById(id)).isChecked();
	}

	/** Picks an item of the open choice dialog. */
	private void choose(int item) {
		// The item click is delivered through the main looper, so it is idled before anything is
		// read.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** OK on the open dialog; the press is handed on through the main looper. */
	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Row i of the Wi-Fi list as the list draws it: name, signal icon, state. */
	private static void assertRow(ListView list, int i, String ssid, int icon, String state) {
		// A null convertView makes the adapter inflate a fresh row, so the row is read the way the
		// list draws it.
		View row = list.getAdapter().getView(i, null, list);
		assertEquals(ssid, text(row, R.id.text_wifiName));
		// getCreatedFromResId tells which drawable resource the signal icon was made from.
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.wifiIcon)).getDrawable()).getCreatedFromResId());
		assertEquals(state, text(row, R.id.text_wifiMode));
	}

	@Test
	public void wifiListsNetworksAndJoinsTheChosenOne() {
		WifiSetActivity wifi = open(h -> h.wifiSetting(null), WifiSetActivity.class);
		settle();
		ListView list = wifi.findViewById(R.id.wifi_list);
		// a refresh: the reply is taken on the UI thread, until then the list stays as it was cleared
		wifi.findViewById(R.id.right_bt).performClick();
		// The reply is now in, but the main looper has not run, so the cleared list still shows no
		// rows.
		answered();
		assertEquals(0, list.getAdapter().getCount());
		settle();
		assertEquals(3, list.getCount());
		// The searching text is hidden once the reply has been applied.
		assertEquals(View.GONE, wifi.findViewById(R.id.searching_wifi).getVisibility());
		assertRow(list, 0, "Home", R.drawable.wifimax, "");
		assertRow(list, 1, "Cafe", R.drawable.wifimid, "");
		assertRow(list, 2, "Far", R.drawable.wifilow, "");

		// Position 1 is Cafe; the popup shows its signal as "50%" and its security type.
		list.performItemClick(null, 1, 1);
		View pop = shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals("Cafe", text(pop, R.id.wifi_ssid));
		assertEquals("50%", text(pop, R.id.wifi_xinhao));
		assertEquals(" WPA2_AES", text(pop, R.id.wifi_anquan));
		((EditText) pop.findViewById(R.id.wifi_pwd)).setText("secret");
		pop.findViewById(R.id.btnOK).performClick();
		// the countdown dialog; closed here so its thread's later updates go nowhere
		ShadowDialog.getLatestDialog().dismiss();
		// 30 s after the set reply the list is asked for again and shows each network once
		settle();
		// The 30 s wait runs the delayed re-query. settle() then applies its reply, and a count of
		// 3 rather than 6 shows the list is replaced, not appended to.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		settle();
		assertEquals(3, list.getCount());

		ListView again = open(h -> h.wifiSetting(null), WifiSetActivity.class).findViewById(R.id.wifi_list);
		settle();
		assertRow(again, 0, "Home", R.drawable.wifimax, "");
		// After the join, only Cafe shows the connected state text.
		assertRow(again, 1, "Cafe", R.drawable.wifimid, app.getString(R.string.wifi_mode));
	}

	/** A refresh the camera leaves unanswered ends after 10 s, and refresh works again. */
	@Test
	public void wifiRefreshWorksAgainAfterATimeout() {
		// With the camera offline, the refresh is never answered, so only the timeout can end it.
		cam.disconnect();
		Cams.waitFor(() -> cam.exportStatus().equals("offline"));
		WifiSetActivity wifi = open(h -> h.wifiSetting(null), WifiSetActivity.class);
		for (int i = 0; i < 2; i++) {
			wifi.findViewById(R.id.right_bt).performClick();
			assertEquals(app.getString(R.string.searching_wifi), text(wifi, R.id.searching_wifi));
			// Ten seconds of looper time end the search with the timeout text. The second round
			// shows a refresh is accepted again after that.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertEquals(app.getString(R.string.search_timeout), text(wifi, R.id.searching_wifi));
		}
		// with no camera selected, a tap asks nothing
		app.selectedCamera = null;
		open(h -> h.wifiSetting(null), WifiSetActivity.class).findViewById(R.id.right_bt).performClick();
	}

	/** A screen, once closed, no longer listens to the camera. */
	@Test
	public void closedScreensLeaveTheCamera() {
		// Each screen is started from its hub row and then fully destroyed.
		for (ActivityController<?> c : Arrays.asList(start(h -> h.wifiSetting(null), WifiSetActivity.class),
				start(h -> h.warnSetting(null), WarnSetActivity.class), start(h -> h.yidongZc(null), SenseSetActivity.class),
				start(h -> h.Cameratime(null), CamTimeActivity.class), start(h -> h.sdSetting(null), AboutSDActivity.class),
				start(h -> h.videoQualitySetting(null), VideoQualityActivity.class),
				start(h -> h.firmWareVersion(null), AboutFirmwarectivity.class))) {
			c.pause().stop().destroy();
			// A false result from unregisterIOTCListener is taken to mean the screen has already
			// removed itself. The class name is the failure message, so the failing screen is
			// named.
			assertFalse(c.get().getClass().getName(), cam.unregisterIOTCListener((IRegisterIOTCListener) c.get()));
		}
	}

	@Test
	public void alarmSwitchesAreKeptByTheCamera() {
		WarnSetActivity warn = open(h -> h.warnSetting(null), WarnSetActivity.class);
		settle();
		// Integer[] rather than int[], so that Arrays.asList gives a List<Integer> and
		// contains(id) can match. With an int[] the list would hold one array and contains would
		// always be false.
		Integer[] on = { R.id.warn_waidu_btn, R.id.warn_sendFTP_btn, R.id.warn_sdVedio_btn };
		for (int id : on) {
			warn.findViewById(id).performClick();
		}

		WarnSetActivity again = open(h -> h.warnSetting(null), WarnSetActivity.class);
		settle();
		int[] all = { R.id.warn_waidu_btn, R.id.warn_shuru_btn, R.id.warn_sendFTP_btn, R.id.warn_shuchu_btn,
				R.id.warn_sendEmail_btn, R.id.warn_richeng_btn, R.id.warn_sdVedio_btn };
		for (int id : all) {
			// Every switch must read back exactly as set: the three clicked ones on, the other
			// four off.
			assertEquals(Arrays.asList(on).contains(id), checked(again, id));
		}
	}

	@Test
	public void motionSensitivityAndActionsAreKeptByTheCamera() {
		SenseSetActivity sense = open(h -> h.yidongZc(null), SenseSetActivity.class);
		settle();
		// The camera starts at Medium; dialog item 3 is the one the reopened screen shows as High.
		assertEquals("Medium", text(sense, R.id.warn_linming_text));
		sense.findViewById(R.id.warn_sendFTP_btn).performClick();
		sense.setSen(null);
		choose(3);

		SenseSetActivity again = open(h -> h.yidongZc(null), SenseSetActivity.class);
		settle();
		assertEquals("High", text(again, R.id.warn_linming_text));
		assertTrue(checked(again, R.id.warn_sendFTP_btn));
		assertFalse(checked(again, R.id.warn_sendEmail_btn));
		assertFalse(checked(again, R.id.warn_shuchu_btn));
		assertFalse(checked(again, R.id.warn_sdVedio_btn));
	}

	@Test
	public void timeSyncSetsThePhonesTimeAndZone() throws Exception {
		// The phone is at GMT+8 while the camera still holds GMT+0 from @Before, so the later
		// "GMT+8" can only come from sendData.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		CamTimeActivity time = open(h -> h.Cameratime(null), CamTimeActivity.class);
		settle();
		assertEquals("GMT+0", text(time, R.id.cameraZone));
		time.sendData(null);

		CamTimeActivity again = open(h -> h.Cameratime(null), CamTimeActivity.class);
		settle();
		assertEquals("GMT+8", text(again, R.id.cameraZone));
		SimpleDateFormat format = new SimpleDateFormat("y-M-d H:m:s");
		// Non-lenient parsing makes malformed date or time text throw instead of rolling over.
		format.setLenient(false);
		long shown = format.parse(text(again, R.id.cameraDate) + " " + text(again, R.id.cameraTime)).getTime();
		// The shown time must be within 10 s of now, which allows for the time the round trip
		// takes.
		assertTrue(Math.abs(shown - System.currentTimeMillis()) < 10000);
	}

	/**
	 * The zone sent is 13 plus the phone's whole hours off GMT (daylight saving and minutes left
	 * out), 0 beyond +-12; the screen shows it back as "GMT" and the signed zone - 13.
	 */
	@Test
	public void timeZoneMapping() {
		// Worked cases: -3:30 and Kolkata's +5:30 drop their minutes; GMT-12 is sent as 1 and
		// shown as 1 - 13 = -12; GMT+13 is beyond +12, so 0 is sent and it reads back as 0 - 13 =
		// -13.
		String[][] cases = {
				{ "GMT-12:00", "GMT-12" },
				{ "GMT-05:00", "GMT-5" },
				{ "GMT-03:30", "GMT-3" },
				{ "GMT", "GMT+0" },
				{ "Asia/Kolkata", "GMT+5" },
				{ "GMT+12:00", "GMT+12" },
				{ "GMT+13:00", "GMT-13" },
		};
		for (String[] c : cases) {
			TimeZone.setDefault(TimeZone.getTimeZone(c[0]));
			// The zone is sent from one screen and read back on a fresh one, so the shown value
			// comes from the camera and not from the sending screen.
			open(h -> h.Cameratime(null), CamTimeActivity.class).sendData(null);
			CamTimeActivity again = open(h -> h.Cameratime(null), CamTimeActivity.class);
			settle();
			// The zone id is the failure message, so a failing case names itself.
			assertEquals(c[0], c[1], text(again, R.id.cameraZone));
		}
	}

	@Test
	public void sdCardInfoFormatAndRecordMode() {
		AboutSDActivity sd = open(h -> h.sdSetting(null), AboutSDActivity.class);
		settle();
		assertEquals("\t" + app.getString(R.string.text_sd_info), text(sd, R.id.camera_SD_state));
		assertEquals("\t64 MB", text(sd, R.id.camera_SD_all));
		assertEquals("\t60 MB", text(sd, R.id.camera_SD_you));
		// Record-mode item 2 is what the reopened screen names "Record on alarm".
		sd.setRecord(null);
		choose(2);
		settle();
		ShadowToast.reset();
		// Format asks first; confirm() presses OK and settle() waits for the camera's answer
		// before the toast is read.
		sd.formatSD(null);
		confirm();
		settle();
		assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(dir, "sd/video/a.avi").exists());

		AboutSDActivity again = open(h -> h.sdSetting(null), AboutSDActivity.class);
		settle();
		// With the recording gone, all 64 MB are free again.
		assertEquals("\t64 MB", text(again, R.id.camera_SD_you));
		assertEquals("Record on alarm", text(again, R.id.current_mode));

		// With the card folder removed, the camera reports no card and the screen hides the format
		// row.
		new File(dir, "sd").delete();
		AboutSDActivity noCard = open(h -> h.sdSetting(null), AboutSDActivity.class);
		settle();
		assertEquals("\t" + app.getString(R.string.no_sdcard), text(noCard, R.id.camera_SD_state));
		assertEquals(View.GONE, noCard.findViewById(R.id.sd_format_rtl).getVisibility());
	}

	@Test
	public void videoQualityIsKeptByTheCamera() {
		VideoQualityActivity quality = open(h -> h.videoQualitySetting(null), VideoQualityActivity.class);
		settle();
		assertEquals("Medium", text(quality, R.id.current_quality));
		quality.setVideoQuality(null);
		// Item 4 is what the camera later reports as "Lowest"; the toast shows the set was
		// answered.
		choose(4);
		settle();
		assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());

		VideoQualityActivity again = open(h -> h.videoQualitySetting(null), VideoQualityActivity.class);
		settle();
		assertEquals("Lowest", text(again, R.id.current_quality));
	}

	@Test
	public void indicatorIsKeptByTheCamera() {
		IndicatorSetActivity light = open(h -> h.indicatorSetting(null), IndicatorSetActivity.class);
		settle();
		assertEquals("On", text(light, R.id.current_environment_mode));
		light.setEnvironmentMode(null);
		// Item 0 turns the indicator off; nothing waits here, because the reopened screen's
		// settle() is behind the set request.
		choose(0);

		IndicatorSetActivity again = open(h -> h.indicatorSetting(null), IndicatorSetActivity.class);
		settle();
		assertEquals("Off", text(again, R.id.current_environment_mode));
	}

	@Test
	public void environmentModeIsKeptByTheCamera() {
		EnvironmentModeSetActivity env = open(h -> h.environmentModeSetting(null), EnvironmentModeSetActivity.class);
		settle();
		assertEquals("50Hz", text(env, R.id.current_environment_mode));
		env.setEnvironmentMode(null);
		// Item 1 switches the camera from 50Hz to 60Hz.
		choose(1);

		EnvironmentModeSetActivity again = open(h -> h.environmentModeSetting(null), EnvironmentModeSetActivity.class);
		settle();
		assertEquals("60Hz", text(again, R.id.current_environment_mode));
	}

	@Test
	public void mailSettingsAreKeptAndTested() {
		ActivityController<SmsActivity> c = start(h -> h.mailSetting(null), SmsActivity.class);
		SmsActivity sms = c.get();
		settle();
		assertEquals("25", text(sms, R.id.smsPort));
		((EditText) sms.findViewById(R.id.smsPort)).setText("");
		sms.touchMode(null);
		assertEquals("Port must be a number", ShadowToast.getTextOfLatestToast());
		// left for a moment: the camera's replies still reach the screen
		c.pause().resume();
		// With the default settings, the camera's test mail fails and the screen shows the failure
		// dialog.
		sms.testEmail(null);
		settle();
		assertEquals("Mail Settings Test Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		int[] fields = { R.id.edit_SendPeople, R.id.edit_SendBox, R.id.smsPeople_EditOne, R.id.smsPeople_EditTwo,
				R.id.smsPeople_EditThree, R.id.edit_server, R.id.smsPort, R.id.edit_SmtpUser, R.id.edit_SmtpPassword };
		String[] values = { "Door cam", "cam@home.example", "a@home.example", "b@home.example", "c@home.example",
				"smtp.home.example", "587", "smtpuser", "smtppass" };
		for (int i = 0; i < fields.length; i++) {
			((EditText) sms.findViewById(fields[i])).setText(values[i]);
		}
		// right_bt is a checkable toggle here; it and SSL must read back as checked, while
		// sms_Check stays off.
		sms.findViewById(R.id.right_bt).performClick();
		sms.findViewById(R.id.sms_SSL).performClick();
		// touchMode sends all fields and toggles at once; "Set success" comes after the camera's
		// reply.
		sms.touchMode(null);
		settle();
		assertEquals("Set success", ShadowToast.getTextOfLatestToast());

		SmsActivity again = open(h -> h.mailSetting(null), SmsActivity.class);
		settle();
		for (int i = 0; i < fields.length; i++) {
			assertEquals(values[i], text(again, fields[i]));
		}
		assertTrue(checked(again, R.id.right_bt));
		assertTrue(checked(again, R.id.sms_SSL));
		assertFalse(checked(again, R.id.sms_Check));
		// The same test request now succeeds, because it uses the settings saved above.
		again.testEmail(null);
		settle();
		assertEquals("Success Test Email Sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void firmwareVersionComesFromTheCamera() throws Exception {
		AboutFirmwarectivity firmware = open(h -> h.firmWareVersion(null), AboutFirmwarectivity.class);
		settle();
		assertEquals("Camera Model is:123", text(firmware, R.id.firmware_text1));
		assertEquals("Camera Firmware Version is:4", text(firmware, R.id.firmware_text2));

		// a version of fewer than four parts is shown whole
		Cams.camera(tmp.newFolder(), Cams.UID, "password=pwd", "version=1.2");
		cam.disconnect();
		app.selectedCamera = cam = Cams.online(app, "Door", "pwd");
		AboutFirmwarectivity other = open(h -> h.firmWareVersion(null), AboutFirmwarectivity.class);
		settle();
		assertEquals("Camera Firmware Version is:1.2", text(other, R.id.firmware_text2));
	}

	@Test
	public void rebootIsAnsweredAndResetRestoresDefaults() {
		VideoQualityActivity quality = open(h -> h.videoQualitySetting(null), VideoQualityActivity.class);
		settle();
		quality.setVideoQuality(null);
		// Quality is moved off its Medium default first, so the later reset has a visible effect.
		choose(0);
		settle();
		RebootAndResetActivity rr = open(h -> h.rebotAndReset(null), RebootAndResetActivity.class);
		ShadowToast.reset();
		rr.actionReboot(null);
		yes();
		// The progress dialog is taken before settle(), which lets the camera answer the reboot
		// and should close it.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		settle();
		assertFalse(progress.isShowing());
		assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());

		// Reset is confirmed without waiting; the reopened screen's settle() sits behind it, and
		// Medium shows the defaults are back.
		rr.actionReset(null);
		yes();
		VideoQualityActivity again = open(h -> h.videoQualitySetting(null), VideoQualityActivity.class);
		settle();
		assertEquals("Medium", text(again, R.id.current_quality));
	}

	/** Yes on the screen's support-library dialog; the press is handed on through the main looper. */
	private void yes() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		// The button click is delivered through the main looper, so it is run before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
