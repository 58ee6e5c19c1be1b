/*
 * Lets the user view and edit a camera's mail settings: recipients, sender, server, port, login,
 * SSL and authentication. init binds the form and sends request type 61509 on channel 0. Replies
 * arrive through receiveIOCtrlData, which moves them onto handler, and a 61510 message fills the
 * form from fixed byte offsets. The three checkboxes share checkedListener, which only records
 * their state in flags. touchMode turns those flags into 0/1 ints, reads the form and sends
 * everything as one type 61511 request, while testEmail sends type 61754 and a 61755 reply opens a
 * result dialog.
 */
package com.belnevel.camera.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvomex.camera.CamApplication;
import com.norvomex.camera.R;
import com.norvomex.camera.util.Utils;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.io.UnsupportedEncodingException;

public class SmsActivity extends Activity implements IRegisterIOTCListener{

	private EditText editPort;//端口
	private EditText editAdd1;//地址
	private EditText editAdd2;//地址
	private EditText editAdd3;//地址
	private EditText editSendPeople;//发件人
	private EditText editSendBox;//发件箱
	private EditText editSmtpUser;//smtp用户名
	private EditText editSmtpPwd;//smtp用户密码
	private EditText editServer;//邮件服务器地址
	private ImageButton left_btn;//返回
	private CheckBox right_btn;//打开和关闭

	private CheckBox sslSwich;//SSL
	private CheckBox checkSwich;//验证
	private TextView title_text;
	private CamApplication app;
	
	private SharedPreferences spf;
	private SharedPreferences.Editor editor;
	
	/**
	 * Values sent to the camera use 1 for on and 0 for off, and touchMode recomputes smtpEnable,
	 * sslEnable and enableAuth from the boolean flags on every send.
	 */
	private int smtpEnable = 0;
	private int smtpPort = 0;
	private String sendPeople;
	private String sendBox;
	
	private String add1;
	private String add2;
	private String add3;
	private String serverAdd;
	private String smtpUser;
	private String smtpPwd;
	
	private int sslEnable = 0;
	private int enableAuth = 0;
	
	/**
	 * These mirror the checkbox states and are written by checkedListener. For isCheck and
	 * isSmsSSL they are also written by handler when a 61510 message turns a box on, while
	 * isSmsSmtp follows right_btn only through the listener.
	 */
	private boolean isSmsSSL;
	private boolean isCheck;
	private boolean isSmsSmtp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_layout);
		app = (CamApplication) getApplication();
		// The listener is registered here and again in onResume, and removed in onPause, so
		// replies only reach this screen while it is in front.
		app.selectedCamera.registerIOTCListener(this);
		spf = Utils.getSharedPreferences(this);
		editor = spf.edit();
		init();
	}

	/**
	 * Sends message type 61754 on channel 0 with the content built by SMsgAVIoctrlSMTPGetReq. The
	 * outcome comes back as a 61755 message, which handler passes to showTestMailResult.
	 */
	public void testEmail(View v){
		app.selectedCamera.sendIOCtrl(0, 61754, AVIOCTRLDEFs.SMsgAVIoctrlSMTPGetReq.parseContent());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		app.selectedCamera.registerIOTCListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.selectedCamera.unregisterIOTCListener(this);
	}

	/**
	 * Sends the whole form in one request, so every field, blank ones included, goes to the camera
	 * together. Each flag becomes 1 or 0: with SSL ticked and authentication unticked, sslEnable
	 * is 1 and enableAuth is 0.
	 */
	public void touchMode(View v){
		if(isSmsSmtp){
			smtpEnable = 1;
		}else{
			smtpEnable = 0;
		}
		if(isSmsSSL){
			sslEnable = 1;
		}else{
			sslEnable = 0;
		}
		if(isCheck){
			enableAuth = 1;
		}else{
			enableAuth = 0;
		}
		// An empty or non-numeric port is refused here, before anything is sent.
		try {
			smtpPort = Integer.parseInt(editPort.getText().toString().trim());
		} catch (NumberFormatException e) {
			Toast.makeText(SmsActivity.this, "Port must be a number", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Text is trimmed before sending, so a value typed with surrounding spaces reaches the
		// camera without them.
		add1 = editAdd1.getText().toString().trim();
		add2 = editAdd2.getText().toString().trim();
		add3 = editAdd3.getText().toString().trim();
		sendPeople = editSendPeople.getText().toString().trim();
		sendBox = editSendBox.getText().toString().trim();
		serverAdd = editServer.getText().toString().trim();
		smtpUser = editSmtpUser.getText().toString().trim();
		smtpPwd = editSmtpPwd.getText().toString().trim();
		if(app.selectedCamera != null){
			// String.getBytes() encodes with the platform default charset, while getDataByte
			// decodes replies as UTF-8. After a leading 0, the arguments follow the order enable,
			// sender fields, three addresses, server, port, auth, user, password, SSL.
			app.selectedCamera.sendIOCtrl(0, 61511, AVIOCTRLDEFs.SMsgAVIoctrlSMTPSetReq.parseContent(0,smtpEnable,sendPeople.getBytes(),sendBox.getBytes(),
					add1.getBytes(), add2.getBytes(), add3.getBytes(), serverAdd.getBytes(), smtpPort, enableAuth, smtpUser.getBytes(), smtpPwd.getBytes(), sslEnable));
		}
	}
	
	@SuppressLint("NewApi")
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
	
	@SuppressLint("NewApi")
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			Message msg = handler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
	}
	/**
	 * Built with the no-argument constructor, so it delivers to the Looper of the thread that
	 * creates the activity, where views may be touched.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			byte[] data = msg.getData().getByteArray("data");
			switch(msg.what){
			case 61512:
				Toast.makeText(SmsActivity.this, "Set success", Toast.LENGTH_SHORT).show();
				break;
			case 61510:
				// The 61510 payload is read at fixed offsets as little-endian ints and fixed-width
				// text. sendPeople spans bytes 8 to 39 (32 bytes) and sendBox 40 to 103 (64
				// bytes), so add1 starts at 40 + 64 = 104. The payload must reach past offset 400,
				// where the last int is read.
				int enable = Packet.byteArrayToInt_Little(data, 4);
				if(enable == 1){
					// setChecked also fires checkedListener, which sets isSmsSmtp, so the flag
					// follows the box without a direct assignment here. An enable value other than
					// 1 leaves the box as it was.
					right_btn.setChecked(true);
				}
				String sendPeople = getDataByte(data, 8, 32);
				if(sendPeople != null){
					editSendPeople.setText(sendPeople);
				}
				String sendBox = getDataByte(data, 40, 64);
				if(sendBox != null){
					editSendBox.setText(sendBox);
				}
				String add1 = getDataByte(data, 104, 64);
				if(add1 != null){
					editAdd1.setText(add1);
				}
				String add2 = getDataByte(data, 168, 64);
				if(add2 != null){
					editAdd2.setText(add2);
				}
				
				String add3 = getDataByte(data, 232, 64);
				if(add3 != null){
					editAdd3.setText(add3);
				}
				
				// The server name takes 32 bytes at 296 to 327, right before the port int at 328,
				// the authentication int at 332 and the 32-byte user name at 336.
				String serverAddr = getDataByte(data, 296, 32);
				if(serverAddr != null){
					editServer.setText(serverAddr);
				}
				int port = Packet.byteArrayToInt_Little(data, 328);
				// The port is always written, so a 0 from the camera shows as "0" rather than an
				// empty field.
				editPort.setText(""+port);
				int aut = Packet.byteArrayToInt_Little(data, 332);
				if(aut == 1){
					checkSwich.setChecked(true);
					isCheck = true;
				}
				String username = getDataByte(data, 336, 32);
				if(username != null){
					editSmtpUser.setText(username);
				}
				String password = getDataByte(data, 368, 32);
				if(password != null){
					editSmtpPwd.setText(password);
				}
				int ssl = Packet.byteArrayToInt_Little(data, 400);
				if(ssl == 1){
					sslSwich.setChecked(true);
					isSmsSSL = true;
				}
				break;
			case 61755:
				// Only a first int of exactly 1 counts as sent; any other value shows the failure
				// dialog.
				if(Packet.byteArrayToInt_Little(data, 0) == 1){
					showTestMailResult(true);
				}else{
					showTestMailResult(false);
				}
				break;
			}
		};
	};
	/**
	 * One listener serves all three checkboxes and tells them apart by view id. It only updates
	 * flags, so nothing reaches the camera until touchMode runs.
	 */
	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		@SuppressLint("NewApi")
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			switch(button.getId()){
			case R.id.sms_SSL:
				isSmsSSL = isChecked;
				break;
			case R.id.sms_Check:
				isCheck = isChecked;
				break;
			case R.id.right_bt:
				if(isChecked){
					isSmsSmtp = true;
				}else{
					isSmsSmtp = false;
				}
				break;
			}
		}
	};
	private void init(){
		left_btn = (ImageButton) findViewById(R.id.left_bt);
		right_btn = (CheckBox) findViewById(R.id.right_bt);
		title_text = (TextView) findViewById(R.id.title);
		
		left_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		right_btn.setOnCheckedChangeListener(checkedListener);
		sslSwich = (CheckBox) findViewById(R.id.sms_SSL);
		sslSwich.setOnCheckedChangeListener(checkedListener);
		checkSwich = (CheckBox) findViewById(R.id.sms_Check);
		checkSwich.setOnCheckedChangeListener(checkedListener);
		editPort = (EditText) findViewById(R.id.smsPort);
		editAdd1 = (EditText) findViewById(R.id.smsPeople_EditOne);
		editAdd2 = (EditText) findViewById(R.id.smsPeople_EditTwo);
		editAdd3 = (EditText) findViewById(R.id.smsPeople_EditThree);
		
		editSendPeople = (EditText) findViewById(R.id.edit_SendPeople);
		editSendBox = (EditText) findViewById(R.id.edit_SendBox);
		editSmtpUser = (EditText) findViewById(R.id.edit_SmtpUser);
		editSmtpPwd = (EditText) findViewById(R.id.edit_SmtpPassword);
		editServer = (EditText) findViewById(R.id.edit_server);
		// The settings are requested only after every view is bound, so a 61510 reply never writes
		// to an unset field.
		if(app.selectedCamera != null){
			app.selectedCamera.sendIOCtrl(0, 61509, AVIOCTRLDEFs.SMsgAVIoctrlSMTPGetReq.parseContent());
		}
	}
	
	/**
	 * Copies length bytes starting at offset, decodes them as UTF-8, then cuts the string to the
	 * length Utils.EffectivePwdLen reports for those bytes. data must hold offset + length bytes,
	 * or System.arraycopy throws IndexOutOfBoundsException. The result is null only when UTF-8
	 * decoding is reported unsupported.
	 */
	private String getDataByte(byte[] data, int offset, int length){
		byte[] nameByte = new byte[length];
		System.arraycopy(data, offset, nameByte, 0, length);
		String name = null;
		try {
			name = new String(nameByte, "UTF-8");
			name = name.substring(0, Utils.EffectivePwdLen(nameByte));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return name;
	}

	/**
	 * A sent value of true shows the success text, and false asks the user to check the settings.
	 */
	private void showTestMailResult(boolean sent) {
	    // The dialog is themed with HoloAlertDialog through a ContextThemeWrapper instead of
	    // taking the activity's own theme.
	    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog));
	    if (sent == true) {
	        builder.setMessage("A test email was sent to the first reciptient listed");
	        builder.setTitle("Success Test Email Sent");
	    } else {
	        builder.setMessage("Please confirm the information entered is correct and test again");
	        builder.setTitle("Mail Settings Test Failed");
	    }
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
	        @Override
	            public void onClick(DialogInterface dlg, int i) {
	        	dlg.dismiss();
	        }
	    });
	    builder.create().show();
	}
}
