/*
 * Hosts four tabs in a TabHost, each started by an Intent for its activity, and switches them with
 * four radio buttons. onCreate adds the tabs, makes this activity the checked-change listener of
 * every button and checks the camera button. Each checked event switches to the matching tab tag,
 * unchecks the other three buttons, colors the chosen one blue and colors the rest white.
 */
package com.norvomex.camera;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.belnevel.camera.sd.EventListActivity;

public class MainActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener{
	
	private TabHost tabHost;
	private RadioButton radioCamera, radioEvent,radioRecord ,radioMore ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_group);
		
		// The tab tags "camera", "media", "record" and "more" are the keys onCheckedChanged passes
		// to setCurrentTabByTag, so a renamed tag must change there too.
		tabHost=super.getTabHost();
		tabHost.addTab(tabHost.newTabSpec("camera").setIndicator("Camera").setContent(new Intent(this,CamListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("media").setIndicator("Media").setContent(new Intent(this,PhoneMediaInfo.class)));
		tabHost.addTab(tabHost.newTabSpec("record").setIndicator("Record").setContent(new Intent(this,EventListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("more").setIndicator("More").setContent(new Intent(this,MoreActivity.class)));
		radioCamera = (RadioButton) findViewById(R.id.radio_camera);
		// This button selects the "media" tab, not the record tab.
		radioEvent = (RadioButton) findViewById(R.id.radio_event);
		radioRecord = (RadioButton) findViewById(R.id.radio_record);
		radioMore = (RadioButton) findViewById(R.id.radio_more);
		radioCamera.setOnCheckedChangeListener(this);
		radioEvent.setOnCheckedChangeListener(this);
		radioRecord.setOnCheckedChangeListener(this);
		radioMore.setOnCheckedChangeListener(this);
		// If the button starts unchecked, this calls onCheckedChanged, which selects the camera
		// tab; the next line sets the highlight color either way.
		radioCamera.setChecked(true);
	
		radioCamera.setTextColor(Color.rgb(22,149,230));
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Unchecking the other buttons calls this method again with isChecked false; those calls
		// do nothing, since each case acts only when checked, so the calls do not loop.
		switch(buttonView.getId()){
			case R.id.radio_camera:
				if(isChecked){
					tabHost.setCurrentTabByTag("camera");
					radioEvent.setChecked(false);
					radioRecord.setChecked(false);
					radioMore.setChecked(false);
					radioCamera.setTextColor(Color.rgb(22,149,230));
					radioEvent.setTextColor(Color.WHITE);
					radioRecord.setTextColor(Color.WHITE);
					radioMore.setTextColor(Color.WHITE);
				}
				break;
			case R.id.radio_event:
				if(isChecked){
					tabHost.setCurrentTabByTag("media");
					radioCamera.setChecked(false);
					radioRecord.setChecked(false);
					radioMore.setChecked(false);
					radioCamera.setTextColor(Color.WHITE);
					radioEvent.setTextColor(Color.rgb(22,149,230));
					radioRecord.setTextColor(Color.WHITE);
					radioMore.setTextColor(Color.WHITE);
				}
				break;
			case R.id.radio_more:
				if(isChecked){
					tabHost.setCurrentTabByTag("more");
					radioCamera.setChecked(false);
					radioRecord.setChecked(false);
					radioEvent.setChecked(false);
					radioCamera.setTextColor(Color.WHITE);
					radioEvent.setTextColor(Color.WHITE);
					radioRecord.setTextColor(Color.WHITE);
					radioMore.setTextColor(Color.rgb(22,149,230));
				}
				break;
			case R.id.radio_record:
				if(isChecked){
					tabHost.setCurrentTabByTag("record");
					radioCamera.setChecked(false);
					radioEvent.setChecked(false);
					radioMore.setChecked(false);
					radioCamera.setTextColor(Color.WHITE);
					radioEvent.setTextColor(Color.WHITE);
					radioRecord.setTextColor(Color.rgb(22,149,230));
					radioMore.setTextColor(Color.WHITE);
				}
				break;
		}
		
		
	}

}
