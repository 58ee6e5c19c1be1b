/*
 * Edits motion-detection alarm settings on the selected camera: a sensitivity level and alarm
 * actions such as email, FTP, output and recording. onResume sends two queries, the standard
 * motion-detect get and request 61461; their replies pass from receiveIOCtrlData through handler,
 * which sets index_linming and the flag fields and checkboxes. Changes go out as request 61463
 * from saveSet(View), which runs after a sensitivity choice, from the title back button and from
 * onBackPressed. That request takes its flags from the boolean fields that the checkbox listener
 * keeps current. The listener is registered in onCreate and removed in onDestroy.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvomex.camera.CamApplication;
import com.norvomex.camera.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

public class SenseSetActivity extends Activity implements IRegisterIOTCListener {

	private CamApplication app;
	private String[] linming_datas;
	/**
	 * Index into linming_datas, expected 0..4; the percent mappings in saveSet() and the handler
	 * use the same five steps.
	 */
	private int index_linming;//灵敏度的索引

	private boolean isShuchu;//电平输出
	private boolean isSendEmail;//发送邮件
	private boolean isSdVedio;//录像
	private boolean isSendFTP;//发送FTP
	/**
	 * isShed and isTime have no checkbox; they are only set from the 61462 reply and echoed back
	 * unchanged in 61463.
	 */
	private boolean isShed;//区域设置
	private boolean isTime;//时间安排
	
	private TextView title_text,lingmin_text;
	private ImageButton left_Bt;
	private CheckBox shuchu,sendEmail,sdVedio,sendFTP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sense_set_layout);
		app = (CamApplication) getApplication();
		linming_datas = getResources().getStringArray(R.array.lingmingdus);
		app.selectedCamera.registerIOTCListener(this);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both queries are needed: the standard reply carries the sensitivity, and the 61461
		// request is answered as 61462 with the action flags.
		app.selectedCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ,
				AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(0));
		app.selectedCamera.sendIOCtrl(0, 61461,
				AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(0));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app.selectedCamera != null) {
			app.selectedCamera.unregisterIOTCListener(this);
		}
	}

	/**
	 * Sends 61463 with the raw index, not a percentage. The first byte is 1 for any level above
	 * index 0 and 0 for index 0; for example index 3 with email on sends 1, 3, 1, then the other
	 * flags. The argument v is not read, so callers pass null.
	 */
	public void saveSet(View v) {
		if(index_linming != 0){
			app.selectedCamera.sendIOCtrl(0, 61463,
					AVIOCTRLDEFs.SMsgAVIoctrlMotionSetReq.parseContent(((byte)0x01), (byte)index_linming,
							getValue(isSendEmail),getValue(isSendFTP),getValue(isShuchu),getValue(isShed),getValue(isTime), getValue(isSdVedio)));
		}else{
			app.selectedCamera.sendIOCtrl(0, 61463,
					AVIOCTRLDEFs.SMsgAVIoctrlMotionSetReq.parseContent(((byte)0x00), (byte)index_linming,
							getValue(isSendEmail),getValue(isSendFTP),getValue(isShuchu),getValue(isShed),getValue(isTime), getValue(isSdVedio)));
		}
		
	}
	
	/**
	 * Maps the dialog index to a percentage, e.g. index 2 gives 50. An index outside 0 to 4 sends
	 * 0. The IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP case in handler maps back the other way.
	 */
	public void saveSet() {
		if (app.selectedCamera != null) {
			int sensitivity = 0;
			if(index_linming == 0){
				sensitivity = 0;
			}else if(index_linming == 1){
				sensitivity = 25;
			}else if(index_linming == 2){
				sensitivity = 50;
			}else if(index_linming == 3){
				sensitivity = 75;
			}else if(index_linming == 4){
				sensitivity = 100;
			}
			app.selectedCamera.sendIOCtrl(0,AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ, 
					AVIOCTRLDEFs.SMsgAVIoctrlSetMotionDetectReq.parseContent(0, sensitivity, 1, 1));
					
		}
	}

	public void setSen(View v) {
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.text_warn_lingmin))
				.setIcon(android.R.drawable.ic_dialog_info)
					.setSingleChoiceItems(linming_datas, index_linming,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The index is stored before the switch, so it is sent even if the switch
						// ignores it; the label only updates for 0..4.
						index_linming = which;
						switch (which) {
						case 0:
							lingmin_text.setText(linming_datas[0]);
							break;
						case 1:
							lingmin_text.setText(linming_datas[1]);
							break;
						case 2:
							lingmin_text.setText(linming_datas[2]);
							break;
						case 3:
							lingmin_text.setText(linming_datas[3]);
							break;
						case 4:
							lingmin_text.setText(linming_datas[4]);
							break;
						default:
							break;
						}
						dialog.dismiss();
						//发送数据到摄像机
						saveSet(null);
					}
					})
					.setNegativeButton(getResources().getString(R.string.btn_cancel), null)
				.show();
	}

	private void init() {
		title_text = (TextView) findViewById(R.id.title);
		title_text.setVisibility(View.VISIBLE);
		title_text.setText(getResources().getString(R.string.text_setting_yidong));
		
		lingmin_text = (TextView) findViewById(R.id.warn_linming_text);
		left_Bt = (ImageButton) findViewById(R.id.left_bt);
		left_Bt.setVisibility(View.VISIBLE);
		left_Bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//应该发送一个数据去摄像机
				saveSet(null);
				// onBackPressed, overridden below, sends 61463 again, so this button sends it
				// twice.
				onBackPressed();
			}
		});
		shuchu = (CheckBox) findViewById(R.id.warn_shuchu_btn);
		sendEmail = (CheckBox) findViewById(R.id.warn_sendEmail_btn);
		sdVedio = (CheckBox) findViewById(R.id.warn_sdVedio_btn);
		sendFTP = (CheckBox) findViewById(R.id.warn_sendFTP_btn);

		// One shared listener keeps the boolean fields in step with the checkboxes, so
		// saveSet(View) can read the fields without touching the views.
		shuchu.setOnCheckedChangeListener(occl);
		sendEmail.setOnCheckedChangeListener(occl);
		sdVedio.setOnCheckedChangeListener(occl);
		sendFTP.setOnCheckedChangeListener(occl);
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity, but the send below still runs within this call, before
		// onDestroy removes the listener.
		super.onBackPressed();
		saveSet(null);//返回时保存状态到摄像机
	}


	@Override
	public void receiveIOCtrlData(Camera camera, int channelId, int avIOCtrlMsgType, byte[] data) {
		// Only the selected camera's replies are forwarded; the payload goes into a Bundle under
		// the key "data" that handleMessage reads.
		if (app.selectedCamera == camera) {
			Bundle bd = new Bundle();
			bd.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bd);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Field initializer, so the Handler binds to the main thread's looper and the view updates in
	 * handleMessage happen there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			switch (msg.what) {
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP:
				// A result code of 0, read from the first four little-endian bytes, means success.
				if (Packet.byteArrayToInt_Little(data) == 0) {
					Toast.makeText(SenseSetActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(SenseSetActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
				}			
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP:
				// Reads the percentage from the int at offset 4 and maps 0/25/50/75/100 back to
				// index 0..4; for example 50 gives 2. Any other value leaves index_linming as it
				// was, so the label keeps the previous level.
				int sensitivity = Packet.byteArrayToInt_Little(data,4);
				//灵敏度的索引
				if(sensitivity == 0){
					index_linming = 0;
				}else if(sensitivity == 25){
					index_linming = 1;
				}else if(sensitivity == 50){
					index_linming = 2;
				}else if(sensitivity == 75){
					index_linming = 3;
				}else if(sensitivity == 100){
					index_linming = 4;
				}
				lingmin_text.setText(linming_datas[index_linming]);
				break;
			case 61462:
				// Each pass re-reads the same fixed offsets, so the result equals one pass; empty
				// data changes nothing, and data shorter than 8 bytes throws
				// ArrayIndexOutOfBoundsException. Offsets 2 to 7 hold email, FTP, output, isShed,
				// isTime and recording, the order saveSet(View) passes them in; a byte other than
				// 0 or 1 leaves that flag unchanged.
				for(int i =0;i<data.length;i++){
					if(data[4] == 1){
						// setChecked fires occl, which writes the same value into the field, so
						// view and field agree either way.
						shuchu.setChecked(true);
						isShuchu = true;
					}else if(data[4] == 0){
						shuchu.setChecked(false);
						isShuchu = false;
					}
					
					if(data[2] == 1){
						sendEmail.setChecked(true);
						isSendEmail = true;
					}else if(data[2] ==0){
						sendEmail.setChecked(false);
						isSendEmail = false;
					}
					
					if(data[7] == 1){
						sdVedio.setChecked(true);
						isSdVedio = true;
					}else if(data[7] == 0){
						sdVedio.setChecked(false);
						isSdVedio = false;
					}
					
					if(data[3] == 1){
						sendFTP.setChecked(true);
						isSendFTP = true;
					}else if(data[3] == 0){
						sendFTP.setChecked(false);
						isSendFTP = false;
					}
					
					if(data[5] == 1){
						isShed = true;
					}else if(data[5] == 0){
						isShed = false;
					}
					
					if(data[6] == 1){
						isTime = true;
					}else if(data[6] == 0){
						isTime = false;
					}
				}
				break;
			default:
                break;
			}
			super.handleMessage(msg);
		};
	};

	CompoundButton.OnCheckedChangeListener occl = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.warn_shuchu_btn:
				isShuchu = isChecked;
				break;
			case R.id.warn_sendEmail_btn:
				isSendEmail = isChecked;
				break;
			case R.id.warn_sdVedio_btn:
				isSdVedio = isChecked;
				break;
			case R.id.warn_sendFTP_btn:
				isSendFTP = isChecked;
				break;
			default:
                break;
			}
		}
	};
	
	/**
	 * Encodes a flag as the single byte 61463 expects: 1 for true, 0 for false.
	 */
	private byte getValue(boolean b){
		if(b == true){
			return ((byte) 0x01);
		}else{
			return ((byte) 0x00);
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
