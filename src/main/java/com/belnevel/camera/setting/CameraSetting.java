/*
 * Settings hub for the selected camera: it shows and edits the name and password, opens the other
 * settings screens, and sends video-mode, reset and delete requests. The Save button writes the
 * name to the camera object and the local database, while onStop copies an unsaved edit into the
 * camera object only. A password change is checked against the password cached in onCreate, sent
 * to the device with type 0x0332, and then written to the camera object and the database. Actions
 * that talk to the camera first check app.selectedCamera and show a toast when it is null.
 */
package com.belnevel.camera.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvomex.camera.CamApplication;
import com.norvomex.camera.R;
import com.norvomex.camera.RebootAndResetActivity;
import com.norvomex.camera.db.DatabaseManager;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

public class CameraSetting extends Activity implements IRegisterIOTCListener{

	private TextView title;
	private ImageButton leftBt;
	private TextView rightBt;
	private EditText cameraName;
	private TextView cameraUID;
	private TextView cameraPWD;
	private LayoutInflater layoutInflater;
	private Dialog dlg_pwd;
	private EditText oldPwd;
	private EditText affirmPwd;
	private EditText newPwd;
	private RelativeLayout savePwd;
	/**
	 * Password read from the camera in onCreate and replaced after each accepted change; the
	 * old-password field must match it. It stays null when no camera was selected.
	 */
	private String oldPassword;
	/**
	 * Selected video-mode item, 0 to 2. It starts at 0 and is never read from the device, so the
	 * dialog first opens on the first entry.
	 */
	private int index;
	private CamApplication app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_setting_layout);
		app = (CamApplication) getApplication();
		cameraName = (EditText) findViewById(R.id.camera_setting_name);
		cameraUID = (TextView) findViewById(R.id.camera_setting_uid);
		cameraPWD = (TextView) findViewById(R.id.camera_setting_pwd);
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.text_more_cameraSet));	
		leftBt = (ImageButton) findViewById(R.id.left_bt);
		leftBt.setVisibility(View.VISIBLE);
		leftBt.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		rightBt = (TextView) findViewById(R.id.right_bt);
		rightBt.setVisibility(View.VISIBLE);
		rightBt.setText("Save");
		rightBt.setClickable(true);
		rightBt.setTextColor(getResources().getColorStateList(R.color.text_color));
		rightBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(app.selectedCamera == null){
					Toast.makeText(CameraSetting.this, getResources().getString(R.string.text_no_delet_camera), Toast.LENGTH_SHORT).show();
					return;
				}
				// 修改名称到数据库
				app.selectedCamera.setName(cameraName.getText().toString().trim());
				// Stores the trimmed name together with the camera's current password; the other
				// arguments are fixed values passed through unchanged.
				new DatabaseManager(CameraSetting.this).updateDeviceInfoByDBID(0L, app.selectedCamera.getUID(),
						cameraName.getText().toString().trim(),
						"", 
						"",
						"admin",
						app.selectedCamera.getPassword(), 
						0, 
						0
						);
			}
		});
		layoutInflater = LayoutInflater.from(this);
		if(app.selectedCamera != null){
			// The fields are filled only when a camera is selected; otherwise they keep the
			// layout's contents.
			cameraName.setText(app.selectedCamera.getName());
			cameraUID.setText(app.selectedCamera.getUID());
			oldPassword = app.selectedCamera.getPassword().toString();
			cameraPWD.setText(oldPassword);
		}else{
			Toast.makeText(this, getResources().getString(R.string.text_no_delet_camera), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Only the in-memory name is updated here, and it is not trimmed. Example: typing "Porch "
		// and leaving without Save gives the camera the name "Porch " with the space, while Save
		// would store "Porch" in both places.
		if(app.selectedCamera != null && !cameraName.getText().toString().equals(app.selectedCamera.getName())){
			app.selectedCamera.setName(cameraName.getText().toString());
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * The View parameter fits the signature Android needs for a layout onClick handler; this and
	 * the similar methods below only open another settings screen.
	 */
	public void wifiSetting(View v){
		startActivity(new Intent(this,WifiSetActivity.class));
	}
	public void updatePWD(View v){
		// The dialog and the four field references are rebuilt on each call, so the click listener
		// always reads the fields of the dialog now on screen.
		View view = layoutInflater.inflate(R.layout.update_pwd_layout, null);
		dlg_pwd = new AlertDialog.Builder(CameraSetting.this).setTitle(getResources().getString(R.string.text_setting_updat_pwd)).setIcon(android.R.drawable.ic_dialog_info)
		.setView(view).show();
		oldPwd = (EditText) view.findViewById(R.id.Setting_old_pwd);
		newPwd = (EditText) view.findViewById(R.id.Setting_new_pwd);
		affirmPwd = (EditText) view.findViewById(R.id.Setting_affirm_pwd);
		savePwd = (RelativeLayout) view.findViewById(R.id.setting_send_pwd);
		savePwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(app.selectedCamera == null){
					Toast.makeText(CameraSetting.this, getResources().getString(R.string.text_no_delet_camera), Toast.LENGTH_SHORT).show();
					return;
				}
				// Both new fields are compared after trimming, so two empty fields also count as a
				// match; the trimmed old field must equal oldPassword exactly.
				if(newPwd.getText().toString().trim().equals(affirmPwd.getText().toString().trim())  && 
				oldPassword.equals(oldPwd.getText().toString().trim())){
					dlg_pwd.dismiss();
					if(app.selectedCamera != null){
						// Sends the old and the confirmed password. No reply is awaited, so the
						// local copies below change as soon as the request is sent.
						app.selectedCamera.sendIOCtrl( 0, 0x0332,
								AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(oldPwd.getText().toString().trim(),affirmPwd.getText().toString().trim()));
					}
					// Updating the cache lets a second change in the same session be checked
					// against the new password.
					oldPassword = newPwd.getText().toString().trim();
					app.selectedCamera.setPassword(newPwd.getText().toString().trim());
					new DatabaseManager(CameraSetting.this).updateDeviceInfoByDBID(0L, app.selectedCamera.getUID(),
							app.selectedCamera.getName(),
							"", 
							"",
							"admin",
							newPwd.getText().toString().trim(), 
							0, 
							0
							);
				}else{
					Toast.makeText(CameraSetting.this, getResources().getString(R.string.cam_setting_pwd), Toast.LENGTH_SHORT).show();
				}
	
			}
		});
	}
	public void warnSetting(View v){
		startActivity(new Intent(this,WarnSetActivity.class));
	}
	public void yidongZc(View v){
		startActivity(new Intent(this,SenseSetActivity.class));
	}
	public void Cameratime(View v){
		startActivity(new Intent(this,CamTimeActivity.class));
	}
	public void sdSetting(View v){
		startActivity(new Intent(this,AboutSDActivity.class));
	}
	public void videoQualitySetting(View v){
		startActivity(new Intent(this,VideoQualityActivity.class));
	}
	public void indicatorSetting(View v){
		startActivity(new Intent(this,IndicatorSetActivity.class));
	}
	public void environmentModeSetting(View v){
		startActivity(new Intent(this,EnvironmentModeSetActivity.class));
	}
	
	public void mailSetting(View v){
		startActivity(new Intent(this,SmsActivity.class));
	}
	
	/**
	 * 设置摄像机视频制式（50hz,60hz,Outdoor)
	 * @param v
	 */
	public void seeModle(View v){
		// The array is built on each call, and its order decides what is sent: items 0, 1 and 2
		// send environment bytes 0, 1 and 2.
		String[] seeModle = new String[]{getResources().getString(R.string.text_setting_50HZ),getResources().getString(R.string.text_setting_60HZ),
				getResources().getString(R.string.text_setting_outDoor)};
		new AlertDialog.Builder(CameraSetting.this).setTitle(getResources().getString(R.string.text_setting_videomode)).
				setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(seeModle,index,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// index is set before the request, so the next opening preselects
								// this item even when no camera is selected and nothing is sent.
								index = which;
								switch(which){
								case 0:
									if(app.selectedCamera != null){
										// Example: choosing the second item (the 60 Hz text) sends
										// type 0x0360 with first argument 0 and mode byte 1.
										app.selectedCamera.sendIOCtrl( 0, 0x0360,
												AVIOCTRLDEFs.SMsgAVIoctrlSetEnvironmentReq.parseContent(0, (byte)0));
									}
									break;
								case 1:
									if(app.selectedCamera != null){
										app.selectedCamera.sendIOCtrl( 0, 0x0360,
												AVIOCTRLDEFs.SMsgAVIoctrlSetEnvironmentReq.parseContent(0, (byte)1));
									}
									break;
								case 2:
									if(app.selectedCamera != null){
										app.selectedCamera.sendIOCtrl( 0, 0x0360,
												AVIOCTRLDEFs.SMsgAVIoctrlSetEnvironmentReq.parseContent(0, (byte)2));
									}
									break;
								}
								dialog.dismiss();
							}
						}).setNegativeButton(getResources().getString(R.string.btn_cancel), null).show();
	}

	public void beepSetting(View v){
	}
	public void firmWareVersion(View v){
		startActivity(new Intent(this,AboutFirmwarectivity.class));
	}
	
	public void resetCamera(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The reset request is sent only from the confirm button; cancel just closes the dialog.
		builder.setTitle(getResources().getString(R.string.text_tishi)).setIcon(android.R.drawable.ic_dialog_info)
		 .setMessage(getResources().getString(R.string.text_is_chongqi_camera))
		 .setPositiveButton(getResources().getString(R.string.text_queding), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(app.selectedCamera != null){
					// Sends type 24576 with a one-byte value of 1 and three zero bytes.
					app.selectedCamera.sendIOCtrl( 0, 24576,
							AVIOCTRLDEFs.SMsgAVIoctrlSetRESETReq.parseContent(0, new byte[] { 1 }, new byte[3]) );
				}else{
					Toast.makeText(CameraSetting.this, getResources().getString(R.string.text_no_delet_camera), Toast.LENGTH_SHORT).show();
				}
			}
		 }).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		 });
		builder.show();
	}
	
	public void deletCamera(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.text_tishi)).setIcon(android.R.drawable.ic_dialog_info)
		 .setMessage(getResources().getString(R.string.text_is_delet_camera))
		 .setPositiveButton(getResources().getString(R.string.text_queding), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The deletion is requested by the broadcast; this activity only blanks its three
				// fields and stays open.
				if(app.selectedCamera != null){
					Intent mintent = new Intent();
					mintent.setAction("action.delet_camera");
					sendBroadcast(mintent);
					cameraName.setText("");
					cameraUID.setText("");
					cameraPWD.setText("");
				}else{
					Toast.makeText(CameraSetting.this, getResources().getString(R.string.text_no_delet_camera), Toast.LENGTH_SHORT).show();
				}
			}
		 }).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		 });
		builder.show();
	}
	public void rebotAndReset(View v){
		startActivity(new Intent(this,RebootAndResetActivity.class));
	}
	/**
	 * This body and the four below are empty, and the class never registers itself as a listener,
	 * so no camera reply is handled here, including the answer to the password request.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
			byte[] data) {
		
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
}
