/*
 * Searches the LAN for cameras and lists each UID and IP found; tapping one opens AddCamActivity
 * with that UID and closes this screen. search runs Camera.SearchLAN on a new thread, stores the
 * array in arraySearchResult and posts to a Handler created on the UI thread. There the array
 * becomes the cameras list, and the screen shows either the list or the empty-result text. The
 * refresh button in the title runs the same search again.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norvomex.camera.adapter.SearchCamAdapter;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchCamActivity extends Activity {

	private ListView camList;
	private SearchCamAdapter adapter;
	/**
	 * Static and replaced with a new list in each onCreate; the adapter is built over this same
	 * list.
	 */
	private static List<SearchResult> cameras;
	private TextView result;
	private TextView title;
	private ImageButton imgbt;
	private CamApplication app;
	private st_LanSearchInfo[] arraySearchResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_cam);
		app =(CamApplication) getApplication();
		camList = (ListView) findViewById(R.id.caream_list);
		result = (TextView) findViewById(R.id.result);
		inittitle();
		cameras = new ArrayList<SearchResult>();
		adapter = new SearchCamAdapter(this, cameras);
		camList.setAdapter(adapter);
		camList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("uid",cameras.get(position).UID);
				intent.setClass(SearchCamActivity.this, AddCamActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// The first search starts as soon as the screen opens.
		search();
	}

	private void inittitle() {
		title = (TextView) findViewById(R.id.title);
		title.setVisibility(View.VISIBLE);
		title.setTextSize(15);
		title.setText(R.string.search_cam_title);
		imgbt = (ImageButton) findViewById(R.id.right_bt);
		imgbt.setBackgroundResource(R.drawable.flush);
		imgbt.setVisibility(View.VISIBLE);
		imgbt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search();
			}
		});
	}

	private void getSearchResult() {
		// Rebuilds cameras from the last stored search array; a null or empty array leaves cameras
		// empty.
		synchronized (this) {
			cameras.clear();
			if (arraySearchResult != null && arraySearchResult.length > 0) {
				for (st_LanSearchInfo info : arraySearchResult) {
					// String.trim removes every character up to the space character, so NUL
					// padding in the fixed-size fields is stripped too.
					String strUID = new String(info.UID).trim();
					String strIP = new String(info.IP).trim();
					SearchResult sr = new SearchResult(strUID, strIP,
							info.port);
					cameras.add(sr);
				}
			}
		}
	}

	private void search() {
		// The LAN search blocks, so it runs in the background. The Handler is bound to the calling
		// (UI) thread, so the list is then filled and shown there.
		final Handler delayHandler = new Handler();
		final Runnable delayRunnable = new Runnable() {

			@Override
			public void run() {
				getSearchResult();
				// With no results, the empty-result text replaces the list.
				if (cameras.size() == 0) {
					result.setVisibility(View.VISIBLE);
					camList.setVisibility(View.GONE);
				} else {
					result.setVisibility(View.GONE);
					camList.setVisibility(View.VISIBLE);
					// The adapter also gets the app's camera list along with the results.
					adapter.setList(cameras,app.cameraList);
				}
			}
		};
		new Thread(new Runnable() {

			@Override
			public void run() {
				// SearchLAN blocks until the search ends, which is why it runs on this worker
				// thread.
				arraySearchResult = Camera.SearchLAN();
				delayHandler.post(delayRunnable);
			}
		}).start();
	}

	public class SearchResult {
		public String UID;
		public String IP;

		public SearchResult(String uid, String ip) {
			this.UID = uid;
			this.IP = ip;
		}

		public SearchResult(String uid, String ip, int port) {
			this.UID = uid;
			this.IP = ip;
		}
	}
}
