/*
 * Reads and changes a camera's recording mode over the IOTC control channel. onResume sends
 * request 786; the camera's 787 reply reaches receiveIOCtrlData, which forwards the payload
 * through handler so the label is set on the handler's thread. Choosing an entry in setRecord
 * stores the index and sends request 784 through saveSet, and the 785 reply either confirms it or
 * triggers a fresh 786 query. The listener is registered in onCreate and removed in onDestroy, and
 * app.selectedCamera must be set before onCreate and onResume, which use it without a null check.
 */
package com.belnevel.camera.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

public class RecordModeSetActivity extends Activity implements IRegisterIOTCListener {

	private CamApplication app;
	/**
	 * Mode index into record_mode and the value sent with 784; only 0 to 2 are ever shown as
	 * labels.
	 */
	private int current_type = 0;
	/**
	 * Choice awaiting the camera's 785 reply; it is copied into current_type when the result code
	 * is 0.
	 */
	private int current_type_temp = 0;
	private String[] record_mode;

	private TextView title;
	private ImageButton left_Bt;
	private TextView current_type_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_mode);
		app = (CamApplication) getApplication();
		app.selectedCamera.registerIOTCListener(this);
		current_type_text = (TextView) findViewById(R.id.current_mode);
		record_mode = getResources().getStringArray(R.array.record_mode);

		title = (TextView) findViewById(R.id.title);
		title.setVisibility(View.VISIBLE);
		title.setText(getResources().getString(R.string.text_setting_record_mode));
		left_Bt = (ImageButton) findViewById(R.id.left_bt);
		left_Bt.setVisibility(View.VISIBLE);
		left_Bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Created in a field initializer, so the no-argument Handler binds to the looper of the thread
	 * that builds the activity, the main thread, where views may be changed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			switch (msg.what) {
			case 785:// 设置录像模式的回应
				// The first four bytes, read little-endian, are the result code. Only 0 commits
				// the pending choice from current_type_temp; otherwise the mode is asked for
				// again (786), so the label shows the device's.
				if (Packet.byteArrayToInt_Little(data) == 0) {
					current_type = current_type_temp;
					Toast.makeText(RecordModeSetActivity.this,R.string.success, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(RecordModeSetActivity.this,R.string.failed, Toast.LENGTH_SHORT).show();
					app.selectedCamera.sendIOCtrl(0, 786, AVIOCTRLDEFs.SMsgAVIoctrlGetRecordReq.parseContent(0));
				}
				break;
			case 787:// 获取录像模式的回应
				// Byte 4 of the reply holds the mode; a value outside 0..2 is still kept in
				// current_type, but the label is left unchanged so record_mode is never indexed
				// out of range.
				current_type = data[4];
				if(0<=current_type&&current_type<=2){
					current_type_text.setText(record_mode[current_type]);
				}
				break;
			default:
                break;
			}
		};
	};

	public void saveSet() {
		// Sends current_type, which the dialog has already set to the chosen index before calling
		// here.
		app.selectedCamera.sendIOCtrl(0, 784,
				AVIOCTRLDEFs.SMsgAVIoctrlSetRecordReq.parseContent(0, current_type));
	}

	public void setRecord(View v) {
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.text_setting_record_mode))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(record_mode, current_type,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tapped index becomes current_type at once, before the camera
						// answers; current_type_temp only changes for 0..2, yet the request is
						// sent for any index.
						current_type = which;
						switch (which) {
						case 0:
							current_type_text.setText(record_mode[0]);
							current_type_temp = 0;
							break;
						case 1:
							current_type_text.setText(record_mode[1]);
							current_type_temp = 1;
							break;
						case 2:
							current_type_text.setText(record_mode[2]);
							current_type_temp = 2;
							break;
						default:
							break;
						}
						dialog.dismiss();
						saveSet();
					}
				})
				.setNegativeButton(getResources().getString(R.string.btn_cancel), null)
				.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Asks for the mode each time the screen comes to the front, so the label follows the
		// camera's current setting.
		app.selectedCamera.sendIOCtrl(0, 786,
				AVIOCTRLDEFs.SMsgAVIoctrlGetRecordReq.parseContent(0));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app.selectedCamera != null) {
			app.selectedCamera.unregisterIOTCListener(this);
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int channelId, int avIOCtrlMsgType, byte[] data) {
		// Replies from any camera other than the selected one are dropped.
		if (app.selectedCamera == camera) {
			// The payload travels in a Bundle under "data", the key handleMessage reads back, and
			// the message type becomes msg.what so the switch can match it.
			Bundle bd = new Bundle();
			bd.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bd);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Frame, channel and session callbacks are required by the listener interface and do nothing
	 * here.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

	}
}
