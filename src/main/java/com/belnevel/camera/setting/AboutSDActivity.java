/*
 * Shows the selected camera's SD card state and recording mode, and lets the user format the card
 * or change the mode, all through IOCTRL requests. onCreate registers this activity as a listener
 * and asks for device info and the record mode. Replies arrive in receiveIOCtrlData, which
 * forwards each one to handler; for the device info and format replies it also decodes the payload
 * and posts a small status code. handleMessage then updates the views. allSize, nowSize,
 * isCanFormat and current_type are the state shared by the callback, the handler and the dialogs.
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

public class AboutSDActivity extends Activity implements IRegisterIOTCListener{
	
	private CamApplication app;
	private TextView title_text;
	private ImageButton left_Bt;
	private TextView sd_State;
	private TextView sd_zong;
	private TextView sd_sheng;
	private boolean isCanFormat;
	/**
	 * Total card size in MB, read little-endian at byte 40 of the 0x0331 reply; zero or less means
	 * no card.
	 */
	private int allSize;
	/**
	 * Read at byte 44 of the same reply and shown as the second MB figure.
	 */
	private int nowSize;
	private TextView current_type_text;
	private int current_type; // current record mode, index into record_mode
	/**
	 * Mode picked in the dialog; it is copied into current_type when the device answers 785 with a
	 * zero result.
	 */
	private int current_type_temp;
	String[] record_mode;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_sd_layout);
		app = (CamApplication) getApplication();
		if(app.selectedCamera != null){
			// Registering before the two requests are sent lets their replies reach
			// receiveIOCtrlData.
			app.selectedCamera.registerIOTCListener(this);
			app.selectedCamera.sendIOCtrl( 0, 0x0330, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
			app.selectedCamera.sendIOCtrl(0, 786, AVIOCTRLDEFs.SMsgAVIoctrlGetRecordReq.parseContent(0));
			
		}
		init();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app.selectedCamera != null) {
			// Undoes the registration made in onCreate.
			app.selectedCamera.unregisterIOTCListener(this);
		}
	}

	public void formatSD(View v){
		// Stays false until a 0x0331 reply with a positive total size posts message 1, so before
		// that this method does nothing.
		if(!isCanFormat){
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(AboutSDActivity.this);
		builder.setTitle(getResources().getString(R.string.text_tishi)).setIcon(android.R.drawable.ic_dialog_info)
		 .setMessage(getResources().getString(R.string.text_is_format_sd))
		 .setPositiveButton(getResources().getString(R.string.text_queding), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(app.selectedCamera != null){
					// The answer comes back as type 0x0381, and receiveIOCtrlData and the handler
					// turn it into a toast.
					app.selectedCamera.sendIOCtrl(0, 0x0380, AVIOCTRLDEFs.SMsgAVIoctrlFormatExtStorageReq.parseContent(0) );
				}else{
					Toast.makeText(AboutSDActivity.this, getResources().getString(R.string.text_no_delet_camera), Toast.LENGTH_SHORT).show();
				}
			}
		 }).setNegativeButton(getResources().getString(R.string.btn_cancel), null);
		builder.show();
	}
	/**
	 * Sends current_type as the new mode with type 784; the device's answer is type 785, handled
	 * in handleMessage.
	 */
	public void saveSet(){
		app.selectedCamera.sendIOCtrl( 0, 784, AVIOCTRLDEFs.SMsgAVIoctrlSetRecordReq.parseContent(0,current_type));
		
	}
	public void setRecord(View v){
		new AlertDialog.Builder(AboutSDActivity.this).setTitle(getResources().getString(R.string.text_setting_record_mode)).setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(record_mode, current_type, new  DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// current_type changes at once, so the dialog reopens on this choice even before
				// the device confirms. Example: picking item 1 shows record_mode[1], sets both
				// fields to 1 and sends 784 with mode 1.
				current_type = which;
				switch(which){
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
				}
				dialog.dismiss();
				saveSet();
			}
		 }).setNegativeButton(getResources().getString(R.string.btn_cancel), null).show();
	}
	
	private void init() {
		record_mode = getResources().getStringArray(R.array.record_mode);
		title_text = (TextView) findViewById(R.id.title);
		title_text.setVisibility(View.VISIBLE);
		title_text.setText(getResources().getString(R.string.text_info_SD));
		left_Bt = (ImageButton) findViewById(R.id.left_bt);
		left_Bt.setVisibility(View.VISIBLE);
		left_Bt.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		sd_State = (TextView) findViewById(R.id.camera_SD_state);
		sd_zong = (TextView) findViewById(R.id.camera_SD_all);
		sd_sheng = (TextView) findViewById(R.id.camera_SD_you);
		current_type_text = (TextView) findViewById(R.id.current_mode);

	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap ImgBmp) {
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
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Present only for messages posted directly from receiveIOCtrlData; the status codes 0
			// to 4 are empty messages and carry no data.
			byte[] data = msg.getData().getByteArray("data");
			switch(msg.what){
			case 0:
				// No card, so the format row is hidden and formatting is blocked.
				sd_State.setText("\t"+getResources().getString(R.string.no_sdcard));
				findViewById(R.id.sd_format_rtl).setVisibility(View.GONE);
				isCanFormat = false;
				break;
			case 1:
				sd_State.setText("\t"+getResources().getString(R.string.text_sd_info));
				sd_zong.setText("\t"+allSize+" MB");
				sd_sheng.setText("\t"+nowSize+" MB");
				isCanFormat = true;
				break;
			case 2:
					Toast.makeText(AboutSDActivity.this, R.string.success, Toast.LENGTH_LONG).show();
				break;
			case 3:
					Toast.makeText(AboutSDActivity.this, R.string.not_support, Toast.LENGTH_SHORT).show();
				break;
			case 4:
					Toast.makeText(AboutSDActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
				break;
			case 785:
				// The first four bytes are a little-endian result, and 0 means the device accepted
				// the mode. Otherwise the mode is asked for again (786), so the label shows the
				// device's.
				if ( Packet.byteArrayToInt_Little(data) == 0 ) {
					current_type = current_type_temp;
					Toast.makeText(AboutSDActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(AboutSDActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
					app.selectedCamera.sendIOCtrl(0, 786, AVIOCTRLDEFs.SMsgAVIoctrlGetRecordReq.parseContent(0));
				}
				break;
			case 787:
				// Byte 4 holds the mode as a signed byte; only 0 to 2 index record_mode, and any
				// other value leaves the label as it was.
				current_type = data[4];
				if(current_type >=0 && current_type<=2){
					current_type_text.setText(record_mode[current_type]);
				}
				break;
			}
			super.handleMessage(msg);
		}
		
	};

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
			byte[] data) {
		// Every reply from the selected camera is posted with its type as msg.what; types with no
		// case in handleMessage have no effect there.
		if(app.selectedCamera == camera){
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
		// Device info is also decoded here and posted as code 0 or 1. Example: a total of 7580 at
		// offset 40 posts 1, and the handler shows "7580 MB".
		if(avIOCtrlMsgType == 0x0331){
			 allSize = Packet.byteArrayToInt_Little(data, 40);
			 nowSize = Packet.byteArrayToInt_Little(data, 44);
		      if (allSize <= 0) {
		    	  handler.sendEmptyMessage(0);
		      } else {
		    	  handler.sendEmptyMessage(1);
		      }
		}else if(avIOCtrlMsgType == 0x0381){
			 // Byte 4 is the result: 0 posts 2 (success), -1 posts 3 (not supported), and anything
			 // else posts 4 (failed).
			 int result = data[4];
			  if (result == 0) {
				  handler.sendEmptyMessage(2);
				 } else if (result == -1) {
					 handler.sendEmptyMessage(3);
				 } else {
					 handler.sendEmptyMessage(4);
				 }
		}
	}

}
