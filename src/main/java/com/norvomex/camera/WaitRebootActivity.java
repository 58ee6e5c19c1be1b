/*
 * Shows a rising percent counter while a worker thread waits on UDP port 8888 for one reply
 * datagram from a camera, then checks the login and stores the camera. MyThread raises value every
 * 600 ms and posts to handler, which shows it on screen and opens AddCamActivity when value
 * reaches 101, so the fallback comes after about a minute if nothing else has navigated away.
 * nextStep takes the UID out of the reply, stops the Elian smart connection and passes the UID to
 * connectDevice. connectDevice opens an IOTC session and an AV client as a check, then saves the
 * device and broadcasts it. onResume and onStop start and stop the counter through the shared
 * isRunning flag.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevel.root.GifView;
import com.norvomex.camera.camera.MyCamera;
import com.norvomex.camera.db.DatabaseManager;
import com.mediatek.elian.ElianNative;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Iterator;

public class WaitRebootActivity extends Activity implements
		IRegisterIOTCListener {
	/**
	 * Written on the worker thread from bytes 5 to 24 of the received datagram.
	 */
	private String UID;
	private GifView cameraGV;
	private TextView processTv;
	private MyThread updateUI;
	/**
	 * Shared between MyThread, which writes it, and handler, which reads it on the UI thread;
	 * onResume does not reset it, so the count carries on after a stop.
	 */
	private int value;
	/**
	 * Size of the receive buffer; bytes past the first 26 of a longer datagram are dropped.
	 */
	private final static int REPLY_LENGTH = 26;
	private boolean isRunning = true;
	/**
	 * Kept as a field so onDestroy can close the socket that nextStep is still blocked on.
	 */
	private DatagramSocket ds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wait_reboot);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		processTv = (TextView) findViewById(R.id.process);
		cameraGV = (GifView) findViewById(R.id.camera);
		cameraGV.setMovieResource(R.drawable.round);
		cameraGV.setPaused(false);
		updateUI = new MyThread();
		updateUI.start();
		nextStep();
	}

	/**
	 * Each tick sleeps, posts what=1 and then raises value, so about 100 ticks (60 s) show 100%
	 * and the next tick starts the fallback.
	 */
	public class MyThread extends Thread {
		public void run() {
			while (isRunning) {
				try {
					Thread.sleep(600);
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (Exception e) {
				}
				value++;
			}
		}
	}

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// show progress up to 100%, then fall back to manual adding
			if (msg.what == 1) {
				// The equality test makes the fallback fire once; values above 101 change nothing.
				if (value <= 100) {
					processTv.setText(value + "%");
				} else if (value == 101) {
					Intent intent = new Intent(WaitRebootActivity.this,
							AddCamActivity.class);
					WaitRebootActivity.this.startActivity(intent);
					WaitRebootActivity.this.finish();
				}
			}
			super.handleMessage(msg);
		}
	};

	public void nextStep() {
		new Thread(new Runnable() {
			public void run() {
				byte[] bytes = new byte[REPLY_LENGTH];
				StringBuffer uidBuffer = null;
				try {
					uidBuffer = new StringBuffer();
					// If port 8888 cannot be bound, the SocketException is only logged and the
					// counter's fallback is the only way on.
					ds = new DatagramSocket(8888);
					DatagramPacket dp = new DatagramPacket(bytes, bytes.length);
					ds.receive(dp);
					ds.close();
					for (int i = 0; i < REPLY_LENGTH; i++) {
						// Each byte becomes one char without charset decoding.
						uidBuffer.append((char) bytes[i]);
					}
					UID = new String(uidBuffer);
					// Keeps 20 characters, indexes 5 to 24: for a 26-byte reply the first five
					// bytes and the last one are dropped.
					UID = UID.substring(5, 25);
					Log.d("mark0409", "got broadcast resp " + UID);
					ElianNative.StopSmartConnection();
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The connect attempt starts about 10 s after the reply, which is about 16
					// more counter ticks.
					connectDevice(UID);
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Runs on the worker thread, so toasts and dialogs go through runOnUiThread.
	 */
	private void connectDevice(String uid) {
		Iterator i = ((CamApplication) getApplication()).cameraList.iterator();
		boolean exists = false;
		while (i.hasNext()) {
			MyCamera camera = (MyCamera) i.next();
			if (uid.equalsIgnoreCase(camera.getUID())) {
				exists = true;
				break;
			}
		}
		if (exists) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(WaitRebootActivity.this, "Camera already exists",
							Toast.LENGTH_LONG).show();
				}
			});
			// On a duplicate UID this activity opens MainActivity without finishing itself.
			Intent mIntent = new Intent(this, MainActivity.class);
			startActivity(mIntent);
			this.overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			return ;
		}

		int sid = IOTCAPIs.IOTC_Connect_ByUID_Parallel(uid,
				IOTCAPIs.IOTC_Get_SessionID());
		Log.d("mark0409", "try connect -> sid " + sid);
		// A negative session id ends the attempt silently, leaving the counter's fallback to move
		// on.
		if(sid < 0){
			return ;
		}
		String view_pwd = getIntent().getStringExtra("camera password");
		Log.d("mark0409", "set password");
		// Logs in as "admin" with the password from the "camera password" extra on channel 0, with
		// 30 as the timeout.
		final int cid = AVAPIs.avClientStart2(sid, "admin", view_pwd, 30,
				new int[] { -1 }, 0, new int[] { 0 });
		Log.d("mark0409", "try connect -> cid "+cid);
		if (cid >= 0) {
			// The connection only proves the password; it is closed before the device is saved.
			AVAPIs.avClientStop(cid);
			IOTCAPIs.IOTC_Connect_Stop_BySID(sid);
			Log.d("mark0409", "try connect, end");
		}else{
			IOTCAPIs.IOTC_Connect_Stop_BySID(sid);
			// Only -20009 gets a dialog, whose button finishes this activity; other negative codes
			// return without notice.
			if(cid == -20009){
				Log.d("mark0312", "error cam password");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder dialog = new AlertDialog.Builder(WaitRebootActivity.this);
						dialog.setMessage(R.string.warn_connect_camera_wrong_password);
						dialog.setPositiveButton(R.string.btn_confirm, 
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								WaitRebootActivity.this.finish();
							}
						});
						dialog.show();
					}
				});
			}
			return;
		}
		DatabaseManager db = new DatabaseManager(this);
		String dev_nickname = "IP CAM";
		String dev_name = "";
		String dev_pwd = "";
		String view_name = "admin";
		String view_password = view_pwd;
		int video_quality = 0;
		int camera_channel = 0;
		String function_list = "0:1:2:3:4:5:6:7:8:9:10";
		long dev_id = 0;

		// A result of -1 means the insert failed, and the early return below then skips the
		// broadcast and the navigation.
		dev_id = db.addDevice( 
				dev_nickname, 
				uid, 
				dev_nickname, 
				dev_pwd, 
				view_name, 
				view_password, 
				3, 
				0, 
				0L,
				function_list);

		//update data immediately
		if (dev_id == -1) {
			return;
		}
		Intent intent = new Intent(); 
		Bundle bl = new Bundle(); 
		bl.putLong("db_id", dev_id);
		bl.putString("dev_nickname", dev_nickname);
		bl.putString("dev_uid", uid);
		bl.putString("dev_name", dev_name);
		bl.putString("dev_pwd", dev_pwd);
		bl.putString("view_acc", view_name);
		bl.putString("view_pwd", view_password);
		bl.putInt("video_quality", video_quality);
		bl.putInt("camera_channel", camera_channel);
		bl.putLong("function", 0);
		bl.putString("function_list", function_list);
		intent.putExtras(bl); 
		// Receivers of "add_device_broadcast" get the new row id and the same fields that were
		// stored.
		intent.setAction("add_device_broadcast"); 
		sendBroadcast(intent);

		Intent mIntent = new Intent(this, MainActivity.class);
		startActivity(mIntent);
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);

	}

	@Override
	protected void onResume() {
		super.onResume();
		isRunning = true;
		// The thread ends at a stop; back on the screen, a new one goes on from value.
		if (!updateUI.isAlive()) {
			updateUI = new MyThread();
			updateUI.start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the Elian smart connection and lets the counter loop end after its current tick.
		ElianNative.StopSmartConnection();
		isRunning = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the socket ends a receive() still waiting for a camera, which frees port 8888.
		if (ds != null) {
			ds.close();
		}
	}

	/**
	 * The IRegisterIOTCListener callbacks are left empty.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
			byte[] data) {

	}
}
