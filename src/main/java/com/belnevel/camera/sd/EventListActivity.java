/*
 * Lists the cameras held in the application's shared cameraList and routes a tap either to
 * EventListDetailActivity3 or to an offline toast. For an online camera, it first updates
 * per-device values through Utils.writeAndGetInShared and broadcasts update.num.total. It then
 * passes the device ID, nickname and password in a Bundle. A receiver for update.num and every
 * onResume redraw the list through noti. The back key opens a yes/no dialog instead of closing the
 * screen.
 */
package com.belnevel.camera.sd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevel.broadcastreceiver.PushTotalNumRecive;
import com.norvomex.camera.CamApplication;
import com.norvomex.camera.EventListDetailActivity3;
import com.norvomex.camera.R;
import com.norvomex.camera.util.Utils;

public class EventListActivity extends Activity {
	private EventListAdapter adapter = null;
	private ListView listView;
	private CamApplication app = null;
	private TextView title;
	private PushTotalNumRecive pushNumRecive;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_view);
		
		app = (CamApplication)getApplication();
		// The adapter and onItemClick both work from app.cameraList, so row positions and list
		// indexes must stay in step.
		adapter = new EventListAdapter(this, app.cameraList);
		title=(TextView)findViewById(R.id.title);
		listView = (ListView)this.findViewById(R.id.lstEventList);
		listView.setAdapter(adapter);
		title.setText(R.string.ctxViewEvent);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// position is the tapped row, so it assumes the adapter shows app.cameraList
				// in the same order.
				app.selectedCamera = app.cameraList.get(position);
				if(app.selectedCamera.exportStatus().equals("online"))
				{
					int sum=0;
					// The value returned by the first call is carried into the third call as its
					// last argument. In between, the second call writes 0 for the same device.
					sum=Utils.writeAndGetInShared(app.selectedCamera.mDevUID, EventListActivity.this, 5, 0L);
					Utils.writeAndGetInShared(app.selectedCamera.mDevUID, EventListActivity.this, 3, 0L);
					Utils.writeAndGetInShared(null, EventListActivity.this, 4, sum);
					Intent iintent=new Intent();
					// The update.num.total action is separate from the update.num action that this
					// activity's own receiver listens for.
					iintent.setAction("update.num.total");
					EventListActivity.this.sendBroadcast(iintent);
				    Intent intent = new Intent();
				    Bundle b = new Bundle();
					b.putString("dev_uuid", app.selectedCamera.mDevUID);
					// Both device keys carry mDevUID. The account is fixed to admin and the
					// channel to 0.
					b.putString("dev_uid", app.selectedCamera.mDevUID);
					b.putString("dev_nickname", app.selectedCamera.getName());
					b.putString("view_acc", "admin");
					b.putString("view_pwd", app.selectedCamera.getPassword());
					b.putInt("camera_channel",  0);
					intent.putExtras(b);
					intent.setClass(EventListActivity.this, EventListDetailActivity3.class);
					startActivity(intent);
				}
				else
				{
					// The camera name is joined straight onto the offline text, with no separator
					// added.
					Toast.makeText(EventListActivity.this, app.selectedCamera.getName()+getResources().getText(R.string.txtCameraOffline), Toast.LENGTH_SHORT).show();
				}
				
			}
			
		});
		pushNumRecive=new PushTotalNumRecive() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("update.num"))
				{
					noti();
				}
			}
		};
		// Registered in onCreate and unregistered in onDestroy, so update.num refreshes the list
		// even while the activity is paused.
		registerBroadcast();
	}
	
	private void registerBroadcast()
	{
		IntentFilter filter =new IntentFilter();
		filter.addAction("update.num");
		registerReceiver(pushNumRecive, filter);
	}
	
	private void unregisterBroadcast()
	{
		unregisterReceiver(pushNumRecive);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterBroadcast();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super here, so it cannot finish the activity. Leaving goes only
		// through the dialog.
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			exitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		noti();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
    private void exitDialog()
    {
   	 DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					// System.exit ends the whole process, not just this activity. The No button
					// shares this listener and does nothing.
					System.exit(0);
				}
			}
	};	
		new AlertDialog.Builder(EventListActivity.this).setMessage(getResources().getString(R.string.yes_noExit)).setPositiveButton
		 (getResources().getString(R.string.btn_yes), listener).setNegativeButton(getResources().getString(R.string.btn_no), listener).show(); 

    }
    public void noti()
	{
    	// Only redraws rows from the adapter's current data. Nothing is reloaded here.
    	adapter.notifyDataSetChanged();
	}

}
