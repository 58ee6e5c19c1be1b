/*
 * Form for adding a camera by UID, name and password. onClick checks the trimmed fields in order,
 * uppercases the UID, then calls addCamera. addCamera compares the UID with every camera already
 * in app.cameraList, ignoring case. A new UID is written through DatabaseManager, then sent in an
 * "add_device_broadcast" intent with the same values, after which MainActivity is started. A
 * duplicate only shows a toast and nothing is written.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norvomex.camera.camera.MyCamera;
import com.norvomex.camera.db.DatabaseManager;

public class AddCamActivity extends Activity implements OnClickListener{

	private EditText etUID;
	private EditText etName;
	private EditText etPassword;
	private Button btnAdd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout.input_add_cam);
        etUID = (EditText) findViewById(R.id.cam_uid);
        etName = (EditText) findViewById(R.id.cam_name);
        etPassword = (EditText) findViewById(R.id.password);
        btnAdd = (Button) findViewById(R.id.add_cam);
        // A UID passed in the "uid" extra fills the field in advance.
        String uid=getIntent().getStringExtra("uid");
        if(!TextUtils.isEmpty(uid)){
        	etUID.setText(uid);
        }
        btnAdd.setOnClickListener(this);
    }
    
    private void addCamera(String aUID, String aDevName, String aDevPwd){

    	boolean isExist = false;
    	CamApplication app = (CamApplication)getApplication();
    	for (MyCamera mCam : app.cameraList){
			// The comparison ignores case, so a lowercase entry matches a stored uppercase UID.
			if(aUID.equalsIgnoreCase(mCam.getUID())){
				isExist = true;
				break;
			}
    	}
    	if(isExist){
			Toast.makeText(this, R.string.warn_exist_wont_add, Toast.LENGTH_SHORT).show();
    	}else{
			DatabaseManager dbmgr = new DatabaseManager(this);
			  long id = dbmgr.addDevice(aDevName, aUID, "", "", "admin", aDevPwd, 3, 0, 0L, "0:1:2:3:4:5:6:7:8:9:10:11");
			  // addDevice returns -1 on a failed write; the exception is not caught here, and no
			  // broadcast or navigation follows.
			  if(id == -1) {
				  throw new RuntimeException("mark0408, db write error");
			  }
				Intent intent = new Intent();
				Bundle data = new Bundle();
				data.putLong("db_id", id);
				data.putString("dev_nickname", aDevName);
				data.putString("dev_uid", aUID);
				data.putString("dev_name", "");
				data.putString("dev_pwd", "");
				data.putString("view_acc", "admin");
				data.putString("view_pwd", aDevPwd);
				data.putInt("video_quality", 0);
				data.putInt("camera_channel", 0);
				data.putLong("function", 0L);
				data.putString("function_list", "0:1:2:3:4:5:6:7:8:9:10:11");
				intent.putExtras(data);
				// Receivers pick up the new device from these extras; "db_id" is the row id that
				// addDevice returned.
				intent.setAction("add_device_broadcast");
				sendBroadcast(intent);
				Intent mainIntent = new Intent(this, MainActivity.class);
				startActivity(mainIntent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    	}
    }

	@Override
	public void onClick(View v) {
		String uid = etUID.getText().toString().trim();
		String name = etName.getText().toString().trim();
		String pwd = etPassword.getText().toString().trim();
		Log.d("mark0408", "Manually Add(" + uid + "," + name + ")");
    	// The empty check comes first so it gets its own message; any other length than exactly 20
    	// characters after trimming is rejected next.
    	if(uid.length() == 0){
			Toast.makeText(this, R.string.warn_empty_uid, Toast.LENGTH_LONG).show();
 			return ;
 	    }
    	if(uid.length() != 20){
			Toast.makeText(this, R.string.warn_illegal_uid, Toast.LENGTH_LONG).show();
 			return ;
 	    }
	    if(name.length() == 0){
			Toast.makeText(this, R.string.warn_empty_name, Toast.LENGTH_LONG).show();
 			return ;
 	    }
		if(pwd.length() == 0){
			Toast.makeText(this, R.string.warn_empty_password, Toast.LENGTH_LONG).show();
 			return ;
 	    }
		// The UID is written back uppercased and read again from the field. Name and password are
		// also read again from their fields, so any spaces around them are kept.
		etUID.setText(uid.toUpperCase());
		addCamera(etUID.getText().toString(), etName.getText().toString(), etPassword.getText().toString());
	}
}
