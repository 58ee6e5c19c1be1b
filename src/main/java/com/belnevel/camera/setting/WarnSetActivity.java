/*
 * Shows seven on/off settings of the selected camera as three toggle buttons and four check boxes,
 * and keeps them in step with the camera. onResume sends request 61465. The reply comes back
 * through receiveIOCtrlData, which passes the bytes to the handler so the controls are set on the
 * main thread. Each change to a control updates its matching boolean field and then calls saveSet,
 * which packs all seven fields into one 61473 request. The byte positions read in the handler
 * match the argument order in saveSet, so both must change together.
 */
package com.belnevel.camera.setting;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norvomex.camera.CamApplication;
import com.norvomex.camera.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

public class WarnSetActivity extends Activity implements IRegisterIOTCListener {

	private CamApplication app;
	private ImageButton left_btn ;
	private TextView title_text;
	
	private ToggleButton waibu_btn,shuru_btn,richeng_btn;
	
	private CheckBox shuchu,sendEmail,sdVedio,sendFTP;
	
	/**
	 * Cached copies of the control states. saveSet sends these fields, not the views, so a field
	 * must be updated before saveSet runs.
	 */
	private boolean iswaibu,isshuru,isSdVedio,isSendFTP,isSendEmail,isricheng,isShuchu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warn_set_layout);
		
		app=(CamApplication)getApplication();
		// The listener is registered here and removed in onDestroy. app.selectedCamera is used
		// here without a null check, so a camera must already be selected.
		app.selectedCamera.registerIOTCListener(this);
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("mb", "onResume");
		// Requests the settings on every resume, so returning to this screen reloads them from the
		// camera.
		app.selectedCamera.sendIOCtrl(0, 61465, AVIOCTRLDEFs.SMsgAVIoctrlExternalGetReq.parseContent());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app.selectedCamera != null) {
			app.selectedCamera.unregisterIOTCListener(this);
		}
	}

	/**
	 * Created as a field, so it binds to the looper of the thread that builds the activity, which
	 * is the main thread. Camera callbacks reach the views only through this handler.
	 */
	private Handler handler=new Handler(){
        public void handleMessage(Message msg) {
        	byte[] data=msg.getData().getByteArray("data");
        	switch (msg.what) {
        	case 61472:
        		Log.i("mb", "data.length="+data.length);
        		for (int i = 0; i < data.length; i++) {
        			Log.i("mb", "data"+i+" = "+data[i]);
				}
        		// Replies shorter than 8 bytes are ignored, because the code below reads indices
        		// up to 7.
        		if (data.length < 8) {
        			break;
        		}
        		// Byte layout: 0 waibu, 1 shuru, 2 FTP, 3 shuchu, 4 email, 5 richeng, 6 not read,
        		// 7 SD. For example, bytes 1,0,0,0,1,0,0,1 turn on waibu, email and SD only.
        		iswaibu =getBoo(data[0]);
        		isshuru = getBoo(data[1]);
        		isricheng =getBoo(data[5]);
        		isShuchu = getBoo(data[3]);
        		isSendEmail = getBoo(data[4]);
        		isSdVedio = getBoo(data[7]);
        		isSendFTP = getBoo(data[2]);
        		// setChecked fires occl when the state actually changes, and occl calls saveSet.
        		// So each control that changes here also sends a set request.
        		shuchu.setChecked(isShuchu);
        		sendEmail.setChecked(isSendEmail);
        		sdVedio.setChecked(isSdVedio);
        		sendFTP.setChecked(isSendFTP);
        		waibu_btn.setChecked(iswaibu);
        		shuru_btn.setChecked(isshuru);
        		richeng_btn.setChecked(isricheng);
				
				break;
			case 61474:
				Log.i("mb", "设置成功");
				break;
			}
        };
	};
	
	/**
	 *保存设置 
	 */
	public void saveSet(View view){
		// The seventh value is always 0 and the trailing argument is 0. The other positions match
		// the indices read in the handler.
		if(app.selectedCamera != null){
			app.selectedCamera.sendIOCtrl(0, 61473,
					AVIOCTRLDEFs.SMsgAVIoctrlExternalSetReq.parseContent(
							getValue(iswaibu), 
							getValue(isshuru), 
							getValue(isSendFTP), 
							getValue(isShuchu), 
							getValue(isSendEmail),
							getValue(isricheng), 
							getValue(false), 
							getValue(isSdVedio), 
							0));
			Log.i("mb", "iswaibu = "+getValue(iswaibu));
			Log.i("mb", "isshuru = "+getValue(isshuru));
			Log.i("mb", "isSendFTP = "+getValue(isSendFTP));
			Log.i("mb", "isShuchu = "+getValue(isShuchu));
			Log.i("mb", "isSendEmail = "+getValue(isSendEmail));
			Log.i("mb", "isricheng = "+getValue(isricheng));
			Log.i("mb", "time = ");
			Log.i("mb", "isSdVedio = "+getValue(isSdVedio));
		}
	}
	
	/**
	 * Shared by all seven controls. The view id picks which field to update, and an unmatched id
	 * still reaches saveSet.
	 */
	CompoundButton.OnCheckedChangeListener occl=new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.warn_waidu_btn:
				iswaibu = isChecked;
				break;
			case R.id.warn_shuru_btn:
				isshuru = isChecked;
				break;
			case R.id.warn_richeng_btn:
				isricheng = isChecked;
				break;
			case R.id.warn_shuchu_btn:
				isShuchu = isChecked;
				break;
			case R.id.warn_sdVedio_btn:
				isSdVedio = isChecked;
				break;
			case R.id.warn_sendEmail_btn:
				isSendEmail = isChecked;
				break;
			case R.id.warn_sendFTP_btn:
				isSendFTP = isChecked;
				break;
			}
			// Every change is sent at once with all seven values, so there is no separate save
			// step. The View argument is not used.
			saveSet(null);
		}
	};

	private void init() {
		left_btn = (ImageButton)findViewById(R.id.left_bt);
		title_text=(TextView)findViewById(R.id.title);
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed(); 
			}
		});
		title_text.setVisibility(View.VISIBLE);
		title_text.setText(getResources().getString(R.string.text_setting_warn));
		waibu_btn=(ToggleButton)findViewById(R.id.warn_waidu_btn);
		shuru_btn=(ToggleButton)findViewById(R.id.warn_shuru_btn);
		richeng_btn=(ToggleButton)findViewById(R.id.warn_richeng_btn);
		waibu_btn.setOnCheckedChangeListener(occl);
		shuru_btn.setOnCheckedChangeListener(occl);
		richeng_btn.setOnCheckedChangeListener(occl);
		
		shuchu=(CheckBox)findViewById(R.id.warn_shuchu_btn);
		sendEmail=(CheckBox)findViewById(R.id.warn_sendEmail_btn);
		sdVedio=(CheckBox)findViewById(R.id.warn_sdVedio_btn);
		sendFTP=(CheckBox)findViewById(R.id.warn_sendFTP_btn);
		shuchu.setOnCheckedChangeListener(occl);
		sendEmail.setOnCheckedChangeListener(occl);
		sdVedio.setOnCheckedChangeListener(occl);
		sendFTP.setOnCheckedChangeListener(occl);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void receiveChannelInfo(Camera camera, int channelId, int resultCode) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
			byte[] data) {
		// Only replies from the currently selected camera are handled. The bytes travel in a
		// Bundle under the "data" key that the handler reads.
		if(app.selectedCamera == camera){
			Bundle bundle =new Bundle();
			bundle.putByteArray("data", data);
			Message msg =new Message();
			msg.what =avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Maps true to 1 and false to 0, the form getBoo reads back.
	 */
	private byte getValue(boolean isChecked){
		if (isChecked) {
			return (byte) 1;
		}
		return 0;
	}
	
	public boolean getBoo(byte value){
		// Only exactly 1 counts as on. For example, 2 or -1 gives false.
		if (value == 1) {
			return true;
		}
		return false;
	}
		
}
