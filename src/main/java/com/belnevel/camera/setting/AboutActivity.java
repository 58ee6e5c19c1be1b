/*
 * Fills an about screen with the app's version name and code, and with the versions of the IOTC
 * and AV libraries. Each library version is shown as four dot-separated numbers taken from the
 * bytes of one int. The back button goes through onBackPressed.
 */
package com.belnevel.camera.setting;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvomex.camera.R;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

public class AboutActivity extends Activity {
	private ImageButton back_img;
	private TextView title_text;
	private TextView iotcapis;
	private TextView avapis;
	private TextView version;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		back_img=(ImageButton)findViewById(R.id.left_bt);
		back_img.setVisibility(View.VISIBLE);
		back_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				onBackPressed();
			}
		});
		
		title_text=(TextView)findViewById(R.id.title);
		version=(TextView)findViewById(R.id.app_version);
		iotcapis=(TextView)findViewById(R.id.app_iotc_API);
		avapis=(TextView)findViewById(R.id.app_av_API);
		title_text.setVisibility(View.VISIBLE);
		title_text.setText(getResources().getString(R.string.text_more_about));
		// If the package lookup throws, both parts stay empty and the text reads "version .", with
		// no error shown.
		String app_Version="";
		String app_verN="";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			app_Version = packageInfo.versionName;
			app_verN=String.valueOf(packageInfo.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
	    }
		version.setText("version "+app_Version+"."+app_verN);
		iotcapis.setText("IOTCAPIs "+getIOTCAPis());
		avapis.setText("AVAPIs "+getAVAPis());
	}
	private String getIOTCAPis(){
		// IOTC_Get_Version writes its result into the first slot of this one-element array.
		int version[] = new int[1];
		byte[] buf = new byte[4];		
		IOTCAPIs.IOTC_Get_Version(version);		
		int v = version[0];
		buf[3] = (byte) (v);
		buf[2] = (byte) (v >>> 8);
		buf[1] = (byte) (v >>> 16);
		buf[0] = (byte) (v >>> 24);
		StringBuffer buf1= new StringBuffer();
		// Masking with 0xFF turns each signed byte into 0 to 255; a byte of 0xC8 would otherwise
		// print as -56 rather than 200.
		buf1.append(buf[0] & 0x000000FF);
		buf1.append('.');
		buf1.append(buf[1] & 0x000000FF);
		buf1.append('.');
		buf1.append(buf[2] & 0x000000FF);
		buf1.append('.');
		buf1.append(buf[3] & 0x000000FF);
		Log.d("mark0408", "iotc version "+buf1.toString());
		return buf1.toString();
	}
	/**
	 * Same byte-to-dotted-string conversion as getIOTCAPis, applied to the int avGetAVApiVer
	 * returns, without the log line.
	 */
	private String getAVAPis(){
		byte[] buf = new byte[4];
		int v = AVAPIs.avGetAVApiVer();
		
		buf[3] = (byte) (v);
		buf[2] = (byte) (v >>> 8);
		buf[1] = (byte) (v >>> 16);
		buf[0] = (byte) (v >>> 24);
		StringBuffer buf1= new StringBuffer();
		buf1.append(buf[0] & 0x000000FF);
		buf1.append('.');
		buf1.append(buf[1] & 0x000000FF);
		buf1.append('.');
		buf1.append(buf[2] & 0x000000FF);
		buf1.append('.');
		buf1.append(buf[3] & 0x000000FF);
		
		return buf1.toString();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
