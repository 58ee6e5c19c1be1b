/*
 * Lists the media folders stored under P2PCam on external storage for cameras the app knows, with
 * each folder's count of videos and of decodable photos. onResume rebuilds mediaData from disk
 * through initData and then wires the list in init. MediaAdapter draws each row from mediaData and
 * takes its icon from the app's camera list. A tap opens PhoneMediaActivity for that folder, and a
 * long press asks before deleting the folder and rescanning. The back key asks whether to end the
 * whole process instead of just closing the screen.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevel.camera.sd.IUpdateSDInfo;
import com.norvomex.camera.bean.MediaInfoBean;
import com.norvomex.camera.camera.MyCamera;
import com.norvomex.camera.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhoneMediaInfo extends Activity implements IUpdateSDInfo {

	private TextView text_title;
	private LayoutInflater layoutInflater;
	private CamApplication app;
	private ListView mediaInfo;
	private ImageView media_icon;
	private TextView media_name;
	private TextView media_vedio;
	private TextView media_photo;
	/**
	 * Rows shown by the list; its positions match ListView positions, and initData rebuilds it
	 * from scratch.
	 */
	private List<MediaInfoBean> mediaData = new ArrayList<MediaInfoBean>();
	/**
	 * Root folder with a trailing slash, so child paths are built by plain string concatenation.
	 */
	private String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/P2PCam/";
	/**
	 * Counts for the folder being scanned; initData resets both to zero at the start of each
	 * folder.
	 */
	private int photoSize;
	private int vedioSize;
	private MediaAdapter mediaAdapter ;
	/**
	 * Position of the row last long-pressed, kept because the delete confirmation runs later than
	 * the long-press callback.
	 */
	private int index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_media_info);
		app = (CamApplication) getApplicationContext();
		layoutInflater = LayoutInflater.from(app);
		// The adapter is created once here, but it is attached to the ListView in init on every
		// resume.
		mediaAdapter = new MediaAdapter();
		LiveViewActivity.registerUpdateSDInfo(this);
	}

	/**
	 * Rebuilds mediaData from disk. If the root folder is missing or cannot be listed, the list is
	 * left empty. Non-directory entries and folders whose name has no "UID_" are skipped.
	 */
	private void initData() {
		mediaData.clear();
		int listsize;
		File file = new File(path);
		if(!file.exists()){
			return;
		}
		File[] files = file.listFiles();
		if(files==null){
			return ;
		}
		for (int i = 0; i < files.length; i++) {
			listsize = 0;
			photoSize=0;
			vedioSize = 0;
			if(files[i].isDirectory()&&files[i].getName().contains("UID_")){
				File photo = new File(path+files[i].getName()+"/photo");
				File vedio = new File(path+files[i].getName()+"/vedio");
				// Every entry directly inside the vedio folder counts as a video; entries are not
				// checked by type.
				if(vedio.exists()){
					vedioSize = vedio.listFiles().length;
				}
				 
				// The photo folder holds one subfolder per day, and a file counts only if
				// BitmapFactory decodes it to a non-null bitmap, so non-image files are ignored;
				// each file is fully decoded, so this step grows with the number of photos.
				if(photo.isDirectory()&&photo.exists()){
					File[] dayFolders = photo.listFiles();
					listsize = dayFolders.length;
					for(int j=0;j<listsize;j++){
						File[] fileDtm = dayFolders[j].listFiles();
						// The null check skips entries of the photo folder that are plain files
						// rather than day folders.
						for(int k=0;fileDtm!=null&&k<fileDtm.length;k++){
							if(BitmapFactory.decodeFile(fileDtm[k].getAbsolutePath())!=null){
								photoSize+=1;
							}
						}
					}
				}
				// folder names have the form "<name>UID_<uid>"
				String name =files[i].getName().substring(0,files[i].getName().lastIndexOf("UID_"));
				// For a folder named "HallUID_X1", lastIndexOf gives 4, so name is "Hall" and uid
				// is "X1"; with several "UID_" parts, the last one splits.
				String uid = files[i].getName().substring(files[i].getName().lastIndexOf("UID_")+4,files[i].getName().length());
				Log.d("p2pcam",name+"UID:"+uid);
				MediaInfoBean mediaInfoBean = new MediaInfoBean();
				mediaInfoBean.setRootPath(files[i].getAbsolutePath());
				mediaInfoBean.setMediaName(getResources().getString(R.string.text_media_info_name)+name);
				mediaInfoBean.setVedioUID(uid);
				mediaInfoBean.setVedioSize(getResources().getString(R.string.text_vedio)+"("+vedioSize+")");
				mediaInfoBean.setPhotoSize(getResources().getString(R.string.text_photo)+"("+photoSize+")");
				mediaInfoBean.setVedio_path(vedio.getAbsolutePath());
				mediaInfoBean.setPhoto_path(photo.getAbsolutePath());
				// The row is added once for each camera whose mDevUID equals uid, so folders of
				// cameras not in cameraList never appear.
				for(MyCamera camera:app.cameraList){
					if(camera.mDevUID.equals(uid)){
						mediaData.add(mediaInfoBean);
					}
				}
			}
		}
	}

	/**
	 * Runs on every resume, so views are looked up and the adapter and listeners are attached
	 * again, which also redraws the list after initData.
	 */
	private void init() {
		text_title = (TextView) findViewById(R.id.title);
		text_title.setVisibility(View.VISIBLE);
		text_title.setText(getResources().getString(R.string.text_vedio_picture));
		mediaInfo = (ListView) findViewById(R.id.media_info_list);
		mediaInfo.setAdapter(mediaAdapter);
		mediaInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent mediaIntent = new Intent(PhoneMediaInfo.this,PhoneMediaActivity.class);
				mediaIntent.putExtra("info_vedio", mediaData.get(position).getVedio_path());
				mediaIntent.putExtra("info_photo", mediaData.get(position).getPhoto_path());
				mediaIntent.putExtra("info_UID", mediaData.get(position).getVedioUID());
				startActivity(mediaIntent);
			}
		});
		mediaInfo.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The saved position is read by the confirmation button, which deletes that row's
				// folder.
				index = position;
				AlertDialog.Builder builder = new AlertDialog.Builder(PhoneMediaInfo.this);
				builder.setMessage(getResources().getString(R.string.text_delet_vedio_file));
				builder.setTitle(getResources().getString(R.string.text_tishi));
				builder.setPositiveButton(getResources().getString(R.string.text_queding), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes the camera's whole folder, photos and videos together, then
						// rescans disk so the rows and counts match what is left.
						File f = new File(mediaData.get(index).getRootPath());
						if(f.isDirectory()){
							Utils.RecursionDeleteFile(f);
						}else {
							f.delete();
						}
						mediaData.clear();
						initData();
						mediaAdapter.notifyDataSetChanged();
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.create().show(); 
				return true;
			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
		init();
		
	}
	class MediaAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mediaData.size();
		}

		@Override
		public Object getItem(int position) {
			return mediaData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused, and only its child views are looked up again.
			if(convertView == null){
				convertView = layoutInflater.inflate(R.layout.media_info_item, null);
			}
			media_icon = (ImageView) convertView.findViewById(R.id.media_info_icon);
			media_name = (TextView) convertView.findViewById(R.id.media_info_name);
			media_vedio = (TextView) convertView.findViewById(R.id.media_info_vedio);
			media_photo = (TextView) convertView.findViewById(R.id.media_info_photo);
			// The icon comes from the matching camera's snapshot; if no camera matches, a recycled
			// row keeps the icon it showed before.
			for(MyCamera camera:app.cameraList){
				if(camera.mDevUID.equals(mediaData.get(position).getVedioUID())){
					media_icon.setImageBitmap(camera.snapshot);
				}
			}
			media_name.setText(mediaData.get(position).getMediaName());
			media_vedio.setText(mediaData.get(position).getVedioSize());
			media_photo.setText(mediaData.get(position).getPhotoSize());
			return convertView;
		}
		
	}

	/**
	 * Returning true for the back key stops the default back handling, so leaving this screen goes
	 * through exitDialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			exitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void exitDialog() {
		DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only "yes" exits. System.exit ends the whole process, not just this activity.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					System.exit(0);
				}
			}
		};
		new AlertDialog.Builder(this)
				.setMessage(
						getResources().getString(R.string.yes_noExit))
				.setPositiveButton(
						(getResources().getString(R.string.btn_yes)),
						exitListener)
				.setNegativeButton(
						(getResources().getString(R.string.btn_no)),
						exitListener).show();
	}

	@Override
	public void updateView() {
		
	}
}
