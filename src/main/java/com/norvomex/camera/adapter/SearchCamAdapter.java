package com.norvomex.camera.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvomex.camera.R;
import com.norvomex.camera.SearchCamActivity;
import com.norvomex.camera.camera.MyCamera;

import java.util.List;

public class SearchCamAdapter extends BaseAdapter{
	private Context mCxt;
	private List<SearchCamActivity.SearchResult> carList;
	private List<MyCamera> deviceInfos;
	public SearchCamAdapter(Context mCxt,List<SearchCamActivity.SearchResult> carList){
		this.mCxt=mCxt;
		this.carList=carList;
	}
	@Override
	public int getCount() {
		return carList.size();
	}

	@Override
	public Object getItem(int pos) {
		return carList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View v, ViewGroup arg2) {
		ViewHolder vh;
		if(v==null){
			vh=new ViewHolder();
			v=LayoutInflater.from(mCxt).inflate(R.layout.search_cam_item, null);
			vh.carName=(TextView) v.findViewById(R.id.bm_caream_name);
			vh.carIP=(TextView) v.findViewById(R.id.bm_caream_ip);
			v.setTag(vh);
		}else{
			vh=(ViewHolder) v.getTag();
		}
		if(carList!=null&&carList.size()!=0){
			for(int i =0;i<deviceInfos.size();i++){
				if(carList.get(pos).UID.equals(deviceInfos.get(i).mDevUID)){
					vh.carName.setTextColor(mCxt.getResources().getColor(android.R.color.secondary_text_dark));
					break;
				}else{
					vh.carName.setTextColor(Color.BLACK);
				}
			}
		
			vh.carName.setText(carList.get(pos).UID);
			vh.carIP.setText(carList.get(pos).IP);
		}
		return v;
	}
	private final class ViewHolder{
		private TextView carName;
		private TextView carIP;
	}
	public void setList(List<SearchCamActivity.SearchResult> resultList,List<MyCamera> deviceInfos) {
		this.carList = resultList;
		this.deviceInfos = deviceInfos;
		notifyDataSetInvalidated();
		}
}
