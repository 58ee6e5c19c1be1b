/*
 * Lists events as rows showing file name and size in megabytes; tapping a row's eventLayout
 * deletes its event. The adapter shows the same List object the caller passed in, so the removal
 * in the click handler also changes the caller's list. The delete request goes to the
 * application's selected camera on channel 0, after which notifyDataSetChanged redraws the list.
 */
package com.belnevel.camera.sd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvomex.camera.CamApplication;
import com.norvomex.camera.R;
import com.norvomex.camera.util.Utils;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.util.Arrays;
import java.util.List;

public class EventListDetailAdapter extends BaseAdapter {
	private Context mCxt;
	private LayoutInflater mInflater;

	private CamApplication app;
	private List<EventListDetailActivity.EventInfo> events;

	public EventListDetailAdapter() {
	}

	public EventListDetailAdapter(Context context, List<EventListDetailActivity.EventInfo> eventlist) {
		mInflater = LayoutInflater.from(context);
		mCxt = context;
		events = eventlist;
		// The context must be an EventListDetailActivity; any other context fails this cast.
		app = (CamApplication) ((EventListDetailActivity) mCxt).getApplication();
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int arg0) {
		return events.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final EventListDetailActivity.EventInfo evt = (EventListDetailActivity.EventInfo) getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.event_list, null);
			holder = new ViewHolder();
			holder.size = (TextView) convertView.findViewById(R.id.size);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.indicator = (FrameLayout) convertView.findViewById(R.id.eventLayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The name is the fileName bytes from index 0 up to the length Utils.EffectivePwdLen
		// returns, decoded with the platform default charset.
		String fName = new String(Arrays.copyOfRange(evt.fileName, 0, Utils.EffectivePwdLen(evt.fileName)));
		holder.time.setText(fName);
		// Whole megabytes, then one truncated tenth: 5767168 bytes gives 5767168/1024/1024 = 5,
		// then 5632%1024 = 512 and 512*10/1024 = 5, so "5.5M".
		holder.size.setText(evt.fileSize / 1024 / 1024 + "." + evt.fileSize / 1024 % 1024 * 10 / 1024 + "M");
		// A new listener is set on every call, so a recycled row deletes the event now at this
		// position, not the one it showed before.
		holder.indicator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Remove the entry locally and ask the camera to delete the file on the SD card
				events.remove(evt);
				app.selectedCamera.sendIOCtrl(0, 61730,
						AVIOCTRLDEFs.SMsgAVIoctrlDeleteSDFilesReq.parseContent(evt.fileName));
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	private final class ViewHolder {
		public TextView time;
		public TextView size;
		public FrameLayout indicator;
	}
}
