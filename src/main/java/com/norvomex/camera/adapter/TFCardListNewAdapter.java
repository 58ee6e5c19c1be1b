/*
 * Shows the names of files on the camera card as rows whose delete icon appears only for names
 * ending in ".jpg" or ".avi". Tapping the icon sends a delete request through the application's
 * selectedCamera on channel 0, with IO control type 61730 and an AVI delete payload for videos, or
 * 61896 and a picture delete payload for images. It then calls the activity's deleteFileUpdateList
 * at once, without waiting for the camera's reply. updateList replaces the whole array.
 */
package com.norvomex.camera.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvomex.camera.CamApplication;
import com.norvomex.camera.EventListDetailActivity3;
import com.norvomex.camera.R;
import com.tutk.IOTC.AVIOCTRLDEFs;

public class TFCardListNewAdapter extends BaseAdapter {
	private String[] strs;
	private EventListDetailActivity3 ctx;
	private CamApplication app;

	public TFCardListNewAdapter(EventListDetailActivity3 ctx, CamApplication app) {
		this.ctx = ctx;
		this.app = app;
	}

	public void updateList(String[] strs){
		this.strs = strs;
		notifyDataSetChanged();
	}
	public int getCount() {
		// Before the first updateList the array is null and the list shows no rows.
		return strs==null?0:strs.length;
	}

	public Object getItem(int pos) {
		return strs[pos];
	}

	public long getItemId(int pos) {
		return pos;
	}

	public View getView(final int position, View v, ViewGroup parent) {
		final HolderView holder;
		if (v == null) {
			holder = new HolderView();
			v = LayoutInflater.from(ctx)
							  .inflate(R.layout.bm_advanced_set_item_layout, null);
			holder.text = (TextView) v.findViewById(R.id.item_name);
			holder.right = (ImageView) v.findViewById(R.id.right);
			v.setTag(holder);
		} else {
			holder = (HolderView) v.getTag();
		}
		holder.text.setText(strs[position]);
		holder.right.setImageDrawable(ctx.getResources().getDrawable(R.drawable.delete));
		if(strs[position].endsWith(".jpg") || strs[position].endsWith(".avi")){
			holder.right.setVisibility(View.VISIBLE);
		}else{
			holder.right.setVisibility(View.GONE);
		}
		// A new listener is set on each bind, so a recycled row deletes the file at its current
		// position.
		holder.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(strs[position].endsWith(".avi")){
					app.selectedCamera.sendIOCtrl(
							0, 
							61730, 
							AVIOCTRLDEFs.SMsgAVIoctrlDeleteSDFilesReq
								.parseContent(strs[position].getBytes()));
					ctx.deleteFileUpdateList();
				}else if(strs[position].endsWith(".jpg")){
					app.selectedCamera.sendIOCtrl(
							0, 
							61896, 
							AVIOCTRLDEFs.SMsgAVIoctrDeletePicReq
								.parseContent(strs[position].getBytes()));
					ctx.deleteFileUpdateList();
				}
			}
		});
		return v;
	}

	private class HolderView {
		public TextView text;
		public ImageView right;
	}
}
