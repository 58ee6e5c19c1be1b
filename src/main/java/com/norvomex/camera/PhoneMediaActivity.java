/*
 * Shows the videos and photos saved on the phone, read from two folders whose paths come in as
 * intent extras, with two tabs that switch between a video list and a photo list grouped by
 * subfolder. onCreate reads the extras, fills vedioData and photoData from disk, then init looks
 * up the views and attaches the adapters. The adapters read those shared lists directly. A video
 * delete rescans its folder, while a photo delete trims one group's list in place, and both then
 * notify the adapters. Each photo group row builds its own grid adapter over that group's file
 * paths.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvomex.camera.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneMediaActivity extends Activity {
	private String photo_path ;
	private String vedio_path ;
	private String vedio_UID ;
	private GridView photo_grid ;
	private ListView vedio_list , photo_list ;
	private TextView text_title , text_vedio , text_photo , theDay ;
	private ImageButton vedio_back , vedio_icon;
	private CamApplication app ;
	private RelativeLayout show_vedio , show_photo ;
	/**
	 * Position of the video row last long-pressed; the confirm button of the delete dialog reads
	 * it after the dialog is shown.
	 */
	private int index ;
	private ImageView photo_icon ;
	private LayoutInflater layoutInflater ;
	private List<PhotoBean> photoData = new ArrayList<PhotoBean>() ;
	private List<VedioBean> vedioData = new ArrayList<VedioBean>() ;
	/**
	 * Holds the path list built for the last folder entry scanned by setPhotoData, and its size
	 * decides that method's return value.
	 */
	private List<String> photoFile ;
	private VedioAdapter vedioAdapter ;
	private PhotoAdapter photoAdapter ;
	private PhotoIconAdapter photoIconAdapter ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_media);
		//set the view
		
		Intent intent = this .getIntent() ;
		photo_path = intent.getStringExtra("info_photo") ;
		vedio_path = intent.getStringExtra("info_vedio") ;
		vedio_UID = intent.getStringExtra("info_UID") ;
		app = (CamApplication)this.getApplication() ;
		vedioAdapter = new VedioAdapter() ;
		photoAdapter = new PhotoAdapter() ;
		// Inflater built from the application context and shared by VedioAdapter and PhotoAdapter
		// for their row layouts.
		layoutInflater = LayoutInflater.from(app) ;
		// Lists are filled before init so they already hold data when the adapters are attached to
		// the lists.
		setVedioData(vedio_path) ;
		setPhotoData(photo_path) ;
		init() ;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	
	private void init(){
		//back
		text_title = (TextView) findViewById(R.id.title) ;
		vedio_back = (ImageButton) findViewById(R.id.left_bt) ;
		text_title.setText(getResources().getString(R.string.text_vedio_title)) ;
		vedio_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed() ;
			}
		}) ;
		vedio_back.setVisibility(View.VISIBLE) ;
		
		show_vedio = (RelativeLayout) findViewById(R.id.vedio_show) ;
		show_photo = (RelativeLayout) findViewById(R.id.photo_show) ;
		text_vedio = (TextView) findViewById(R.id.text_vedio) ;
		text_photo = (TextView) findViewById(R.id.text_photo) ;
		// The photo tab starts highlighted; showVedio and showPhoto swap the highlight later.
		text_photo.setTextColor(Color.RED) ;
		//set the vedio list
		vedio_list = (ListView) findViewById(R.id.vedio_List) ;
		//set adapter
		vedio_list.setAdapter(vedioAdapter) ;
		vedio_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(PhoneMediaActivity.this, VideoPlayer.class) ;
				// The player gets the video's absolute file path under the "uri" key.
				intent.putExtra("uri",vedioData.get(position).getPath()) ;
				startActivity(intent) ;
			}}) ;
		vedio_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Kept in a field because the dialog's button listener runs later and must know
				// which row was pressed.
				index = position ;
				AlertDialog.Builder br = new AlertDialog.Builder(PhoneMediaActivity.this) ;
				br.setMessage(getResources().getString(R.string.text_delet_vedio)) ;
				br.setTitle(getResources().getString(R.string.text_tishi)) ;
				br.setPositiveButton(getResources().getString(R.string.text_queding), 
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletes the file, then rebuilds the whole list from the folder
								// so the rows match what is left on disk.
								new File(vedioData.get(index).getPath()).delete() ;
								vedioData.clear() ;
								setVedioData(vedio_path) ;
								vedioAdapter.notifyDataSetChanged();
							}
						}) ;
				br.setNegativeButton(getResources().getString(R.string.btn_cancel), new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}) ;
				br.create().show() ;
				// Returning true consumes the long press so the row's normal click does not also
				// open the player.
				return true;
			}
		}) ;
		
		
		//set the photo list
		photo_list = (ListView) findViewById(R.id.photo_List) ;
		photo_list.setAdapter(photoAdapter) ;
		photo_list.setFocusable(true);
		photo_list.setFocusableInTouchMode(true);
		photo_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(PhoneMediaActivity.this, PhotoSee.class) ;
				intent.putExtra("filepath", photoData.get(position).getPath()) ;
				// A tap on the group row opens the viewer at the group's folder with index 0,
				// whereas a tap on a single icon passes that icon's position.
				intent.putExtra("Index",0) ;
				startActivity(intent) ;
			}
		}) ;
		
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	

	/**
	 * Selects the video tab: swaps the tab backgrounds and text colours and shows only the video
	 * list; showPhoto does the reverse.
	 */
	public void showVedio(View v){
		show_vedio.setBackgroundResource(R.drawable.camera_select_on_btn) ;
		text_vedio.setTextColor(Color.RED) ;
		show_photo.setBackgroundResource(R.drawable.camera_select_off_btn) ;
		text_photo.setTextColor(Color.WHITE) ;
		vedio_list.setVisibility(View.VISIBLE) ;
		photo_list.setVisibility(View.GONE) ;
	}
	public void showPhoto(View v){
		show_vedio.setBackgroundResource(R.drawable.camera_select_off_btn) ;
		text_vedio.setTextColor(Color.WHITE) ;
		show_photo.setBackgroundResource(R.drawable.camera_select_on_btn) ;
		text_photo.setTextColor(Color.RED) ;
		vedio_list.setVisibility(View.GONE) ;
		photo_list.setVisibility(View.VISIBLE) ;
	}
	
	//====================================================================================================================================
	//VedioBean
	class VedioBean{
		private String name ;
		private String path ;
		private String UID ;
		private Bitmap bmap ;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
		public String getUID() {
			return UID;
		}
		public void setUID(String uID) {
			UID = uID;
		}
		public Bitmap getBmap() {
			return bmap;
		}
		public void setBmap(Bitmap bmap) {
			this.bmap = bmap;
		}
	}
	//VedioAdapter
	class VedioAdapter extends BaseAdapter{
		private TextView vedio_type ,vedio_UID ;
		private ImageView vedio_icon , share ;
		@Override
		public int getCount() {
			return vedioData.size();
		}
		@Override
		public Object getItem(int position) {
			return vedioData.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// Recycled rows are reused as they are, and every widget is then reset below so no
			// data from an earlier row remains.
			if(v == null){
				v = layoutInflater.inflate(R.layout.vedio_adapter_layout, null) ;
			}
			//init
			vedio_icon = (ImageView) v.findViewById(R.id.vedio_adapter_image) ;
			vedio_type = (TextView) v.findViewById(R.id.vedio_adapter_Type) ;
			vedio_UID = (TextView) v.findViewById(R.id.vedio_adapter_UID) ;
			
			share = (ImageView) v.findViewById(R.id.share) ;
			
			// Falls back to the system play icon when no thumbnail could be made for the file.
			if(vedioData.get(position).getBmap() != null){
				vedio_icon.setImageBitmap(vedioData.get(position).getBmap()) ;
			}else{
				vedio_icon.setImageResource(android.R.drawable.ic_media_play) ;
			}
			vedio_UID.setText(vedioData.get(position).getUID()) ;
			vedio_type.setText(vedioData.get(position).getName()) ;
			
			// Sends the video as a file URI stream through a chooser titled with this activity's
			// title; position is captured so each row shares its own file.
			share.setOnClickListener(new View.OnClickListener() {
				//share 
				@Override
				public void onClick(View v) {
					Intent sharingIntent = new Intent(Intent.ACTION_SEND) ;
					Uri  screenshotUri  = Uri.fromFile(new File(vedioData.get(position).path)) ;
					sharingIntent .putExtra(Intent.EXTRA_STREAM, screenshotUri ) ;
					sharingIntent.setType("video/*") ;
					startActivity(Intent.createChooser(sharingIntent , PhoneMediaActivity.this.getTitle())) ;
				}
			}) ;
			
			
			
			return v;
		}
	}
	
	
	
	
	
	//==============================================================================================================================
	//PhotoBean
	class PhotoBean {
		private String theDay ;
		private String path ;
		private List<String> paths ;
		
		public List<String> getPaths() {
			return paths;
		}
		public void setPaths(List<String> paths) {
			this.paths = paths;
		}
		public String getTheDay() {
			return theDay;
		}
		public void setTheDay(String theDay) {
			this.theDay = theDay;
		}
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
		
		
	}
	//PhotoAdapter
	class PhotoAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return photoData.size();
		}
		@Override
		public Object getItem(int position) {
			return photoData.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if(v == null){
				v = layoutInflater.inflate(R.layout.photo_adapter_layout, null) ;
			}
			theDay = (TextView) v.findViewById(R.id.theDay) ;
			photo_grid = (GridView) v.findViewById(R.id.photo_grid) ;
			theDay.setText(photoData.get(position).getTheDay()) ;
			theDay.setTextColor(Color.RED) ;
			List<String> paths = photoData.get(position).getPaths() ;
			String path = photoData.get(position).getPath() ;
			// A new icon adapter is made on every bind, so a recycled row always shows the grid of
			// the group now at this position.
			photoIconAdapter =  new PhotoIconAdapter(paths, PhoneMediaActivity.this,path) ;
			photo_grid.setAdapter(photoIconAdapter) ;
			// The inner grid is made non-focusable so it does not take focus away from the outer
			// list.
			photo_grid.setFocusable(false);
			photo_grid.setFocusableInTouchMode(false);
			return v;
		}
	}
	
	//photo_icon_adapter
	class PhotoIconAdapter extends BaseAdapter{
		private List<String> listPath ;
		private String currentPath ;
		private Context m_con ;
		public PhotoIconAdapter( List<String> listPath, Context con,String path) {
			this.listPath = listPath;
			this.m_con = con ;
			this.currentPath = path ;
		}
		@Override
		public int getCount() {
			return listPath.size();
		}

		@Override
		public Object getItem(int position) {
			return listPath.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			if(v == null){
				v = LayoutInflater.from(m_con).inflate(R.layout.photo_icon_item, null) ;
			}
			photo_icon = (ImageView) v.findViewById(R.id.photo_icon) ;
			// Decodes the whole image file each time the cell is bound.
			photo_icon.setImageBitmap(BitmapFactory.decodeFile(listPath.get(position))) ;
			photo_icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PhoneMediaActivity.this, PhotoSee.class) ;
					intent.putExtra("filepath", currentPath) ;
					// Index is the icon's place in the sorted file list of its folder, which is
					// passed on with the folder path.
					intent.putExtra("Index",position) ;
					startActivity(intent) ;
				}
			}) ;
			photo_icon.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					AlertDialog.Builder br = new AlertDialog.Builder(PhoneMediaActivity.this) ;
					br.setMessage(getResources().getString(R.string.text_delet_photo)) ;
					br.setTitle(getResources().getString(R.string.text_tishi)) ;
					br.setPositiveButton(getResources().getString(R.string.text_queding), new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								delete(listPath.get(position), position) ;
							}
						}) ;
					br.setNegativeButton(getResources().getString(R.string.btn_cancel), new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}) ;
					br.create().show() ;
					return true ;
				}
			}) ;
			return v;
		}
		
		
		/**
		 * Acts only when the file still exists: deletes it, removes the entry from the shared
		 * list, then refreshes both the grid and the outer list so the row is bound again. A group
		 * that becomes empty keeps its row until the next full scan.
		 */
		private void delete(String path, int position){
			File temp = new File(path) ;
			if(temp.exists()){
				temp.delete() ;
				listPath.remove(position) ;
				notifyDataSetChanged();
				photoAdapter.notifyDataSetChanged() ;
			}
		}
		
	}
	
	
	//获取照片跟视频
	private boolean setVedioData(String path){
		vedioData.clear() ;
		//判断有没有视频文件夹
		File vedio = new File(path) ;
		if(!vedio.exists())
			return false ;
		File [] vedioFile = vedio.listFiles() ;
		VedioBean bean ;
		String name ;
		for(int i = 0 ; i < vedioFile.length ; i ++){
			bean = new VedioBean();
			// Cuts the name at the first match of ".mp4", which split treats as a pattern, and
			// passes the first piece to Utils.changeFormat.
			String result = Utils.changeFormat(vedioFile[i].getName().split(".mp4")[0]) ;
			// reorder the date into day/month/year time
			String year = result.substring(0,4) ;
			String months = result.substring(5,7) ;
			String day = result.substring(8,10) ;
			String time = result.substring(11) ;
			name = day+"/"+months+"/"+year+" "+time;
			bean.setName(name);
			bean.setPath(vedioFile[i].getAbsolutePath());
			// Every video row gets the same UID, the one passed in the intent.
			bean.setUID(vedio_UID);
			// The thumbnail may be null, and VedioAdapter then shows the default play icon.
			bean.setBmap(Utils.getVideoThumbnail(getContentResolver(), vedioFile[i].getAbsolutePath())) ;
			vedioData.add(bean) ;
		}
		if(vedioData.size() > 0)
			return true ;
		else 
			return false ;
	}
	
	/**
	 * Clears photoData and makes one group per entry in the folder; only directories get file
	 * paths, so plain files and empty subfolders are left out.
	 */
	private boolean setPhotoData(String path){
		photoData.clear() ;
		//判断有没有照片文件夹
		File photo = new File(path) ;
		if(!photo.exists())
			return false ;
		File [] photoFiles = photo.listFiles() ;
		PhotoBean bean ;
		File[] Files ;
		for(int i = 0 ; i < photoFiles.length ; i ++){
			bean = new PhotoBean() ;
			photoFile = new ArrayList<String>() ;
			bean.setTheDay(photoFiles[i].getName());
			bean.setPath(photoFiles[i].getAbsolutePath()) ;
			if(photoFiles[i].isDirectory()){
				Files  = photoFiles[i].listFiles() ;
				// Sorts the folder's files by pathname so the grid order, and the index sent to
				// the viewer, match between binds.
				Arrays.sort(Files) ;
				for(int j = 0 ; j < Files.length ; j ++){
					photoFile.add(Files[j].getAbsolutePath()) ;
				}
			}
			bean.setPaths(photoFile) ;
			if(photoFile.size() > 0)
				photoData.add(bean) ;
		}
		
		// The result depends only on photoFile, the list from the last entry scanned, not on how
		// many groups were added; with no entries it keeps its value from an earlier call, or
		// stays null on the first one.
		if(photoFile != null){
			if(photoFile.size() > 0)
				return true ;
			else return false ;
		}else
			return false ;
	}
	
	
	
}
