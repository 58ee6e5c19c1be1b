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
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

/**
 * Screen for the camera's status light (0 off, 1 on), through the light get (0xF212) and set
 * (0xF210) messages on channel 0.
 */
public class IndicatorSetActivity extends Activity implements IRegisterIOTCListener{

	private static final int SET_INDICATOR_REQ = 0xF210;
	private static final int SET_INDICATOR_RESP = 0xF211;
	private static final int GET_INDICATOR_REQ = 0xF212;
	private static final int GET_INDICATOR_RESP = 0xF213;

	private CamApplication app;
	private String[] states;
	/** State last reported by the camera; -1 before any reply. */
	private int current_state = -1;
	private int current_state_temp;
	private TextView current_state_Text;
	private TextView title_text;
	private ImageButton left_Bt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_indicator_set);
		app = (CamApplication) getApplication();
		if(app.selectedCamera == null){
			Toast.makeText(this, R.string.scr_no_camera, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		app.selectedCamera.registerIOTCListener(this);
		current_state_Text = (TextView) findViewById(R.id.current_indicator);
		states = getResources().getStringArray(R.array.scr_indicator_states);
		title_text = (TextView) findViewById(R.id.title);
		title_text.setVisibility(View.VISIBLE);
		title_text.setText(getResources().getString(R.string.scr_indicator_title));
		left_Bt = (ImageButton) findViewById(R.id.left_bt);
		left_Bt.setVisibility(View.VISIBLE);
		left_Bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		getState();
	}

	/** The dialog item index is the state value (0 off, 1 on). */
	public void setIndicator(View v){
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.scr_indicator_title))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(states, current_state, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				current_state_temp = which;
				dialog.dismiss();
				// Payload: channel int (0) at 0, state byte at 4.
				byte[] req = new byte[8];
				req[4] = (byte)current_state_temp;
				app.selectedCamera.sendIOCtrl(0, SET_INDICATOR_REQ, req);
			}
		})
		.setNegativeButton(getResources().getString(R.string.scr_cancel),null)
		.show();
	}

	private void getState(){
		// Payload: channel int (0) and 4 reserved bytes.
		app.selectedCamera.sendIOCtrl(0, GET_INDICATOR_REQ, new byte[8]);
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
			handler1.sendMessage(msg);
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

	private Handler handler1 = new Handler(){

		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			if(data == null){
				return;
			}
			switch( msg.what ) {
			case SET_INDICATOR_RESP:
			{
				// 0: the camera took the state; read it back to show what it now holds.
				if(data.length >= 4 && Packet.byteArrayToInt_Little(data) == 0){
					Toast.makeText(IndicatorSetActivity.this, R.string.scr_set_ok, Toast.LENGTH_SHORT).show();
					getState();
				}else{
					Toast.makeText(IndicatorSetActivity.this, R.string.scr_set_failed, Toast.LENGTH_SHORT).show();
				}
				break;
			}

			case GET_INDICATOR_RESP:
			{
				// The state is the byte at offset 4; unknown values are not shown.
				if(data.length < 5){
					break;
				}
				int state = (int)data[4];
				if(state < 0 || state >= states.length){
					break;
				}
				current_state = state;
				current_state_Text.setText(states[current_state]);
				break;
			}
		}
	}};

}
