/*
 * Shows up to eight camera cells in a fixed grid, filled from the application's shared camera
 * list, and lets the user open live view or settings, add a camera or delete one. loadDataToCell
 * is the single redraw path. It runs on resume, on edit-mode toggles, after an add or delete, and
 * whenever a camera reports a session or channel change through the IOTC listener callbacks. Cell
 * taps, long presses and the in-cell set and delete buttons turn the view's tag into a list index
 * and store the chosen camera in app.selectedCamera before acting on it. New cameras arrive by
 * broadcast and are connected here and appended to the list; deletion removes the camera's
 * snapshot files, database rows and list entry.
 */
package com.norvomex.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnevel.camera.setting.CameraSetting;
import com.norvomex.camera.camera.MyCamera;
import com.norvomex.camera.db.DatabaseManager;
import com.norvomex.camera.util.Utils;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.io.File;

/**
 * Implements IRegisterIOTCListener so each camera in app.cameraList can call back here. The
 * listener is attached in onStart and, for new cameras, in addDeviceReceiver; it is removed in
 * deleteCamera and onDestroy.
 */
@SuppressLint("NewApi")
public class CamListActivity extends Activity
		implements View.OnClickListener, IRegisterIOTCListener {

	private TextView addTV;
	private TextView editTV;
	private TextView title;
	private TextView left_Bt;
	private ImageButton rightBt;
	private CamApplication app;
	/**
	 * Toggled by editDevice. While true, loadDataToCell hides snapshots and shows the name, UID
	 * and the set and delete buttons on every filled cell.
	 */
	private boolean isEditMode = false;
	private SharedPreferences spf;
	/**
	 * Kept from onCreate so setLayoutItemValue can write and commit without opening a new editor
	 * each time.
	 */
	private SharedPreferences.Editor editor;

	// add cam btn
	private LinearLayout Layout_addCamOne;
	private LinearLayout Layout_addCamTwo;
	private LinearLayout Layout_addCamThree;
	private LinearLayout Layout_addCamFour;
	private LinearLayout Layout_addCamFive;
	private LinearLayout Layout_addCamSix;
	private LinearLayout Layout_addCamSeven;
	private LinearLayout Layout_addCamEight;

	/**
	 * The add-button image of a cell. Its visibility, set by loadDataToCell, is what onCellClicked
	 * tests to choose between adding a camera and opening live view.
	 */
	private ImageView img_addBtn1;
	private ImageView img_addBtn2;
	private ImageView img_addBtn3;
	private ImageView img_addBtn4;
	private ImageView img_addBtn5;
	private ImageView img_addBtn6;
	private ImageView img_addBtn7;
	private ImageView img_addBtn8;

	private ImageView img_Icon1;
	private ImageView img_Icon2;
	private ImageView img_Icon3;
	private ImageView img_Icon4;
	private ImageView img_Icon5;
	private ImageView img_Icon6;
	private ImageView img_Icon7;
	private ImageView img_Icon8;

	/**
	 * Per cell, tx_uid shows the camera name, tx_state shows its device UID, and st is the status
	 * dot whose text colour loadDataToCell sets.
	 */
	private TextView tx_uid1, tx_state1, st1;
	private TextView tx_uid2, tx_state2, st2;
	private TextView tx_uid3, tx_state3, st3;
	private TextView tx_uid4, tx_state4, st4;
	private TextView tx_uid5, tx_state5, st5;
	private TextView tx_uid6, tx_state6, st6;
	private TextView tx_uid7, tx_state7, st7;
	private TextView tx_uid8, tx_state8, st8;

	/**
	 * Cached copies of the eight stored cell-position preferences, refreshed by
	 * getLayoutItemValue.
	 */
	private int oneViewItem;
	private int twoViewItem;
	private int threeViewItem;
	private int fourViewItem;
	private int fiveViewItem;
	private int sixViewItem;
	private int sevenViewItem;
	private int eightViewItem;

	private Button set_1, del_1;
	private Button set_2, del_2;
	private Button set_3, del_3;
	private Button set_4, del_4;
	private Button set_5, del_5;
	private Button set_6, del_6;
	private Button set_7, del_7;
	private Button set_8, del_8;

	/**
	 * The same eight values as an array: slot j holds the value under the (j+1)th preference key,
	 * so setLayoutItemValue(j + 1) writes slot j back.
	 */
	private int[] layoutVelues = new int[8];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cam_gridview);

		Log.d("mark0614", "CamListActivity->onCreate()");

		// initView must run after setContentView, because it looks up the cell views in that
		// layout.
		initView();

		title = (TextView) findViewById(R.id.title);
		editTV = (TextView) findViewById(R.id.edit);
		addTV = (TextView) findViewById(R.id.add);
		left_Bt = (TextView) findViewById(R.id.left_bt);
		rightBt = (ImageButton) findViewById(R.id.right_bt);

		app = (CamApplication) getApplication();
		spf = Utils.getSharedPreferences(this);
		editor = spf.edit();
		addTV.setVisibility(View.VISIBLE);
		editTV.setVisibility(View.VISIBLE);

		left_Bt.setVisibility(View.VISIBLE);
		rightBt.setVisibility(View.VISIBLE);

		left_Bt.setOnClickListener(this);
		rightBt.setOnClickListener(this);

		title.setText(R.string.main_camera);

		// The receivers are registered once, for this activity's life, so each broadcast arrives
		// once, also one sent while another screen is in front.
		// home key
		IntentFilter homeFilter = new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(homekeyReceiver, homeFilter);

		// intent filter for all post new device event
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("add_device_broadcast");
		intentFilter.addAction("action.delet_camera");
		// Only this app's own broadcasts reach the receiver: on Android 13 and later by the flag,
		// before that by a signature permission that only this app holds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(addDeviceReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(addDeviceReceiver, intentFilter,
					getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	/**
	 * Binds each cell's widgets to fields and attaches one shared long-press listener to the eight
	 * cell layouts. The public onCellClicked, onSetClicked and onDelClicked methods take a View
	 * and read its tag in the same way.
	 */
	private void initView() {
		img_Icon1 = (ImageView) findViewById(R.id.add_icon_1);
		img_Icon2 = (ImageView) findViewById(R.id.add_icon_2);
		img_Icon3 = (ImageView) findViewById(R.id.add_icon_3);
		img_Icon4 = (ImageView) findViewById(R.id.add_icon_4);
		img_Icon5 = (ImageView) findViewById(R.id.add_icon_5);
		img_Icon6 = (ImageView) findViewById(R.id.add_icon_6);
		img_Icon7 = (ImageView) findViewById(R.id.add_icon_7);
		img_Icon8 = (ImageView) findViewById(R.id.add_icon_8);

		del_1 = (Button) findViewById(R.id.delete1);
		del_2 = (Button) findViewById(R.id.delete2);
		del_3 = (Button) findViewById(R.id.delete3);
		del_4 = (Button) findViewById(R.id.delete4);
		del_5 = (Button) findViewById(R.id.delete5);
		del_6 = (Button) findViewById(R.id.delete6);
		del_7 = (Button) findViewById(R.id.delete7);
		del_8 = (Button) findViewById(R.id.delete8);
		
		set_1 = (Button) findViewById(R.id.set1);
		set_2 = (Button) findViewById(R.id.set2);
		set_3 = (Button) findViewById(R.id.set3);
		set_4 = (Button) findViewById(R.id.set4);
		set_5 = (Button) findViewById(R.id.set5);
		set_6 = (Button) findViewById(R.id.set6);
		set_7 = (Button) findViewById(R.id.set7);
		set_8 = (Button) findViewById(R.id.set8);
		
		st1 = (TextView) findViewById(R.id.st1);
		st2 = (TextView) findViewById(R.id.st2);
		st3 = (TextView) findViewById(R.id.st3);
		st4 = (TextView) findViewById(R.id.st4);
		st5 = (TextView) findViewById(R.id.st5);
		st6 = (TextView) findViewById(R.id.st6);
		st7 = (TextView) findViewById(R.id.st7);
		st8 = (TextView) findViewById(R.id.st8);

		// add cam btn
		Layout_addCamOne = (LinearLayout) findViewById(R.id.Layout_addCamOne);
		Layout_addCamTwo = (LinearLayout) findViewById(R.id.Layout_addCamTwo);
		Layout_addCamThree = (LinearLayout) findViewById(R.id.Layout_addCamThree);
		Layout_addCamFour = (LinearLayout) findViewById(R.id.Layout_addCamFour);
		Layout_addCamFive = (LinearLayout) findViewById(R.id.Layout_addCamFive);
		Layout_addCamSix = (LinearLayout) findViewById(R.id.Layout_addCamSix);
		Layout_addCamSeven = (LinearLayout) findViewById(R.id.Layout_addCamSeven);
		Layout_addCamEight = (LinearLayout) findViewById(R.id.Layout_addCamEight);

		img_addBtn1 = (ImageView) findViewById(R.id.add_btn_1);
		img_addBtn2 = (ImageView) findViewById(R.id.add_btn_2);
		img_addBtn3 = (ImageView) findViewById(R.id.add_btn_3);
		img_addBtn4 = (ImageView) findViewById(R.id.add_btn_4);
		img_addBtn5 = (ImageView) findViewById(R.id.add_btn_5);
		img_addBtn6 = (ImageView) findViewById(R.id.add_btn_6);
		img_addBtn7 = (ImageView) findViewById(R.id.add_btn_7);
		img_addBtn8 = (ImageView) findViewById(R.id.add_btn_8);

		tx_uid1 = (TextView) findViewById(R.id.uid_1);
		tx_uid2 = (TextView) findViewById(R.id.uid_2);
		tx_uid3 = (TextView) findViewById(R.id.uid_3);
		tx_uid4 = (TextView) findViewById(R.id.uid_4);
		tx_uid5 = (TextView) findViewById(R.id.uid_5);
		tx_uid6 = (TextView) findViewById(R.id.uid_6);
		tx_uid7 = (TextView) findViewById(R.id.uid_7);
		tx_uid8 = (TextView) findViewById(R.id.uid_8);

		tx_state1 = (TextView) findViewById(R.id.cam_status_1);
		tx_state2 = (TextView) findViewById(R.id.cam_status_2);
		tx_state3 = (TextView) findViewById(R.id.cam_status_3);
		tx_state4 = (TextView) findViewById(R.id.cam_status_4);
		tx_state5 = (TextView) findViewById(R.id.cam_status_5);
		tx_state6 = (TextView) findViewById(R.id.cam_status_6);
		tx_state7 = (TextView) findViewById(R.id.cam_status_7);
		tx_state8 = (TextView) findViewById(R.id.cam_status_8);

		// ------------------------------------- Long Press
		// -------------------------------------//
		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				// Each cell's tag must be its position as an integer string from 0 to 7. A
				// non-numeric tag throws here.
				String tagStr = v.getTag().toString();

				Log.d("mark0411", "onLongClickListener " + tagStr);
				int selectedIndex = Integer.valueOf(tagStr);
				// Empty cells, whose index is at or past the list size, return false so the long
				// press is not consumed. For example, with 2 cameras a long press on cell 5 does
				// nothing here.
				if (selectedIndex < app.cameraList.size()) {
					// select target camera
					app.selectedCamera = app.cameraList.get(selectedIndex);
					showDelPrompt();
					return true;
				}
				return false;

			}

		};

		// ------------------------------- On Long press
		// Listener--------------------------------//
		Layout_addCamOne.setOnLongClickListener(longClickListener);
		Layout_addCamTwo.setOnLongClickListener(longClickListener);
		Layout_addCamThree.setOnLongClickListener(longClickListener);
		Layout_addCamFour.setOnLongClickListener(longClickListener);
		Layout_addCamFive.setOnLongClickListener(longClickListener);
		Layout_addCamSix.setOnLongClickListener(longClickListener);
		Layout_addCamSeven.setOnLongClickListener(longClickListener);
		Layout_addCamEight.setOnLongClickListener(longClickListener);

	}// end initView()

	/**
	 * Asks for confirmation before deleteCamera. The camera deleted is whatever app.selectedCamera
	 * holds when Yes is pressed, so callers set it first; No only closes the dialog.
	 */
	private void showDelPrompt() {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

		builder1.setMessage(getResources().getString(R.string.tips_remove_camera_confirm));

		
		builder1.setPositiveButton(
				getResources().getString(R.string.btn_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
								deleteCamera();
						}
				});

		
		builder1.setNegativeButton(
				getResources().getString(R.string.btn_no),
				null);

		builder1.show();
	}

	/**
	 * Applies the same bound check and selection as the long-press listener. It is reached from a
	 * cell's delete button, which loadDataToCell shows only in edit mode and only on filled cells.
	 */
	public void onDelClicked(final View view) {
		String tagStr = view.getTag().toString();
		Log.d("mark0411", "del btn in cell, on clicked " + tagStr);
		int selectedIndex = Integer.valueOf(tagStr);
		if (selectedIndex < app.cameraList.size()) {
			// select target camera
			app.selectedCamera = app.cameraList.get(selectedIndex);
			showDelPrompt();
		}// end if
	}// end onDelClicked()

	/**
	 * Has no bound check. It relies on the set button being visible only on cells that hold a
	 * camera, so the index is inside the list. selectedCamera is set before the settings screen
	 * starts, and no extras are passed.
	 */
	public void onSetClicked(final View view) {
		Log.d("mark0411", "set btn in cell, on clicked "
				+ view.getTag().toString());
		int selectedIndex = Integer.valueOf(view.getTag().toString());
		Intent intent = new Intent(this, CameraSetting.class);
		app.selectedCamera = app.cameraList.get(selectedIndex);
		startActivity(intent);
	}// end onSetClieck()

	/**
	 * Redraws all eight cells from app.cameraList. Because it touches views, the callbacks and the
	 * receiver post it through runOnUiThread.
	 */
	private void loadDataToCell() {

		Log.d("mark0411", "loadDataToCell");

		int numberOfCamera = app.cameraList.size();

		LinearLayout[] cellLayList = { Layout_addCamOne, Layout_addCamTwo,
				Layout_addCamThree, Layout_addCamFour, Layout_addCamFive,
				Layout_addCamSix, Layout_addCamSeven, Layout_addCamEight };

		ImageView[] iconList = { img_Icon1, img_Icon2, img_Icon3, img_Icon4,
				img_Icon5, img_Icon6, img_Icon7, img_Icon8 };

		ImageView[] addbtnList = { img_addBtn1, img_addBtn2, img_addBtn3,
				img_addBtn4, img_addBtn5, img_addBtn6, img_addBtn7, img_addBtn8 };

		TextView[] uidList = { tx_uid1, tx_uid2, tx_uid3, tx_uid4, tx_uid5,
				tx_uid6, tx_uid7, tx_uid8 };
		TextView[] stateList = { tx_state1, tx_state2, tx_state3, tx_state4,
				tx_state5, tx_state6, tx_state7, tx_state8 };

		TextView[] statusDotList = { st1, st2, st3, st4, st5, st6, st7, st8 };

		Button[] setButtonList = { set_1, set_2, set_3, set_4, set_5, set_6,
				set_7, set_8 };

		Button[] delButtonList = { del_1, del_2, del_3, del_4, del_5, del_6,
				del_7, del_8 };

		// Cameras past the eighth stay in the list but get no cell.
		if (numberOfCamera > 8) {
			numberOfCamera = 8;
		}

		// For filled cells, the add icon and button are hidden. In edit mode the text and buttons
		// show on a blank background. Otherwise the snapshot becomes the background and the text
		// is hidden, or, when there is no snapshot, the text shows instead.
		for (int i = 0; i < numberOfCamera; i++) {

			iconList[i].setVisibility(View.GONE);
			addbtnList[i].setVisibility(View.GONE);
			if (isEditMode) {
				// update view item background
				cellLayList[i].setBackground(null);
				// show uid, status, set and del buttons
				uidList[i].setVisibility(View.VISIBLE);
				stateList[i].setVisibility(View.VISIBLE);
				setButtonList[i].setVisibility(View.VISIBLE);
				delButtonList[i].setVisibility(View.VISIBLE);

			} else {
				setButtonList[i].setVisibility(View.GONE);
				delButtonList[i].setVisibility(View.GONE);
				Bitmap snap = app.cameraList.get(i).snapshot;
				if (snap != null) {
					cellLayList[i].setBackground(new BitmapDrawable(null,
							snap));
					
					uidList[i].setVisibility(View.GONE);
					stateList[i].setVisibility(View.GONE);
				} else {
					cellLayList[i].setBackground(null);
					uidList[i].setVisibility(View.VISIBLE);
					stateList[i].setVisibility(View.VISIBLE);
				}// end if
			}

			MyCamera camera = app.cameraList.get(i);
			uidList[i].setText(camera.getName());
			stateList[i].setText(camera.mDevUID);

			// Maps the status string to the dot colour. An exact "online" gives green, an exact
			// "password wrong" gives yellow, anything starting with "offline" gives red, and other
			// text gives black. exportStatus must not return null, or equals throws.
			String statusStr = camera.exportStatus();
			if (statusStr.equals("online")) {
				statusDotList[i].setTextColor(Color.GREEN);
			} else if (statusStr.equals("password wrong")) {
				statusDotList[i].setTextColor(Color.YELLOW);
			} else if (statusStr.startsWith("offline")) {
				statusDotList[i].setTextColor(Color.RED);
			} else {
				statusDotList[i].setTextColor(Color.BLACK);
			}// end if

		}// end for

		// remaining cells show the add button
		for (int i = 7; i > (numberOfCamera - 1); i--) {
			iconList[i].setVisibility(View.VISIBLE);
			addbtnList[i].setVisibility(View.VISIBLE);
			
			cellLayList[i].setBackground(null);
			// hide uid and state
			uidList[i].setVisibility(View.GONE);
			stateList[i].setVisibility(View.GONE);
			setButtonList[i].setVisibility(View.GONE);
			delButtonList[i].setVisibility(View.GONE);
			statusDotList[i].setTextColor(Color.BLACK);
		}// end for

	}

	/**
	 * Starts WayOfAddCamActivity, the same screen the right title button opens.
	 */
	private void addCameraData(int selectedIndex) {
		Intent intent = new Intent(this, WayOfAddCamActivity.class);
		startActivity(intent);
	}

	/**
	 * Relies on loadDataToCell having set the add-button visibility. A visible add button marks an
	 * empty cell, so the add screen opens. Otherwise the index is inside the list, and live view
	 * opens for that camera.
	 */
	public void onCellClicked(final View view) {
		LinearLayout cellLay = (LinearLayout) view;
		String tagStr = cellLay.getTag().toString();
		int selectedIndex = Integer.valueOf(tagStr);
		Log.d("mark0411", "onCellClicked " + String.valueOf(selectedIndex));

		ImageView[] addbtnList = { img_addBtn1, img_addBtn2, img_addBtn3,
				img_addBtn4, img_addBtn5, img_addBtn6, img_addBtn7,
				img_addBtn8, };

		// check this cell which is Add camera
		if (addbtnList[selectedIndex].getVisibility() == View.VISIBLE) {
			addCameraData(selectedIndex);
			return;
		}
		app.selectedCamera = app.cameraList.get(selectedIndex);
		Intent intent = new Intent(this, LiveViewActivity.class);
		startActivity(intent);

	}// end onCellClicked()

	/**
	 * Removes the camera in app.selectedCamera from the device connection, the disk, the database
	 * and the list, then redraws. A null selection returns at once.
	 */
	private void deleteCamera() {
		if (app.selectedCamera == null) {
			return;
		}

		String uid = app.selectedCamera.mDevUID;

		(app.selectedCamera).unregisterIOTCListener(this);
		app.selectedCamera.disconnect();

		DatabaseManager dbManager = new DatabaseManager(this);
		SQLiteDatabase db = dbManager.getReadableDatabase();

		// Snapshot file paths are read before the rows are removed, since those rows are the only
		// record of which files belong to this UID. Column 2 of the projection is file_path.
		String[] projection = { "_id", "dev_uid", "file_path", "time" };
		String selection = "dev_uid = ?";
		Cursor cursor = db.query("snapshot", projection, selection, new String[] { uid }, null,
				null, null);

		while (cursor.moveToNext()) {
			String path = cursor.getString(2);
			File snapshotFile = new File(path);
			if (snapshotFile.exists()) {
				snapshotFile.delete();
			}
		}

		// The cursor and this database handle are closed before the DatabaseManager removal calls
		// run.
		cursor.close();
		db.close();
		dbManager.removeSnapshotByUID(uid);
		dbManager.removeDeviceByUID(uid);

		// remove(Object) drops the matching entry, so later cameras move up one cell on the
		// redraw. For example, deleting index 1 of 3 moves the old index 2 into cell 1.
		app.cameraList.remove(app.selectedCamera);

		runOnUiThread(new Runnable() {
			public void run() {
				loadDataToCell();
			}
		});

	}// end deleteCamera()

	// shifts the stored cell positions from selectedIndex onward down by one
	private void updateViewItemValue(int selectedIndex) {
		getLayoutItemValue();
		for (int i = selectedIndex; i < 8; i++) {
			for (int j = 0; j < 8; j++) {

				if (layoutVelues[j] == i + 1) {
					layoutVelues[j]--;
					setLayoutItemValue(j + 1);
				}

			}
		}

	}

	// ******************************************************************************
	// Life Cycle of Camera Activity
	// ******************************************************************************
	protected void onStart() {
		// Attaches this activity to every camera each time the screen starts; onDestroy detaches
		// them.
		super.onStart();

		Log.d("mark0614", "CamListActivity->onStart()");

		for (MyCamera camera : app.cameraList) {
			camera.registerIOTCListener(this);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("mark0614", "CamListActivity->onResume()");
		// Redraws on every return, so name, snapshot and status changes made on other screens show
		// here.
		loadDataToCell();
	}

	@Override
	public void onClick(View v) {
		// left_bt toggles edit mode and right_bt opens the add-camera screen; other ids do
		// nothing.
		Intent intent = new Intent();

		switch (v.getId()) {

		case R.id.left_bt:
			editDevice();
			break;

		case R.id.right_bt:

			intent.setClass(CamListActivity.this, WayOfAddCamActivity.class);
			startActivity(intent);

			break;
		}
	}

	/**
	 * Flips isEditMode, relabels editTV rather than the left button that was pressed, and redraws
	 * so the cells switch between the snapshot and edit layouts.
	 */
	private void editDevice() {

		isEditMode = !isEditMode;
		if (isEditMode) {
			editTV.setText("Done");
		} else {
			editTV.setText("Edit Cams");
		}
		loadDataToCell();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("mark0614", "CamListActivity->onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("mark0614", "CamListActivity->onDestroy()");

		// addDeviceReceiver stays registered until here, so it is unregistered directly.
		// homekeyReceiver may already be gone, and unregistering an absent receiver throws
		// IllegalArgumentException, hence the catch.
		unregisterReceiver(addDeviceReceiver);
		try {
			unregisterReceiver(homekeyReceiver);
		} catch (IllegalArgumentException e) {
			// the Home key already unregistered it
		}
		// Detaches from the cameras still in the list; deleted ones were already detached in
		// deleteCamera.
		for (MyCamera camera : app.cameraList) {
			camera.unregisterIOTCListener(this);
		}

	}

	// ****************************************************************************
	// Broadcast receiver for Home key
	// ****************************************************************************

	private BroadcastReceiver homekeyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters itself on the first ACTION_CLOSE_SYSTEM_DIALOGS broadcast, so it handles
			// at most one such broadcast.
			Log.d("mark0410", "HomeKeyReceiver onReceive");
			context.unregisterReceiver(this);
		}// end onReceive()

	};// end homeKeyReceiver

	// ****************************************************************************
	// Receiver for post new device
	// ****************************************************************************
	private BroadcastReceiver addDeviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("mark0410", "addDeviceReceiver onReceive " + action);

			// The extras must carry dev_nickname, dev_uid, view_acc and view_pwd. Any key that is
			// absent yields null, which is passed straight to MyCamera.
			if (action.equals("add_device_broadcast")) {
				Bundle data = intent.getExtras();
				String nickName = data.getString("dev_nickname");
				String uid = data.getString("dev_uid");
				String viewAcc = data.getString("view_acc");
				String viewPwd = data.getString("view_pwd");

				MyCamera myCamera = new MyCamera(nickName, uid, viewAcc,
						viewPwd, getApplicationContext());
				// The camera is appended before the listener is registered and the connection
				// starts, so any redraw triggered by its callbacks already finds it in the list.
				app.cameraList.add(myCamera);
				myCamera.registerIOTCListener(CamListActivity.this);
				// Connects by UID, starts channel 0 with the viewer account and password, then
				// sends two IO control requests on channel 0 built with the AVIOCTRLDEFs helpers.
				myCamera.connect(uid);
				myCamera.start(0, viewAcc, viewPwd);
				myCamera.sendIOCtrl(0,
						816,
						AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
				myCamera.sendIOCtrl(
						0,
						61621,
						AVIOCTRLDEFs.SMsgAVIoctrSendPushServerAddressReq
								.parseContent("push.camera-service.example/uk"
										.getBytes()));

				myCamera.LastAudioMode = 0;

				// A receiver registered without a handler runs on the main thread, so this post
				// only defers the redraw.
				CamListActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						loadDataToCell();
					}
				});
			} else if (action.equals("action.delet_camera")) {
				// Deletes whatever app.selectedCamera currently holds; the broadcast carries no
				// camera of its own.
				deleteCamera();
			} else {
				Log.d("mark0411", "unchecked action type");
			}
		}

	};

	// *********************************************************************************
	// implement IRegisterIOTCListener method
	// ****************************************************************************
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		// Ignores its arguments and redraws every cell. The redraw is posted through runOnUiThread
		// because view changes must happen on the UI thread, whichever thread delivers the
		// callback.
		Log.d("mark0412", "CamListActivity need update status, channel status change");
		this.runOnUiThread(new Runnable() {
			public void run() {
				loadDataToCell();
			}
		});

	}

	/**
	 * The frame, frame-info and IO-control callbacks are required by the interface and are left
	 * empty on this list screen.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int FrameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
								  byte[] data) {
	}
	
	/*
	 * @see com.tutk.IOTC.IRegisterIOTCListener#receiveSessionInfo(com.tutk.IOTC.Camera, int)
	 * callback when MyCamera alter its sessison info.
	 */
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// resultCode is not checked; every session change leads to a full redraw on the UI thread.
		Log.d("mark0412", "CamListActivity need update status, session status change");
		this.runOnUiThread(new Runnable() {
			public void run() {
				loadDataToCell();
			}
		});
		
	}

	// ----------------Load view address values from prefrences--------
	private void getLayoutItemValue() {
		// Each key defaults to -1 when it has never been written.
		oneViewItem = spf.getInt("oneViewItem", -1);
		twoViewItem = spf.getInt("twoViewItem", -1);
		threeViewItem = spf.getInt("threeViewItem", -1);
		fourViewItem = spf.getInt("fourViewItem", -1);
		fiveViewItem = spf.getInt("fiveViewItem", -1);
		sixViewItem = spf.getInt("sixViewItem", -1);
		sevenViewItem = spf.getInt("sevenViewItem", -1);
		eightViewItem = spf.getInt("eightViewItem", -1);

		layoutVelues[0] = oneViewItem;
		layoutVelues[1] = twoViewItem;
		layoutVelues[2] = threeViewItem;
		layoutVelues[3] = fourViewItem;
		layoutVelues[4] = fiveViewItem;
		layoutVelues[5] = sixViewItem;
		layoutVelues[6] = sevenViewItem;
		layoutVelues[7] = eightViewItem;

	}

	// ----------------Save view address value to prefrences--------
	private void setLayoutItemValue(int index) {
		// index is 1-based: case n writes layoutVelues[n - 1] under the nth key. An index outside
		// 1 to 8 writes nothing but still commits.
		switch (index) {
		case 1:
			editor.putInt("oneViewItem", layoutVelues[0]);
			break;

		case 2:
			editor.putInt("twoViewItem", layoutVelues[1]);
			break;

		case 3:
			editor.putInt("threeViewItem", layoutVelues[2]);
			break;

		case 4:
			editor.putInt("fourViewItem", layoutVelues[3]);
			break;

		case 5:
			editor.putInt("fiveViewItem", layoutVelues[4]);
			break;

		case 6:
			editor.putInt("sixViewItem", layoutVelues[5]);
			break;

		case 7:
			editor.putInt("sevenViewItem", layoutVelues[6]);
			break;

		case 8:
			editor.putInt("eightViewItem", layoutVelues[7]);
			break;

		}
		// commit writes to storage synchronously before returning.
		editor.commit();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed here and turned into an exit prompt, so the default back handling does
		// not run for this key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ExitDialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * One listener serves both buttons. Only BUTTON_POSITIVE acts, so No just closes the dialog.
	 */
	private void ExitDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				if (which == AlertDialog.BUTTON_POSITIVE) {
					// user click exit button, we need to stop the notificaion,
					// even though we quit the application.
					stopOnGoingNotification();

					// killProcess ends the whole process at once, so lifecycle calls that finish()
					// would lead to, such as onDestroy, need not run. The camera sessions end with
					// the process.
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());

				}
			}
		};
		new AlertDialog.Builder(CamListActivity.this)
		.setMessage(getResources().getString(R.string.yes_noExit)).setPositiveButton(getResources().getString(R.string.btn_yes), listener)
				.setNegativeButton(getResources().getString(R.string.btn_no), listener).show();

	}

	private void stopOnGoingNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Cancels any notification this app shows with id 0 or 1 and no tag, before the process is
		// killed.
		nm.cancel(0);
		nm.cancel(1);
	}

}// end class CamListActivity
