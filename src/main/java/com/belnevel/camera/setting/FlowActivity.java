/*
 * Shows mobile-data usage against a monthly limit and lets the user change that limit. onCreate
 * reads the limit (an int in MB under "monthValue") and the used byte counts ("monthAll",
 * "dayAll") from shared preferences in getData, which turns them into label strings. init then
 * binds the views and sizes the progress ring, and setView fills the labels. camSet opens a popup
 * whose OK button saves a new limit and reruns getData and setView; getData must run before the
 * views are filled, since they read only its fields.
 */
package com.belnevel.camera.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.norvomex.camera.CamApplication;
import com.norvomex.camera.R;
import com.norvomex.camera.RoundProgressBar;
import com.norvomex.camera.util.Utils;

public class FlowActivity extends Activity {

	private SharedPreferences.Editor editor;
	private SharedPreferences spf;
	private CamApplication app;

	/**
	 * Limit in MB: setView switches to G at 1024 and the ring's max uses it directly; it defaults
	 * to 100 when nothing is saved.
	 */
	private int monthValue;// 总流量
	/**
	 * Both counters are read as bytes; dividing twice by 1024 gives MB.
	 */
	private Long dayAll;// 当日已用总流量
	private Long monthAll;// 本月总流量
	private int aveMonth;//平均每天可以使用的流量
	private String text_aveMonth;//平均每天可以使用的流量
	private String text_monthAll;//本月已用流量
	private String text_dayAll;//当日已用流量
	
	private TextView flowValueAll,flowYiYong,flowKeYong,textSetValue;// 总流量，已用流量,可用流量
	private RoundProgressBar roundProgress;

	private PopupWindow pop;
	private LayoutInflater layoutInflater;
	private EditText edit_setValue;
	private Button setOk,setNo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_flow_layout);	
		app = (CamApplication) getApplication();
		spf = Utils.getSharedPreferences(this);
		layoutInflater = LayoutInflater.from(this);
		editor = spf.edit();
		getData();
		init();
		setView();
	}

	/**
	 * Reads preferences into the fields and builds the label strings without touching any view, so
	 * callers must run setView afterwards for the screen to change.
	 */
	private void getData(){
		monthValue = spf.getInt("monthValue", 100);//获取设置的总流量
		aveMonth = monthValue/30;
		// Each figure shows its whole units and, after the dot, the tenths left over (cut, not
		// rounded): 1536 MB is 1.5G.
		if(aveMonth >= 1024){
			int aveMonthG = aveMonth/1024;
			double avecov =  monthValue%30;
			double avecov_ = (aveMonth + avecov/30)%1024*10/1024;
			text_aveMonth = aveMonthG+"."+(int)avecov_+"G";
		}else{
			// Example: a 100 MB limit gives aveMonth 3 and remainder 10; 10/3 cuts to 3, so the
			// label reads 3.3M, matching 100/30 = 3.33. The remainder is at most 29, so the tenth
			// stays within 0..9.
			double avecov =  monthValue%30;
			text_aveMonth = aveMonth+"."+(int)(avecov/3)+"M";
		}
		
		monthAll = spf.getLong("monthAll", 0l);
		dayAll = spf.getLong("dayAll", 0l);
		//本月已用流量
		text_monthAll = monthAll/1024/1024+"."+monthAll/1024%1024*10/1024;
		text_dayAll = dayAll/1024/1024+"."+dayAll/1024%1024*10/1024+"M";
	}
	
	private void init() {
		textSetValue = (TextView) findViewById(R.id.flow_set_value);
		flowValueAll = (TextView) findViewById(R.id.flow_value_all);
		flowYiYong = (TextView) findViewById(R.id.flow_yiyong);
		flowKeYong = (TextView) findViewById(R.id.flow_keyong);
		roundProgress = (RoundProgressBar) findViewById(R.id.roundProgressBar1);
		roundProgress.setMax(monthValue);
		// Progress is used MB against a max in MB, so both share a unit; the int cast drops the
		// fraction.
		roundProgress.setProgress((int) (monthAll / 1024 / 1024));
	}

	private void setView() {
		//总流量、本月已用流量、当日已用流量、本月剩余流量
		if(monthValue >= 1024){//G
			textSetValue.setText(monthValue/1024+"."+monthValue%1024*10/1024+"G");
		}else{
			textSetValue.setText(monthValue+"M");
		}
		// flowValueAll gets this month's usage, flowYiYong today's usage and flowKeYong the
		// per-day allowance.
		flowValueAll.setText(text_monthAll);
		flowYiYong.setText(text_dayAll);
		flowKeYong.setText(text_aveMonth);

		// Compares whole MB only, so usage less than one MB past the limit still does not reach
		// it; the toast appears each time setView runs while the limit is reached.
		if(monthAll/1024/1024 >= monthValue){
			Toast.makeText(this,getResources().getString(R.string.text_flow_t7), Toast.LENGTH_SHORT).show();
		}
	}
	// 设置限定流量
	public void camSet(View v) {
		View views = layoutInflater.inflate(R.layout.set_flow_dialog, null);
		// A new popup is built on every call, so isShowing below is false and the else branch
		// shows it.
		pop = new PopupWindow(views,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,false);
		pop.setFocusable(true);
		if(pop.isShowing()){
			pop.dismiss();
		}else{
			pop.showAtLocation(views, Gravity.CENTER, 0, 0);
		}
		
		edit_setValue = (EditText) views.findViewById(R.id.flow_setValue);
		setOk = (Button) views.findViewById(R.id.setOK);
		setNo = (Button) views.findViewById(R.id.setNo);
		
		setOk.setOnClickListener(new View.OnClickListener(){//确定
			@Override
			public void onClick(View v) {
				pop.dismiss();
				if(!edit_setValue.getText().toString().trim().equals("")){//当不为空，
					// Integer.valueOf throws NumberFormatException for text that is not an int;
					// blank text is filtered out by the check above.
					int setValueSet = Integer.valueOf(edit_setValue.getText().toString().trim());
					editor.putInt("monthValue", setValueSet);
					editor.commit();
					// commit() writes synchronously, so getData reads back the value just saved
					// and the labels and the ring show the new limit.
					getData();
					// setView does not touch the ring, so its max is updated here to the limit
					// getData just reread.
					roundProgress.setMax(monthValue);
					setView();
				}
			}
		});
		setNo.setOnClickListener(new View.OnClickListener(){//取消
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
	}
	
	/**
	 * Click handler with an empty body; taps routed to it do nothing.
	 */
	public void empty(View v){
		
	}
}
