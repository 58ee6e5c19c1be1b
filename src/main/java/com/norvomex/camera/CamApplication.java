/*
 * Keeps application-wide state that every screen shares. cameraList and selectedCamera are public
 * fields that activities read and set directly. Application.onCreate runs before any activity. It
 * reads the device table in _id order and builds one MyCamera per row. Each camera gets its newest
 * stored snapshot bitmap and has its connection started on channel 0.
 */
package com.norvomex.camera;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norvomex.camera.camera.MyCamera;
import com.norvomex.camera.db.DatabaseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the saved cameras for all screens. On start it loads them from the database, each with its
 * latest stored snapshot, and connects each one.
 */
public class CamApplication extends Application {

	public List<MyCamera> cameraList = new ArrayList<MyCamera>();
	public MyCamera selectedCamera;

	@Override
	public void onCreate() {
		super.onCreate();
		loadCameras();
	}

	private void loadCameras() {
		DatabaseManager manager = new DatabaseManager(this);
		SQLiteDatabase db = manager.getReadableDatabase();
		Cursor cursor = db.query(DatabaseManager.TABLE_DEVICE,
				new String[] { "dev_nickname", "dev_uid", "view_acc", "view_pwd" },
				null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			String name = cursor.getString(0);
			String uid = cursor.getString(1);
			String acc = cursor.getString(2);
			String pwd = cursor.getString(3);
			MyCamera camera = new MyCamera(name, uid, acc, pwd, this);
			camera.snapshot = loadSnapshot(db, uid);
			cameraList.add(camera);
			// connect with the UID, then start channel 0 with the stored view account and
			// password, so each camera is already connecting when the first screen opens.
			camera.connect(uid);
			camera.start(0, acc, pwd);
		}
		cursor.close();
		db.close();
	}

	/**
	 * The image of the newest snapshot row of uid, or null.
	 */
	private static Bitmap loadSnapshot(SQLiteDatabase db, String uid) {
		if (uid == null) {
			return null;
		}
		Cursor c = db.query(DatabaseManager.TABLE_SNAPSHOT, new String[] { "file_path" },
				"dev_uid = ?", new String[] { uid }, null, null, "time DESC, _id DESC", "1");
		Bitmap bmp = null;
		if (c.moveToFirst()) {
			String path = c.getString(0);
			// A row whose file is gone leaves null, the same as having no row.
			if (path != null && new File(path).exists()) {
				bmp = BitmapFactory.decodeFile(path);
			}
		}
		c.close();
		return bmp;
	}

	/**
	 * The little-endian int at offset of b.
	 */
	public static int bytesToInt(byte[] b, int offset) {
		// Masking with 0xFF stops sign extension: bytes 0x01 0x02 0x00 0x00 give 0x0201 = 513, and
		// a byte -1 contributes 0xFF instead of 0xFFFFFFFF.
		return (b[offset] & 0xFF)
				| ((b[offset + 1] & 0xFF) << 8)
				| ((b[offset + 2] & 0xFF) << 16)
				| ((b[offset + 3] & 0xFF) << 24);
	}
}
