/*
 * Offers the ways to add a camera, each of which opens its own screen. The QR, manual and
 * local-network routes first call isOverMaxNumber, which refuses once the application's camera
 * list holds 8 entries. The QR route scans through startActivityForResult and passes the scanned
 * text to AddCamActivity as "uid". The AP-mode and 8188 buttons open their screens without the
 * count check.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class WayOfAddCamActivity extends Activity implements View.OnClickListener {

	private TextView title;
	private ImageView back;

	private CamApplication app;
	private Button qrcodeBt;
	private Button inputBt;
	private Button searchBt;
	/**
	 * Request code that onActivityResult matches for the QR scan.
	 */
	private final int REQUEST_CODE_GETUID_BY_SCAN_BARCODE = 0;
	private Button btnApMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.way_of_add_cam);
		title = (TextView) findViewById(R.id.title);
		back = (ImageView) findViewById(R.id.left_bt);
		qrcodeBt = (Button) findViewById(R.id.way_qrcode);
		inputBt = (Button) findViewById(R.id.way_input);
		searchBt = (Button) findViewById(R.id.way_local_network);
		app = (CamApplication) this.getApplication();
		title.setText(R.string.add);
		back.setVisibility(View.VISIBLE);
		qrcodeBt.setOnClickListener(this);
		inputBt.setOnClickListener(this);
		searchBt.setOnClickListener(this);
		back.setOnClickListener(this);
		
		btnApMode = (Button) findViewById(R.id.btn1806131646);
		btnApMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WayOfAddCamActivity.this, ABC_APMode_AddCam_Activity.class);
				WayOfAddCamActivity.this.startActivity(intent);
			}
		});
		
		// Tells the one-key setup screen which chip it is for through the "chip type" extra.
		Button btn8188 = (Button)findViewById(R.id.btn1811271733);
		btn8188.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WayOfAddCamActivity.this, IMC_OneKeyConfig_PrepareWifi_Activity.class);
				intent.putExtra("chip type", "8188");
				WayOfAddCamActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * Handles the back arrow and the three routes that check the camera limit before opening their
	 * screen.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_bt:
			onBackPressed();
			break;
		case R.id.way_qrcode:
			if (!isOverMaxNumber()) {
				Intent intent = new Intent();
				intent.setClass(WayOfAddCamActivity.this,
						XA_QRCodeScancerActivity.class);
				startActivityForResult(intent,
						REQUEST_CODE_GETUID_BY_SCAN_BARCODE);
			}
			break;
		case R.id.way_input:
			if (!isOverMaxNumber()) {
				Intent intent = new Intent();
				intent.setClass(WayOfAddCamActivity.this, AddCamActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.way_local_network:
			if (!isOverMaxNumber()) {
				Intent intent = new Intent();
				intent.setClass(WayOfAddCamActivity.this,
						SearchCamActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.way_key_configuration:
			if (!isOverMaxNumber()) {
				Intent intent = new Intent();
				intent.setClass(WayOfAddCamActivity.this,
						IMC_OneKeyConfig_PrepareWifi_Activity.class);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns true and shows a toast when the list size equals 8; at 7 it returns false and the
	 * route goes ahead.
	 */
	public boolean isOverMaxNumber() {
		boolean isOver = false;
		if (app.cameraList.size() == 8) {
			Toast.makeText(WayOfAddCamActivity.this, R.string.maxNumber,
					Toast.LENGTH_LONG).show();
			isOver = true;
		}
		return isOver;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results other than RESULT_OK, such as a cancelled scan, are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_GETUID_BY_SCAN_BARCODE:
				String result = intent.getStringExtra("SCAN_RESULT");
				Intent i = new Intent();
				i.putExtra("uid", result);
				i.setClass(WayOfAddCamActivity.this, AddCamActivity.class);
				startActivity(i);
				// Finishing here means going back from AddCamActivity skips this chooser.
				finish();
				break;
			}
		}
	}

}
