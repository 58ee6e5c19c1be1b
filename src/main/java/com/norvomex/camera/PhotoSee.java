package com.norvomex.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the photos of the folder passed as "filepath" in a large view above a looping gallery.
 * photoList and fileList are filled in the same order, so one index names the same photo in both.
 */
public class PhotoSee extends Activity {
	
	private Gallery gallery;
	private ImageView show_img;
	private List<Bitmap> photoList = new ArrayList<Bitmap>();
	private String photo_path;
	private GalleryAdapter galleryAdapter;
	private int index;
	private List<String> fileList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_see_layout);
		photo_path = getIntent().getStringExtra("filepath");
		index = getIntent().getIntExtra("Index", 0);
		galleryAdapter = new GalleryAdapter(this);
		setBitmapList(photo_path);
		show_img = (ImageView) findViewById(R.id.see_show_img);
		gallery = (Gallery) findViewById(R.id.see_gallery);
		gallery.setAdapter(galleryAdapter);
		// Precondition: the folder holds at least one file, because the list must be non-empty.
		show_img.setImageBitmap(photoList.get(index % photoList.size()));
		gallery.setSelection(index);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * 点击Gallery 时，更改显示的图片
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stored raw, since the gallery positions go up to Integer.MAX_VALUE. It is
				// reduced modulo the list size where it is used.
				index = position;
				show_img.setImageBitmap(photoList.get(position
						% photoList.size()));
			}
		});
		
		show_img.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PhotoSee.this);
				builder.setMessage(getResources().getString(R.string.text_delet_photo));
				builder.setTitle(getResources().getString(R.string.text_tishi));
				builder.setPositiveButton(getResources().getString(R.string.text_queding), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// the gallery repeats endlessly, so map the position back onto the list
						File file = new File(fileList.get(index % fileList.size()));
						file.delete();
						// Both lists are cleared first because setBitmapList appends.
						fileList.clear();
						photoList.clear();
						setBitmapList(photo_path);
						// the gallery needs at least one photo: with none left, the viewer closes
						if (photoList.isEmpty()) {
							finish();
							return;
						}
						galleryAdapter.notifyDataSetChanged();
						show_img.setImageBitmap(photoList.get(index % photoList.size()));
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
	
	/**
	 * Appends to both lists without clearing them. A file decodeFile cannot read still adds a null
	 * bitmap, which keeps the indices of the two lists aligned.
	 */
	private void setBitmapList(String path){
		File f1 = new File(path);
		File[] fileDtm = f1.listFiles();
		// sorted like PhoneMediaActivity's grid, so "Index" names the photo tapped there
		Arrays.sort(fileDtm);
		for(int i=0;i<fileDtm.length;i++){
			photoList.add(BitmapFactory.decodeFile(fileDtm[i].getAbsolutePath()));
			fileList.add(fileDtm[i].getAbsolutePath());
		}
	}
	
	class GalleryAdapter extends BaseAdapter {

		private Context m_con;

		public GalleryAdapter(Context con) {
			this.m_con = con;

		}

		// effectively endless so the gallery can be scrolled in a loop
		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public Object getItem(int position) {
			return photoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(m_con);
			// Wraps the position onto the list; with 5 photos, position 12 shows photo 2.
			imageView.setImageBitmap(photoList
					.get(position % photoList.size()));
			imageView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			return imageView;
		}

	}
}
