/*
 * Lists recordings for the camera in app.selectedCamera by sending one IO-control request and
 * parsing the binary reply into EventInfo rows. onCreate reads the device extras, registers as the
 * camera's listener, and searches at once only if channel 0 is connected. Camera callbacks arrive
 * through the IRegisterIOTCListener methods. Those methods forward each one to handler as a
 * Message, so all changes to the list and its footers happen in handleMessage. Only one footer,
 * loading, offline or no-result, is meant to show at a time. The mIsSearchingEvent flag, set by
 * searchEventList and cleared by a reply, a disconnect or a 5-second timeout, decides which footer
 * appears.
 */
package com.belnevel.camera.sd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvomex.camera.CamApplication;
import com.norvomex.camera.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class EventListDetailActivity extends Activity implements IRegisterIOTCListener {
	private final static int REQUEST_CODE_EVENT_DETAIL = 0;
	private String mDevUUID;
	private String mDevUID;
	private String mDevNickName;
	private int              mCameraChannel;
	private String mViewAcc;
	private String     mViewPwd;
	private int progress=0;
	float temp = 0;
	private ImageButton left_Bt;
	private int times=0;
	private int total=0;
	/**
	 * Shared by reference with the adapter. Rows are appended by handleMessage and cleared by
	 * searchEventList and by the disconnect branch.
	 */
	private List<EventInfo> list = Collections.synchronizedList(new ArrayList<EventInfo>());
	private EventListDetailAdapter adapter = null;
	private ListView eventListView = null;
	private View loadingView = null;
	private View offlineView = null;
	private View noResultView = null;
	private CamApplication app = null;
	private TextView title;
	private String currentUrl;
	private ProgressDialog progressDialog;
	private ProgressDialog progressDialogcancelload;
	private static final int EVENT_TIME_HOUR = 1;
	private static final int EVENT_TIME_HALF_DAY = 12;
	private static final int EVENT_TIME_DAY = 24;
	private static final int EVENT_TIME_WEEK = 7*24;
	private static final int EVENT_TIME_MONTH = 30*24;
	private static final int EVENT_TIME_YEAR = 12*30*24;
	/**
	 * True only between sending a request and its reply, disconnect or timeout. The 793 branch
	 * ignores replies while it is false.
	 */
	private Boolean mIsSearchingEvent = false;
	/**
	 * One row of the list. The 793 branch uses the STimeDay constructor, and the 61727 branch uses
	 * the byte-array one. Each constructor assigns a fresh random UUID, so two rows with equal
	 * data still have different getUUID values.
	 */
	public class EventInfo {
		public byte[] fileName;
		public int fileSize;
		public byte[] time;
		public static final int EVENT_UNREADED = 0;
		public static final int EVENT_READED = 1;
		public static final int EVENT_NORECORD = 2;
		private UUID   uuid = null;
		public int     EventType;
		public long    Time;
		public int     EventStatus;
		public AVIOCTRLDEFs.STimeDay     EventTime;
		
		public EventInfo(int type, long time, int status) {
			uuid = UUID.randomUUID();
			
			EventType = type;
			Time = time;
			EventStatus = status;
		}
		public EventInfo(int type, AVIOCTRLDEFs.STimeDay time, int status) {
			uuid = UUID.randomUUID();
			
			EventType = type;
			EventTime = time;
			EventStatus = status;
		}
		public EventInfo(byte[]fileName,int fileSize,byte[]time)
		{
			uuid = UUID.randomUUID();
			this.fileName=fileName;
			this.fileSize=fileSize;
			this.time=time;
		}
		public String getUUID() {
			return uuid.toString();
		}
	}
	
	/**
	 * Created on the thread that builds the activity, so the camera callbacks queued here run on
	 * that thread instead of the SDK's.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			byte[] data = b.getByteArray("data");
			int sessionChannel = b.getInt("sessionChannel");
			switch(msg.what) {
			// connected
			case Camera.CONNECTION_STATE_CONNECTED:
				// Session results carry no sessionChannel, and getInt then returns 0. So a session
				// result of CONNECTED also takes this branch.
				if(sessionChannel == 0)
				{
					eventListView.removeFooterView(offlineView);
					adapter.notifyDataSetChanged();
				}
				break;
			// connection lost or refused
			case Camera.CONNECTION_STATE_DISCONNECTED:
			case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
			case Camera.CONNECTION_STATE_WRONG_PASSWORD:
			case Camera.CONNECTION_STATE_TIMEOUT:
			case Camera.CONNECTION_STATE_CONNECT_FAILED:
				// A loading or no-result footer gives way to the offline one, and the search ends.
				// The footer count check keeps the offline footer from being added twice. The
				// adapter is set again after addFooterView so the list picks up the new footer.
				eventListView.removeFooterView(loadingView);
				eventListView.removeFooterView(noResultView);
				mIsSearchingEvent = false;
				if(eventListView.getFooterViewsCount() == 0)
				{
					list.clear();
					eventListView.addFooterView(offlineView);
					eventListView.setAdapter(adapter);
				}
				break;
			// event list response
			case 793:
				if(data.length >= 12 && mIsSearchingEvent) {
					byte endFlag = data[9];
					// count is a signed byte, so any value of 128 or more reads as negative and no
					// entries are parsed.
					byte count = data[10];
					
					if(count > 0) {
						int size = AVIOCTRLDEFs.SAvEvent.getTotalSize();
						for(int i = 0; i < count; i ++) {
							// Stops before any entry whose time, event and status bytes, 10 in all
							// from its start at 12 + i * size, would run past the buffer.
							if(i * size + 12 + 10 > data.length)
								break;
							byte[] time = new byte[8];
							System.arraycopy(data, i * size + 12, time, 0, 8);
							AVIOCTRLDEFs.STimeDay val = new AVIOCTRLDEFs.STimeDay(time);
							// Within each entry, bytes 0 to 7 hold the time, byte 8 the event type
							// and byte 9 the status.
							byte event = data[8 +  i * size + 12]; 
							byte status = data[8 + 1 + i * size + 12];
							list.add(new EventInfo(event, val, status));
						}
					}
					
					// A reply always ends the search, even with zero entries, so the later timeout
					// does nothing.
					adapter.notifyDataSetChanged();
					mIsSearchingEvent = false;
					eventListView.removeFooterView(loadingView);
					eventListView.removeFooterView(noResultView);
					
					if(list.size() == 0) {
						Toast.makeText(EventListDetailActivity.this, getText(R.string.txtNoResultFound), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 1000:
				Toast.makeText(EventListDetailActivity.this, "File is already exists", Toast.LENGTH_SHORT).show();
				break;
				// SD card file list response
				case 61727:
					if(data == null || data.length < 8)
						break;
					// Little-endian record count at byte 0. Records of 84 bytes follow an 8-byte
					// header.
					int addr_len = Packet.byteArrayToInt_Little(data, 0);
					if( addr_len>0){
						int count = Packet.byteArrayToInt_Little(data, 4);
						for(int i = 0;i<addr_len;i++){
							// The check needs off + 92 bytes, which is 8 header bytes plus one
							// full record. For i = 1, off is 84, the name covers bytes 96 to 119,
							// file_size is read at 172, and the buffer must hold 176 bytes.
							int off=i*84;
							if(off + 92 > data.length)
								break;
							int end_time=Packet.byteArrayToInt_Little(data, off+8);
							byte[] dir = new byte[24];
							System.arraycopy(data, off+12, dir, 0, dir.length);
							byte[] reserved = new byte[20];
							System.arraycopy(data, off+36, reserved, 0, reserved.length);
							byte[] size = new byte[32];
							System.arraycopy(data, off+56, size, 0, size.length);
							int file_size = Packet.byteArrayToInt_Little(data, off+88);
							// The 24-byte directory bytes become fileName, and the 32 bytes read
							// into size become the time field.
							list.add(new EventInfo(dir,file_size,size));
						}
							adapter.notifyDataSetChanged();
							mIsSearchingEvent = false;
							eventListView.removeFooterView(loadingView);
							eventListView.removeFooterView(noResultView);
					}else if(addr_len==-1){
						Toast.makeText(EventListDetailActivity.this, "No SDCard", Toast.LENGTH_SHORT).show();
					}else if(addr_len==0){
						Toast.makeText(EventListDetailActivity.this, "No Files", Toast.LENGTH_SHORT).show();
					}
					break;
			}
			super.handleMessage(msg);
		}
	};
	private class Sort implements Comparator<Long> {

	    @Override
	    public int compare(Long lhs, Long rhs) {
	    return sortUp(lhs, rhs);
	    }

	    private int sortUp(Long lhs, Long rhs) {
	    if (lhs.compareTo(rhs) < 0) {
	    return -1;
	    } else if (lhs.compareTo(rhs) > 0) {
	    return +1;
	    } else {
	    return 0;
	    }
	    }

	}
	/**
	 * The range in hours last picked in the dialog. It persists across dialog openings and starts
	 * at one hour.
	 */
	private int nDay = EVENT_TIME_HOUR;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_listview);
		
		// The activity must be started with extras. getExtras returns null otherwise, and the
		// first getString would throw.
		Bundle b = getIntent().getExtras();
		mDevUUID  = b.getString("dev_uuid");
		mDevUID   = b.getString("dev_uid");
		mDevNickName = b.getString("dev_nickname");
		mCameraChannel = b.getInt("camera_channel");
		mViewAcc  = b.getString("view_acc");
		mViewPwd  = b.getString("view_pwd");
		app = (CamApplication)this.getApplication();
		adapter = new EventListDetailAdapter(this, list);
		title=(TextView)findViewById(R.id.title);
		menubt = (ImageButton)findViewById(R.id.right_bt);
		
		left_Bt=(ImageButton)findViewById(R.id.left_bt);
		left_Bt.setVisibility(View.VISIBLE);
		left_Bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		eventListView = (ListView)this.findViewById(R.id.lstEventListview);
		loadingView = this.getLayoutInflater().inflate(R.layout.loading_events, null);
		offlineView	= this.getLayoutInflater().inflate(R.layout.camera_is_offline, null);
		noResultView = this.getLayoutInflater().inflate(R.layout.no_result, null);
		menubt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				setEventTimeDlg();
			}
			
		});
		if(app.selectedCamera != null) {
			app.selectedCamera.registerIOTCListener(this);
			}
		title.setText(R.string.text_cameraSD_vedio);
		
		// Only channel 0 decides whether to search now. A later CONNECTED message removes the
		// offline footer but starts no search.
		if(app.selectedCamera != null && app.selectedCamera.isChannelConnected(0)) {
			initEventList(EVENT_TIME_HOUR);
		} else {
			eventListView.addFooterView(offlineView);
			eventListView.setAdapter(adapter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters from whatever camera is selected at destroy time, which matches the one
		// registered only if the selection has not changed.
		if(app.selectedCamera != null) {
			app.selectedCamera.unregisterIOTCListener(this);
		}
	}
	
	private void  searchEvent(int nTime)
	{
		initEventList(nTime);
	}
	
	private void initEventList(int nHour)
	{
		// Start time is now minus 60 * nHour minutes. For the week option, 168 hours, that is
		// 10080 minutes back.
		Calendar c = Calendar.getInstance();
		Date d = new Date(); 
		c.setTime(d); 
		c.add(Calendar.MINUTE, -(60 * nHour)); 
		searchEventList(c.getTimeInMillis(), System.currentTimeMillis(), 0);
	}
	private static String getLocalTime(long tmpT, boolean isAddMonth)
	{
		Calendar pre = Calendar.getInstance();
		pre.setTimeInMillis(tmpT);
		
		SimpleDateFormat dFormat = new SimpleDateFormat();
		dFormat.setTimeZone(TimeZone.getDefault());
		
		if(isAddMonth)
			pre.add(Calendar.MONTH, -1);
		
		return dFormat.format(pre.getTime());
	}
	
	/**
	 * Order matters. The list is cleared, the request is sent, the loading footer is added and the
	 * flag is set. A reply clears the flag before the 5-second timeout, which turns the timeout
	 * into a no-op. A new search drops the timeout of the one before.
	 */
	private void searchEventList(long time1, long time2, int dst) {
		if(app.selectedCamera != null) {
			list.clear();
			adapter.notifyDataSetChanged();
			Calendar c=Calendar.getInstance();
			// request the SD card file list
			app.selectedCamera.sendIOCtrl(0, 61726, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
			
			// Drops any no-result or loading footer left by an earlier search before showing the
			// loading footer.
			eventListView.removeFooterView(noResultView);
			eventListView.removeFooterView(loadingView);
			eventListView.addFooterView(loadingView);
			String start = getLocalTime(time1, false);
			String end = getLocalTime(time2, false);

			eventListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			mIsSearchingEvent = true;
			
			// loadingView serves as the token, so this removes only pending timeout runnables.
			// Camera messages carry no token and stay queued.
			handler.removeCallbacksAndMessages(loadingView);
			// postAtTime uses the uptime clock, which is why the deadline is built from
			// SystemClock.uptimeMillis and not wall time.
			handler.postAtTime(new Runnable() {
				public void run() {
					if(mIsSearchingEvent) {
						mIsSearchingEvent = false;
						eventListView.removeFooterView(loadingView);
						eventListView.addFooterView(noResultView);
						adapter.notifyDataSetChanged();
					}
				}
				
			},loadingView,SystemClock.uptimeMillis() + 5 * 1000);
		}
	}
	@Override
	public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// Callbacks for any camera other than the currently selected one are dropped. Session
		// messages carry an empty Bundle, so data is null in handleMessage.
		if(app.selectedCamera == camera) {
			Bundle b = new Bundle();
			Message msg = handler.obtainMessage();
			msg.what = resultCode;
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel,
			int resultCode) {
		if(app.selectedCamera == camera) {
			Bundle b = new Bundle();
			b.putInt("sessionChannel", sessionChannel);
			
			Message msg = handler.obtainMessage();
			msg.what = resultCode;
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
		if(app.selectedCamera == camera) {
			Bundle b = new Bundle();
			b.putInt("sessionChannel", sessionChannel);
			b.putByteArray("data", data);
			
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(b);
			
			handler.sendMessage(msg);
		}
		
	}
	private ImageButton menubt;
	private void setEventTimeDlg()
	{
		// Picking a radio button only sets nDay. The search runs only when OK is pressed, but a
		// choice made before the dialog is closed another way stays in nDay.
		AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog)).create();
		dlg.setTitle(getText(R.string.dialog_EventSearch));
		dlg.setIcon(android.R.drawable.ic_menu_more);
		
		View view = dlg.getLayoutInflater().inflate(R.layout.select_event_time, null, false);
		
		dlg.setView(view);
		Button btnOk = (Button)view.findViewById(R.id.btnOk);
		RadioButton radioHour = (RadioButton)view.findViewById(R.id.radioHour);
		RadioButton radioHalfDay = (RadioButton)view.findViewById(R.id.radioHalfDay);
		RadioButton radioday = (RadioButton)view.findViewById(R.id.radioday);
		RadioButton radioweek = (RadioButton)view.findViewById(R.id.radioweek);
		RadioButton radiomonth = (RadioButton)view.findViewById(R.id.radiomonth);
		RadioButton radioyear = (RadioButton)view.findViewById(R.id.radioyear);
		
		
		// Each button is checked from nDay, so reopening shows the last choice. Year equals 12 *
		// 30 * 24 = 8640 hours.
		radioHour.setChecked(nDay == EVENT_TIME_HOUR);
		radioHalfDay.setChecked(nDay == EVENT_TIME_HALF_DAY);
		radioday.setChecked(nDay == EVENT_TIME_DAY);
		radioweek.setChecked(nDay == EVENT_TIME_WEEK);
		radiomonth.setChecked(nDay == EVENT_TIME_MONTH);
		radioyear.setChecked(nDay == EVENT_TIME_YEAR);
		radioHour.setOnClickListener(new View.OnClickListener(){
	
			@Override
			public void onClick(View arg0) {
				nDay = EVENT_TIME_HOUR;
			}
			
		});
		radioHalfDay.setOnClickListener(new View.OnClickListener(){
			
		@Override
		public void onClick(View arg0) {
			nDay = EVENT_TIME_HALF_DAY;
		}
			
		});
		radioday.setOnClickListener(new View.OnClickListener(){
			
		@Override
			public void onClick(View arg0) {
				nDay = EVENT_TIME_DAY;
			}
				
		});
		radioweek.setOnClickListener(new View.OnClickListener(){
			
		@Override
			public void onClick(View arg0) {
				nDay = EVENT_TIME_WEEK;
			}
				
		});
		radiomonth.setOnClickListener(new View.OnClickListener(){
			
		@Override
			public void onClick(View arg0) {
				nDay = EVENT_TIME_MONTH;
			}
				
		});
		radioyear.setOnClickListener(new View.OnClickListener(){
			
		@Override
			public void onClick(View arg0) {
				nDay = EVENT_TIME_YEAR;
			}
				
		});
		
		btnOk.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				dlg.dismiss();
				// Dismissing first, then searching, restarts the list and timeout with the chosen
				// hour range.
				searchEvent(nDay);
			}
		});
		
		dlg.show();
	}
	public void startProgressDialog() {
		// Shows a horizontal bar scaled 0 to 100 that a touch outside cannot dismiss. It then
		// locks the screen to sensor portrait.
		progressDialog = new ProgressDialog(EventListDetailActivity.this);
		progressDialog.setTitle("Downloading...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.show();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

}
