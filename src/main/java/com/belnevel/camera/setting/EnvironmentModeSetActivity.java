/*
 * Lets the user read and change one numbered camera setting over IO-control messages on channel 0.
 * onCreate registers the screen as a listener of app.selectedCamera and sends a get request. The
 * user's dialog choice is sent as a set request. Replies from receiveIOCtrlData are copied into a
 * Message whose what is the message type and handled on the main thread. There a successful set
 * triggers a fresh get, and a get reply updates current_mode and the label. The message codes,
 * string array and title are protected fields, so a subclass can swap them before onCreate reads
 * them.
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

/**
 * Screen for the camera's environment mode (0 50Hz, 1 60Hz, 2 outdoor), through the environment
 * get (0x0362) and set (0x0360) messages on channel 0. IndicatorSetActivity runs the same screen
 * with its own messages, values and title.
 */
public class EnvironmentModeSetActivity extends Activity implements IRegisterIOTCListener{

	/**
	 * Subclasses overwrite these six fields in their constructor, which runs before onCreate, so
	 * onCreate, the dialog and the handler already see the subclass's codes and resources.
	 */
	protected int setReq = 0x0360;
	protected int setResp = 0x0361;
	protected int getReq = 0x0362;
	protected int getResp = 0x0363;
	protected int valuesId = R.array.scr_environment_modes;
	protected int titleId = R.string.scr_environment_title;

	private CamApplication app;
	private String[] modes;
	/** Mode last reported by the camera; -1 before any reply. */
	private int current_mode = -1;
	/**
	 * Holds the picked index only until it is sent; the label changes only when a later get reply
	 * reports the mode.
	 */
	private int current_mode_temp;
	private TextView current_mode_Text;
	private TextView title_text;
	private ImageButton left_Bt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_environment_mode_set);
		app = (CamApplication) getApplication();
		if(app.selectedCamera == null){
			Toast.makeText(this, R.string.scr_no_camera, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		app.selectedCamera.registerIOTCListener(this);
		current_mode_Text = (TextView) findViewById(R.id.current_environment_mode);
		modes = getResources().getStringArray(valuesId);
		title_text = (TextView) findViewById(R.id.title);
		title_text.setVisibility(View.VISIBLE);
		title_text.setText(getResources().getString(titleId));
		left_Bt = (ImageButton) findViewById(R.id.left_bt);
		left_Bt.setVisibility(View.VISIBLE);
		left_Bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Sent after registerIOTCListener so the reply has a listener to reach.
		getMode();
	}

	/** The dialog item index is the mode value. */
	public void setEnvironmentMode(View v){
		// With current_mode still -1 (no reply yet), the single-choice list shows no item checked.
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(titleId))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(modes, current_mode, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				current_mode_temp = which;
				dialog.dismiss();
				app.selectedCamera.sendIOCtrl(0, setReq, setPayload(current_mode_temp));
			}
		})
		.setNegativeButton(getResources().getString(R.string.scr_cancel),null)
		.show();
	}

	/**
	 * Overridden by IndicatorSetActivity, which builds its own 8-byte request instead of the
	 * library helper.
	 */
	protected byte[] setPayload(int mode){
		return AVIOCTRLDEFs.SMsgAVIoctrlSetEnvironmentReq.parseContent(0, (byte)mode);
	}

	private void getMode(){
		// Payload: channel int (0) and 4 reserved bytes.
		app.selectedCamera.sendIOCtrl(0, getReq, new byte[8]);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(app.selectedCamera != null){
			app.selectedCamera.unregisterIOTCListener(this);
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data)
	{
		// Replies from cameras other than the selected one are ignored.
		if(app.selectedCamera == camera)
		{
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

	}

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

	private Handler handler = new Handler(){

		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			// A message with no data array is dropped before either branch reads it.
			if(data == null){
				return;
			}
			if( msg.what == setResp ) {
				// 0: the camera took the mode; read it back to show what it now holds.
				if(data.length >= 4 && Packet.byteArrayToInt_Little(data) == 0){
					Toast.makeText(EnvironmentModeSetActivity.this, R.string.scr_set_ok, Toast.LENGTH_SHORT).show();
					getMode();
				}else{
					Toast.makeText(EnvironmentModeSetActivity.this, R.string.scr_set_failed, Toast.LENGTH_SHORT).show();
				}
			} else if( msg.what == getResp && data.length >= 5 ) {
				// The mode is the byte at offset 4; unknown values are not shown.
				int mode = data[4];
				if(mode >= 0 && mode < modes.length){
					current_mode = mode;
					current_mode_Text.setText(modes[current_mode]);
				}
			}
	}};

}
