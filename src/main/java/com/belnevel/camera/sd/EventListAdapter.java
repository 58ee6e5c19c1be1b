/*
 * Supplies one list row per camera in the given list, showing its name, its mDevUID and either its
 * snapshot bitmap or the stock camera icon. getView inflates a row only when there is no view to
 * recycle, and it keeps the row's child views in a ViewHolder stored as the view's tag, so
 * recycled rows skip the findViewById lookups.
 */
package com.belnevel.camera.sd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvomex.camera.CamApplication;
import com.norvomex.camera.R;
import com.norvomex.camera.camera.MyCamera;

import java.util.List;

public class EventListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private CamApplication app;
	private List<MyCamera> cameras;
	private Context cxt;

	public EventListAdapter(Context context, List<MyCamera> cameralist) {
		cxt = context;
		mInflater = LayoutInflater.from(context);
		cameras = cameralist;
	}

	@Override
	public int getCount() {
		return cameras.size();
	}

	@Override
	public Object getItem(int arg0) {
		return cameras.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Item ids are the positions themselves, so a camera's id changes when cameras before it
		// are added or removed.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View v = convertView;
		if (convertView == null) {
			holder = new ViewHolder();
			v = LayoutInflater.from(cxt).inflate(R.layout.event_list_item, null);
			holder.cameraName = (TextView) v.findViewById(R.id.bm_caream_name);
			holder.UID = (TextView) v.findViewById(R.id.bm_caream_uid);
			holder.image = (ImageView) v.findViewById(R.id.image);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		if (cameras != null && cameras.size() != 0) {
			holder.cameraName.setText(cameras.get(position).getName());
			holder.UID.setText(cameras.get(position).mDevUID);
			// Both branches set the image, because a recycled row would otherwise keep the
			// previous camera's bitmap.
			if(cameras.get(position).snapshot!=null)
				holder.image.setImageBitmap(cameras.get(position).snapshot);
			else
				holder.image.setImageResource(android.R.drawable.ic_menu_camera);
		}
		return v;
	}

	private final class ViewHolder {
		private TextView cameraName;
		private TextView UID;
		private ImageView image;
		private ImageView arrow;
	}

}
