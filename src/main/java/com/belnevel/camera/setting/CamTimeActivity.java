/*
 * Shows the phone's current date, time and time zone next to the camera's, and can push the
 * phone's time and zone to the camera. onCreate registers this activity as the selected camera's
 * listener and sends a get-time request. The reply, type 20482, passes from receiveIOCtrlData
 * through the handler, which fills the camera fields and keeps 32 bytes of it in server. sendData
 * sends a set-time request built from those bytes, the zone index from getZone and the current
 * Calendar, so the bytes it sends back come from the camera only after a reply has been handled.
 * getZone, getCurrentTimeZone, createGmtOffsetString and appendNumber turn the phone's raw offset
 * into that zone index.
 */
package com.belnevel.camera.setting;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvomex.camera.CamApplication;
import com.norvomex.camera.R;
import com.norvomex.camera.camera.MyCamera;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CamTimeActivity extends Activity implements IRegisterIOTCListener {
	private ImageButton left_btn;
	private ImageButton right_btn;
	private TextView title_text;
	private TextView camtimeDay;
	private TextView camtimeTime;
	private TextView camtimeZone;
	private TextView cameraTime;
	private TextView cameraDate;
	private TextView cameraZone;
	private CamApplication app;
	/**
	 * Holds bytes 4 to 35 of the last get-time reply; sendData passes them back unchanged in the
	 * set-time request.
	 */
	private byte[] server = new byte[32];
	private Date date;
	private Calendar calendar;
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	private int mSec;
	private int tzz;
	private String mTimeZone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cam_time_layout);
		app = (CamApplication) getApplication();
		// init must run first, because it looks up the TextViews that the code below writes to.
		init();
		if (app.selectedCamera != null) {
			app.selectedCamera.registerIOTCListener(this);
			app.selectedCamera.sendIOCtrl(0, 20480,
					AVIOCTRLDEFs.SMsgAVIoctrlGetTimeReq.parseContent());
		}
		
		date = new Date();
		TimeZone tz = TimeZone.getDefault();
		mTimeZone = tz.getDisplayName(false, TimeZone.SHORT);
		camtimeZone.setText(mTimeZone+" "+tz.getDisplayName());
		calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		// Calendar months start at 0, so 1 is added. Fields are not zero-padded, so 9:05:03 shows
		// as "9:5:3".
		mMonth = calendar.get(Calendar.MONTH) + 1;
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		mSec = calendar.get(Calendar.SECOND);
		camtimeDay.setText(mYear+"-"+mMonth+"-"+mDay);
		camtimeTime.setText(mHour+":"+mMinute+":"+mSec);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the camera from calling back into this destroyed activity.
		if (app.selectedCamera != null) {
			app.selectedCamera.unregisterIOTCListener(this);
		}
	}

	private void init() {
		left_btn = (ImageButton) findViewById(R.id.left_bt);
		right_btn = (ImageButton) findViewById(R.id.right_bt);
		title_text = (TextView) findViewById(R.id.title);
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});

		title_text.setVisibility(View.VISIBLE);
		title_text.setText(getResources().getString(R.string.text_setting_Cameratime));
		camtimeDay = (TextView) findViewById(R.id.camtime_day);
		camtimeTime = (TextView) findViewById(R.id.camtime_time);
		camtimeZone = (TextView) findViewById(R.id.camtime_zone);
		cameraTime = (TextView) findViewById(R.id.cameraTime);
		cameraDate = (TextView) findViewById(R.id.cameraDate);
		cameraZone = (TextView) findViewById(R.id.cameraZone);

	}

	public void sendData(View v) {

		if (app.selectedCamera != null) {
			app.selectedCamera.sendIOCtrl(0, 20481,
					AVIOCTRLDEFs.SMsgAVIoctrlSetTimeReq.parseContent(2, server, getZone(), Calendar.getInstance()));
		}
		Toast.makeText(this, "Sync mobile  time success......", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		Bundle b = new Bundle();
		// The camera is cast to MyCamera for its UUID, so every listener callback here must come
		// from a MyCamera.
		b.putString("requestDevice", ((MyCamera) camera).getUUID());
		b.putByteArray("data", data);
		// obtainMessage takes a Message from the shared pool, already targeted at this handler.
		Message msg = handler.obtainMessage();
		msg.what = avIOCtrlMsgType;
		msg.setData(b);
		handler.sendMessage(msg);
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			byte[] data = b.getByteArray("data");

			switch (msg.what) {
			case 20482:
				// Date and time are little-endian ints at fixed offsets from 36 to 56, four bytes
				// apart. Byte 60 holds the zone index, in the same numbering that getZone
				// produces.
				int year = Packet.byteArrayToInt_Little(data, 36);
				int month = Packet.byteArrayToInt_Little(data, 40);
				int day = Packet.byteArrayToInt_Little(data, 44);
				int hour = Packet.byteArrayToInt_Little(data, 48);
				int minute = Packet.byteArrayToInt_Little(data, 52);
				int second = Packet.byteArrayToInt_Little(data, 56);
				byte tzone = data[60];
				System.arraycopy(data, 4, server, 0, 32);
				cameraDate.setText(year + "-" + month + "-" + day);
				cameraTime.setText(hour + ":" + minute + ":" + second);
				// Camera zone index 13 corresponds to GMT; west of it the number carries the minus
				cameraZone.setText((tzone < 13 ? "GMT" : "GMT+") + (tzone - 13));
			default:
				break;
			}
		}
	};

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

	}

	// Maps the device's GMT hour offset to the camera's zone index (1 = GMT-12 ... 25 = GMT+12), 0 if unknown
	public byte getZone() {
		int timez = 0;
		String time = getCurrentTimeZone();
		// The offset string has the form "GMT+05:30", so characters 3 to 5 are "+05", which maps
		// to 18 and drops the half hour. Offsets past ±12 hours, such as +13, fall through to 0.
		String timezone = time.substring(3, 6);
		if (timezone.equals("-12"))
			timez = 1;
		else if (timezone.equals("-11"))
			timez = 2;
		else if (timezone.equals("-10"))
			timez = 3;
		else if (timezone.equals("-09"))
			timez = 4;
		else if (timezone.equals("-08"))
			timez = 5;
		else if (timezone.equals("-07"))
			timez = 6;
		else if (timezone.equals("-06"))
			timez = 7;
		else if (timezone.equals("-05"))
			timez = 8;
		else if (timezone.equals("-04"))
			timez = 9;
		else if (timezone.equals("-03"))
			timez = 10;
		else if (timezone.equals("-02"))
			timez = 11;
		else if (timezone.equals("-01"))
			timez = 12;
		else if (timezone.equals("+00"))
			timez = 13;
		else if (timezone.equals("+01"))
			timez = 14;
		else if (timezone.equals("+02"))
			timez = 15;
		else if (timezone.equals("+03"))
			timez = 16;
		else if (timezone.equals("+04"))
			timez = 17;
		else if (timezone.equals("+05"))
			timez = 18;
		else if (timezone.equals("+06"))
			timez = 19;
		else if (timezone.equals("+07"))
			timez = 20;
		else if (timezone.equals("+08"))
			timez = 21;
		else if (timezone.equals("+09"))
			timez = 22;
		else if (timezone.equals("+10"))
			timez = 23;
		else if (timezone.equals("+11"))
			timez = 24;
		else if (timezone.equals("+12"))
			timez = 25;
		return (byte) timez;
	}

	public static String getCurrentTimeZone() {
		TimeZone tz = java.util.TimeZone.getDefault();
		// getRawOffset leaves out daylight saving, so during summer time the zone sent is the
		// standard one.
		return createGmtOffsetString(true, true, tz.getRawOffset());
	}

	public static String createGmtOffsetString(boolean includeGmt, boolean includeMinuteSeparator, int offsetMillis) {
		// Integer division drops seconds: -18000000 ms gives -300 minutes, the sign becomes '-',
		// and with both flags set the result is "GMT-05:00".
		int offsetMinutes = offsetMillis / 60000;
		char sign = '+';
		if (offsetMinutes < 0) {
			sign = '-';
			offsetMinutes = -offsetMinutes;
		}
		// Capacity 9 fits the longest output, "GMT+hh:mm".
		StringBuilder builder = new StringBuilder(9);
		if (includeGmt) {
			builder.append("GMT");
		}
		builder.append(sign);
		appendNumber(builder, 2, offsetMinutes / 60);
		if (includeMinuteSeparator) {
			builder.append(':');
		}
		appendNumber(builder, 2, offsetMinutes % 60);
		return builder.toString();
	}

	/**
	 * Left-pads value with zeros to count digits, so 5 becomes "05"; a value with more digits than
	 * count is appended whole.
	 */
	private static void appendNumber(StringBuilder builder, int count, int value) {
		String string = Integer.toString(value);
		for (int i = 0; i < count - string.length(); i++) {
			builder.append('0');
		}
		builder.append(string);
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {

	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

	}
}
