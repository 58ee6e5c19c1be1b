/*
 * Shows a camera's video quality level and lets the user pick a new one from a list of levels 1 to
 * 5. onResume asks the camera for the current level each time the screen comes forward. The reply,
 * carried from receiveIOCtrlData to handler, sets current_quality and the label. Choosing an item
 * stores the level as index + 1 and sends it at once through saveSet, and the set reply either
 * confirms it or triggers a fresh get. The listener is registered in onCreate and removed in
 * onDestroy.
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

public class VideoQualityActivity extends Activity implements IRegisterIOTCListener{

	private CamApplication app;
	private String[] video_quality;
	/**
	 * Levels run 1 to 5 while list indexes run 0 to 4, so current_quality - 1 picks both the
	 * checked dialog item and the video_quality entry. current_quality_temp holds the level last
	 * sent.
	 */
	private int current_quality;
	private int current_quality_temp;
	private TextView current_quality_Text;
	private TextView title_text;
	private ImageButton left_Bt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_quality);
		app = (CamApplication) getApplication();
		app.selectedCamera.registerIOTCListener(this);
		current_quality_Text = (TextView) findViewById(R.id.current_quality);
		video_quality = getResources().getStringArray(R.array.video_quality);
		title_text = (TextView) findViewById(R.id.title);
		title_text.setVisibility(View.VISIBLE);
		title_text.setText(getResources().getString(R.string.text_setting_video_quality));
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
	 * The dialog marks item current_quality - 1 as checked. The initial level of 0, before any
	 * reply arrives, gives -1, which leaves no item checked.
	 */
	public void setVideoQuality(View v){
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.text_setting_video_quality))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(video_quality, current_quality - 1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Tapping the third item gives which 2, so current_quality and
				// current_quality_temp both become 3 and the label shows video_quality[2].
				// current_quality changes before the camera answers.
				current_quality = which + 1;
				switch (which) {
				case 0:
						current_quality_Text.setText(video_quality[0]);
						current_quality_temp = 1;
					break;
				case 1:
						current_quality_Text.setText(video_quality[1]);
						current_quality_temp = 2;
					break;
				case 2:
						current_quality_Text.setText(video_quality[2]);
						current_quality_temp = 3;
					break;
				case 3:
						current_quality_Text.setText(video_quality[3]);
						current_quality_temp = 4;
					break;
				case 4:
						current_quality_Text.setText(video_quality[4]);
						current_quality_temp = 5;
					break;
				}
				dialog.dismiss();
				// The level is sent as soon as an item is tapped, with no separate confirm step,
				// and Cancel sends nothing.
				saveSet();
			}
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel),null)
		.show();
	}
	
	private void saveSet(){
		// Sends on channel 0 with the level cast to a byte, and levels 1 to 5 fit without change.
		app.selectedCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte)current_quality_temp));
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The level is requested again on every resume, so the label follows changes made while
		// the screen was in the background.
		app.selectedCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app.selectedCamera != null) {
			app.selectedCamera.unregisterIOTCListener(this);
		}
	}
	
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) 
	{
		// Replies from any camera object other than the app's selected one are dropped here.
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
			switch( msg.what ) {
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP:
			{
				// A status of 0 means the camera accepted the level. Otherwise the level is asked
				// for again, so the label and the dialog show the camera's.
				if(Packet.byteArrayToInt_Little(data) == 0){
					current_quality = current_quality_temp;
					Toast.makeText(VideoQualityActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(VideoQualityActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
					app.selectedCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
				}
				break;
			}
			
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP:
			{
				// The level is the byte at index 4 of the reply, widened to int. It is stored even
				// when it falls outside 1 to 5, but the label is updated only inside that range,
				// since video_quality is indexed by level - 1.
				int level = data[4];
				current_quality = level;
				if(level < 1 || level > 5){
					break;
				}
				current_quality_Text.setText(video_quality[current_quality - 1]);
				break;
			}
		}  
	}};

}
