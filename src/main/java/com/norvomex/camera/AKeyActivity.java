/*
 * Collects the Wi-Fi name, the Wi-Fi password and a camera password, with the name prefilled from
 * the phone's current connection. On the next step it loads the native library, broadcasts the
 * Wi-Fi credentials through it, and hands the camera password on to WaitRebootActivity.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norvomex.camera.util.Utils;
import com.mediatek.elian.ElianNative;

public class AKeyActivity extends Activity {

	WifiManager mWifiManager;
	WifiInfo mWifiInfo;
	EditText wifipsd;
	EditText wifiname;
	TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_akey);
		wifipsd=(EditText) findViewById(R.id.et_wifi_psd);
		wifiname=(EditText) findViewById(R.id.et_wifi_name);
		wifiname.setText(getWifiName());
	}
	
	/**
	 * The View parameter lets this serve as a click handler. If the native library fails to load,
	 * nothing is broadcast and the screen stays open.
	 */
	public void nextStep(View v){
		boolean isLoadOK = ElianNative.LoadLib();
		if(!isLoadOK)
		{
			Toast.makeText(this, "Can't use this feature on your phone", Toast.LENGTH_LONG).show();
			return;
		}
		ElianNative.InitSmartConnection(null,0,1);
		// The broadcast starts before the camera password is read, so it is stopped again when that
		// field is blank. In that case the screen stays open and asks for it.
		ElianNative.StartSmartConnection(wifiname.getText().toString(), wifipsd.getText().toString(),"",(byte)0);
		final EditText etCamPsd=(EditText) findViewById(R.id.et_cam_password);
		// Trimming means a password made only of spaces counts as blank.
		final String devpsd=etCamPsd.getText().toString().trim();
		if(devpsd.length()!=0){
			// The extra key must match the key that WaitRebootActivity reads.
			startActivity(new Intent(this, WaitRebootActivity.class).putExtra("camera password", devpsd));
			finish();
		}else{
			ElianNative.StopSmartConnection();
			Toast.makeText(this, R.string.warn_empty_password, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns null when there is no connection info, so the name field is left empty.
	 */
	public String getWifiName(){
		mWifiManager = (WifiManager)
				this.getApplication().getSystemService(Context.WIFI_SERVICE);
		mWifiInfo =  mWifiManager.getConnectionInfo();
		String ssid = null;
		if (mWifiInfo != null) {
			ssid = Utils.getSSID(mWifiInfo.getSSID());
		}
		return ssid;
	}
	

}
