/*
 * Asks the selected camera for its version string and shows it as a model and a firmware version.
 * onCreate registers this activity as the camera's IOTC listener before sending the request, so
 * the listener is in place when the reply comes; onDestroy unregisters it. receiveIOCtrlData wraps
 * each reply in a Message for the handler, which was created with the activity and updates the two
 * TextViews on the main thread.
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

import com.norvomex.camera.CamApplication;
import com.norvomex.camera.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

public class AboutFirmwarectivity extends Activity implements IRegisterIOTCListener {
	private ImageButton imgBt_back;
	private TextView text_title;
	private TextView model;
	private TextView version;
	private CamApplication app;
	/**
	 * Only message type 61618 is acted on; any other type that reaches the handler is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			byte[] data = b.getByteArray("data");
			switch (msg.what) {
			case 61618:
				// Version string has the form model.model.model.firmware; one of fewer fields is
				// shown whole as the firmware version.
				String Ver = new String (data, 0, Math.min(data.length, 32)).trim();
				String ver_arr[] = Ver.split("\\.");
				if (ver_arr.length < 4) {
					version.setText("Camera Firmware Version is:"+Ver);
					break;
				}
				// The three model fields are joined without dots, and only the fourth field is
				// shown as the version: "1.2.3.4.5" shows model "123" and version "4".
				model.setText("Camera Model is:"+ver_arr[0]+ver_arr[1]+ver_arr[2]);
				version.setText("Camera Firmware Version is:"+ver_arr[3]);
				
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_firmwarectivity);
		imgBt_back=(ImageButton)findViewById(R.id.left_bt);
		imgBt_back.setVisibility(View.VISIBLE);
		text_title=(TextView)findViewById(R.id.title);
		text_title.setVisibility(View.VISIBLE);
		text_title.setText("Firmware");
		imgBt_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		model=(TextView)findViewById(R.id.firmware_text1);
		version=(TextView)findViewById(R.id.firmware_text2);
		app = (CamApplication) getApplication();
		// A camera must already be selected when this activity starts.
		app.selectedCamera.registerIOTCListener(this);

		app.selectedCamera.sendIOCtrl(0, 61617, AVIOCTRLDEFs.SMsgAVIoctrGetVersionReq.parseContent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app.selectedCamera != null) {
			app.selectedCamera.unregisterIOTCListener(this);
		}
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {
		
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Replies from cameras other than the selected one are dropped.
		if (app.selectedCamera == camera) {
			Bundle b = new Bundle();
			b.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		
	}
	
}
