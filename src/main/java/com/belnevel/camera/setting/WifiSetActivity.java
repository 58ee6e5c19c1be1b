/*
 * Lists the Wi-Fi networks that the selected camera reports and lets the user send it one
 * network's password. A list request (832) goes out on create and on each refresh tap, and a 10 s
 * timeout message is queued with it. receiveIOCtrlData parses reply 833 into SWifiAp entries and
 * posts them to the handler, which appends them to wifilist and refreshes WifiAdapter. Tapping a
 * row opens a popup that shows that network and sends a set request (834) with the typed password.
 * After reply 835, the list is cleared and requested again on the handler's thread.
 */
package com.belnevel.camera.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvomex.camera.CamApplication;
import com.norvomex.camera.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * wifi配置界面
 *
 */
public class WifiSetActivity extends Activity implements IRegisterIOTCListener {
	private ImageButton left_Bt,right_bt;
	private CamApplication app;
	private TextView title_text,searching_wifi;
	private LayoutInflater layoutInflater;
	private WifiAdapter wifiAdapter;
	private ListView wifi_List;
    private PopupWindow pop;
	private TextView wifiSSID,xinghao,anquan;
	private EditText wifiPwd;
	private CheckBox showPwd;
	private Button btn_ok,btn_no;
	/**
	 * Backs WifiAdapter. Replies are appended to it, so each new request first clears it to avoid
	 * duplicate rows.
	 */
	private List<AVIOCTRLDEFs.SWifiAp> wifilist = new ArrayList<AVIOCTRLDEFs.SWifiAp>();
	/**
	 * Set to false while a refresh is in progress, so repeated taps send no extra requests. Message
	 * 1 (list received) and message 2 (timeout) set it back to true.
	 */
	boolean isflush = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_set_layout);
		searching_wifi =(TextView)findViewById(R.id.searching_wifi);
		app = (CamApplication)getApplication();
		layoutInflater = LayoutInflater.from(this);
		wifiAdapter=new WifiAdapter();
		init();
		if (app.selectedCamera != null){
			// Registration and the first request happen only when a camera is selected. Otherwise
			// the list stays empty and no timeout is queued.
			app.selectedCamera.registerIOTCListener(this);
			app.selectedCamera.sendIOCtrl(0, 832, AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
			setTimeOver();
		}
	}

	
	/**
	 * 超时10秒处理事件
	 */
	private void setTimeOver() {
		// Message 2 is queued even if a reply arrives first, so it still runs about 10 s later and
		// re-enables refresh. The timeout text appears only if the list is still empty at that
		// moment.
		handler.sendEmptyMessageDelayed(2, 10000);
	}

	private void init() {
		title_text=(TextView)findViewById(R.id.title);
		title_text.setVisibility(View.VISIBLE);
		title_text.setText("WiFi");
		right_bt =(ImageButton)findViewById(R.id.right_bt);
		right_bt.setBackgroundResource(R.drawable.flush);
		right_bt.setVisibility(View.VISIBLE);
		right_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A refresh clears the list first, because the next reply is appended rather than
				// merged.
				if(isflush && app.selectedCamera != null){
					isflush=false;
					wifilist.clear();
					wifiAdapter.notifyDataSetChanged();
					app.selectedCamera.sendIOCtrl(0, 832, AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
					setTimeOver();
					searching_wifi.setText(getResources().getString(R.string.searching_wifi));
					searching_wifi.setVisibility(View.VISIBLE);
				}
			}
		});
		left_Bt = (ImageButton)findViewById(R.id.left_bt);
		left_Bt.setVisibility(View.VISIBLE);
		left_Bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		wifi_List =(ListView)findViewById(R.id.wifi_list);
		wifi_List.setAdapter(wifiAdapter);
		wifi_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showConnDialog(position);
			}
		});
	}

	public void popDismiss(View view) {
		// pop is created in showConnDialog, so this must not run before a row has been tapped.
		pop.dismiss();
	}
	
	/**
	 * 连接wifi弹出框
	 */
	private void showConnDialog(final int position) {
		// The popup content is inflated without a parent, and its views are looked up on this
		// view, not on the activity.
		View view = layoutInflater.inflate(R.layout.conn_wifi_layout, null);
        //新建弹出框 1、2参数：设置弹出框的宽高（像素px） 3参数：能否获取焦点
        pop = new PopupWindow( view, 900, 900, false);
      //设置弹出框外不可点击
        pop.setOutsideTouchable(false);
        //用于获取弹出框的焦点
        pop.setFocusable(true);
		//显示弹出框
        if(pop.isShowing()){
        	pop.dismiss();
        }else{
        	 pop.showAtLocation(view, Gravity.CENTER, 0, 0);
        }
       
        // Each call replaces these field references with views from the new popup, so the
        // listeners below read the current popup's password box.
        wifiPwd = (EditText)view.findViewById(R.id.wifi_pwd);
        xinghao = (TextView)view.findViewById(R.id.wifi_xinhao);
        anquan =(TextView)view.findViewById(R.id.wifi_anquan);
        wifiSSID =(TextView)view.findViewById(R.id.wifi_ssid);
        wifiSSID.setText(getString(wifilist.get(position).ssid));
        // signal is shown as a percentage; for example, 72 shows as "72%".
        xinghao.setText(wifilist.get(position).signal+"%");
        
        // 加密方式
        switch(wifilist.get(position).enctype)
        {
            // Values outside 0 to 6 leave the label as the layout set it.
            case 0:
                anquan.setText(" INVALID");
                break;
            case 1:
            	anquan.setText(" NONE");
                break;
            case 2:
            	anquan.setText(" WEP");
                break;
            case 3:
            	anquan.setText(" WPA_TKIP");
                break;
            case 4:
            	anquan.setText(" WPA_AES");
                break;
            case 5:
            	anquan.setText(" WPA2_TKIP");
                break;
            case 6:
            	anquan.setText(" WPA2_AES");
                break;
        }
        
        btn_ok = (Button)view.findViewById(R.id.btnOK);
        btn_no =(Button)view.findViewById(R.id.btnCancel);
        showPwd =(CheckBox)view.findViewById(R.id.wifi_isShowPwd);
        
        showPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Changing the input type shows or hides the password text without clearing
					// it.
					wifiPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}else {
					wifiPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				
			}
		});
        btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup closes before sending. The password is trimmed and encoded as UTF-8,
				// and the ssid, mode and enctype come from the tapped entry.
				pop.dismiss();
				try {
					if (app.selectedCamera != null) {
						app.selectedCamera.sendIOCtrl(0, 834, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(
											wifilist.get(position).ssid, 
											wifiPwd.getText().toString().trim().getBytes("UTF-8"), 
											wifilist.get(position).mode, 
											wifilist.get(position).enctype));
					}
				// A countdown dialog opens after the request. It is shown even when no camera is
				// selected.
				View view = View.inflate(WifiSetActivity.this, R.layout.setting_wifi_toast, null);
				final TextView tv_dialog = (TextView) view.findViewById(R.id.setting_wifi_toast);
				final Dialog dialog = new AlertDialog.Builder(WifiSetActivity.this).setView(view).show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The thread sleeps 1 s per step and posts each value to the view's
						// thread. The first update, about 1 s in, shows 60; the sixtieth, about 60
						// s in, shows 1 and dismisses the dialog.
						for (int i = 60; i > 0; i--) {
							try {
								Thread.sleep(1000);
								final int second = i;
								tv_dialog.post(new Runnable() {
									@Override
									public void run() {
										tv_dialog.setText(""+second);
										if(second == 1){
											dialog.dismiss();
										}
									}
								});
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
				} catch (UnsupportedEncodingException e) {
					// Reached only if UTF-8 encoding is unsupported. In that case nothing is sent
					// and no countdown is shown.
					e.printStackTrace();
				}
			}
		});
        btn_no.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
    }
	
	/**
	 * Message 1 means a list was received: it adds the networks in msg.obj, hides the searching
	 * text and allows refresh again. Message 2 means the 10 s timeout has passed; it allows refresh
	 * again too.
	 */
	Handler handler=new Handler(){
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case 1:
        		if (searching_wifi!=null) {
        			searching_wifi.setVisibility(View.GONE);
				}
        		// msg.obj is the list built from reply 833 in receiveIOCtrlData.
        		wifilist.addAll((List<AVIOCTRLDEFs.SWifiAp>) msg.obj);
        		wifiAdapter.notifyDataSetChanged();
        		if (!isflush) {
    				isflush=true;
				}
				break;
			case 2:
				// If networks are already listed, the timeout only refreshes the adapter. The
				// searching text stays hidden, as message 1 left it.
				if (searching_wifi!=null && wifilist.size()==0) {
					searching_wifi.setText(getResources().getString(R.string.search_timeout));
				}
				wifiAdapter.notifyDataSetChanged();
				isflush=true;
				break;
			}
        };
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app.selectedCamera != null){
			app.selectedCamera.unregisterIOTCListener(this);
		}
	}

	//=========================IOTCCallBack
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel,  int avIOCtrlMsgType,
			byte[] data) {
		if (app.selectedCamera == camera) {
			switch (avIOCtrlMsgType) {
			case 833:
				// count is the 4-byte little-endian number at offset 0. Entries start at offset 4,
				// and each is tot_size bytes long.
				int count = Packet.byteArrayToInt_Little(data, 0);	
				int tot_size = AVIOCTRLDEFs.SWifiAp.getTotalSize();

				// 40 bytes covers the 4-byte count plus the first entry's 32-byte ssid and four
				// single bytes. A smaller reply or a zero count posts nothing, so only the timeout
				// re-enables refresh.
				if( count > 0 && data.length >= 40 ) {
					List<AVIOCTRLDEFs.SWifiAp> found = new ArrayList<AVIOCTRLDEFs.SWifiAp>();
					for( int i = 0; i < count; i++ ) {
						// Stops when entry i's last byte, at i*tot_size+39, would fall outside
						// data. A short reply therefore keeps only the entries that fully fit; for
						// example, count 5 with room for 2 yields 2.
						if( i*tot_size+4+32+1+1+1+1 > data.length )
							break;
						byte [] ssid = new byte[32];
						System.arraycopy(data, i*tot_size+4, ssid, 0, 32);
						// After the 32-byte ssid come mode, enctype, signal and status, one byte
						// each.
						byte mode = data[ i*tot_size+4+32 ];
						byte enctype = data[ i*tot_size+4+32+1];
						byte signal = data[ i*tot_size+4+32+1+1];
						byte status = data[ i*tot_size+4+32+1+1+1];
						found.add(new AVIOCTRLDEFs.SWifiAp(ssid, mode, enctype, signal, status));
					}
					// The networks go to the handler, so wifilist is only changed and the adapter
					// refreshed on the handler's thread.
					handler.sendMessageDelayed(handler.obtainMessage(1, found), 3);
				}
				
				break;
			case 835:
				// 30000 ms after the set reply, the list is cleared and requested again, because
				// reply 833 appends to wifilist.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(app.selectedCamera != null){
							wifilist.clear();
							wifiAdapter.notifyDataSetChanged();
							app.selectedCamera.sendIOCtrl(0, 832, AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
						}
					}
				}, 30000);
				
				break;
			}
		}
		
	}
	
	
	//适配器
	class WifiAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return wifilist.size();
		}

		@Override
		public Object getItem(int position) {
			return wifilist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, and the holder stored in the view's tag avoids repeated
			// findViewById calls.
			MyHolder holder = null;
			if (convertView == null) {
				holder = new MyHolder();
				convertView = layoutInflater.inflate(R.layout.wifi_list_item_layout,null);
				holder.wifiIcon =(ImageView)convertView.findViewById(R.id.wifiIcon);
				holder.wifiName =(TextView)convertView.findViewById(R.id.text_wifiName);
				holder.wifiMode =(TextView)convertView.findViewById(R.id.text_wifiMode);
				convertView.setTag(holder);
			} else {
				holder = (MyHolder) convertView.getTag();
			}
			holder.wifiName.setText(getString(wifilist.get(position).ssid));
			// Only status 1 shows the wifi_mode text. Any other value clears it, so a recycled row
			// does not keep the text from an earlier entry.
			if(wifilist.get(position).status==1){
				holder.wifiMode.setText(R.string.wifi_mode);
			}else{
				holder.wifiMode.setText("");
			}
			// Bands are up to 30 low, 31 to 79 mid, and 80 to 100 full. signal is a byte, so
			// negative values fall in the low band.
			if (wifilist.get(position).signal<=30) {
				holder.wifiIcon.setImageResource(R.drawable.wifilow);// 差wifi
			}else if(30<wifilist.get(position).signal && wifilist.get(position).signal<80){
				holder.wifiIcon.setImageResource(R.drawable.wifimid);// 中wifi
			}else if(wifilist.get(position).signal>=80 && wifilist.get(position).signal<=100){
				holder.wifiIcon.setImageResource(R.drawable.wifimax);// 强wifi
			}
			return convertView;	
		}
		
		class MyHolder{
			ImageView wifiIcon;
			TextView wifiName;
			TextView wifiMode;
		}
	}
	/**
	 * Reads up to the first zero byte and decodes those bytes as UTF-8. For example,
	 * 'H','o','m','e',0 gives "Home", and a field with no zero byte gives all its bytes.
	 */
	private String getString(final byte[] bytes) {
        for(int i = 0; i < bytes.length; i++) {
            if( bytes[i] == 0 )
                return new String(bytes, 0, i, StandardCharsets.UTF_8);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
	
}
