/*
 * Opens camera settings or the about screen from two text items. Before camera settings starts, it
 * makes sure app.selectedCamera is one of the saved cameras.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevel.camera.setting.AboutActivity;
import com.belnevel.camera.setting.CameraSetting;

/**
 * The More tab: camera settings and about.
 */
public class MoreActivity extends Activity implements View.OnClickListener {

	private CamApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		app = (CamApplication) getApplication();
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.scr_more_title);
		findViewById(R.id.text_more_cameraSet).setOnClickListener(this);
		findViewById(R.id.text_more_about).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_more_cameraSet:
			// CameraSetting works on app.selectedCamera: keep it if it is still listed, else take
			// the first camera; with no camera there is nothing to set.
			if (app.selectedCamera == null || !app.cameraList.contains(app.selectedCamera)) {
				if (app.cameraList.isEmpty()) {
					Toast.makeText(this, R.string.scr_more_no_camera, Toast.LENGTH_SHORT).show();
					// With an empty list only the toast is shown and no screen starts.
					break;
				}
				// This also changes the camera other screens, such as the live view, read from
				// app.selectedCamera.
				app.selectedCamera = app.cameraList.get(0);
			}
			startActivity(new Intent(this, CameraSetting.class));
			break;
		case R.id.text_more_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		}
	}
}
