/*
 * Lists search results as rows showing a UID and an IP. Each UID is compared with the cameras
 * already known, and a match is drawn in the secondary dark text colour, all others in black.
 * setList supplies both lists and must come before rows are drawn, because deviceInfos stays null
 * until it is called.
 */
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
	private List<SearchCamActivity.SearchResult> resultList;
	private List<MyCamera> deviceInfos;
	public SearchCamAdapter(Context mCxt,List<SearchCamActivity.SearchResult> resultList){
		this.mCxt=mCxt;
		this.resultList=resultList;
	}
	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public Object getItem(int pos) {
		return resultList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		ViewHolder vh;
		if(v==null){
			vh=new ViewHolder();
			v=LayoutInflater.from(mCxt).inflate(R.layout.search_cam_item, null);
			vh.uidText=(TextView) v.findViewById(R.id.bm_caream_name);
			vh.ipText=(TextView) v.findViewById(R.id.bm_caream_ip);
			v.setTag(vh);
		}else{
			vh=(ViewHolder) v.getTag();
		}
		if(resultList!=null&&resultList.size()!=0){
			// The colour is set again on each pass: a match sets the grey colour and stops,
			// otherwise the last pass leaves black; with an empty device list the recycled view
			// keeps its old colour.
			for(int i =0;i<deviceInfos.size();i++){
				if(resultList.get(pos).UID.equals(deviceInfos.get(i).mDevUID)){
					vh.uidText.setTextColor(mCxt.getResources().getColor(android.R.color.secondary_text_dark));
					break;
				}else{
					vh.uidText.setTextColor(Color.BLACK);
				}
			}
		
			vh.uidText.setText(resultList.get(pos).UID);
			vh.ipText.setText(resultList.get(pos).IP);
		}
		return v;
	}
	private final class ViewHolder{
		private TextView uidText;
		private TextView ipText;
	}
	/**
	 * Replaces both lists and invalidates the view so every row is drawn again.
	 */
	public void setList(List<SearchCamActivity.SearchResult> resultList,List<MyCamera> deviceInfos) {
		this.resultList = resultList;
		this.deviceInfos = deviceInfos;
		notifyDataSetInvalidated();
		}
}
