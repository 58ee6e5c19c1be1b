/*
 * Keeps the app's SQLite store of saved cameras and their snapshot records; onCreate builds both
 * tables and onUpgrade rebuilds them. Writers first fill a ContentValues (the two device writers
 * share deviceValues), then make a single insert, update or delete. Rows are picked by dev_uid,
 * not by _id. addDevice and addSnapshot turn a failure to open the database into -1.
 */
package com.norvomex.camera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved cameras (table device) and the stored live-view snapshots (table snapshot). Each
 * method opens the database, does its work and closes it again.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	private static final String DB_NAME = "p2pcam.db";
	/**
	 * Raising this number makes onUpgrade run on the next open.
	 */
	private static final int DB_VERSION = 1;

	public static final String TABLE_DEVICE = "device";
	public static final String TABLE_SNAPSHOT = "snapshot";

	public DatabaseManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// dev_uid has no unique constraint, so the same UID can be inserted twice, and every
		// update or delete by UID then touches all such rows.
		db.execSQL("CREATE TABLE " + TABLE_DEVICE + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "dev_nickname TEXT, "
				+ "dev_uid TEXT, "
				+ "dev_name TEXT, "
				+ "dev_pwd TEXT, "
				+ "view_acc TEXT, "
				+ "view_pwd TEXT, "
				+ "event_notification INTEGER, "
				+ "camera_channel INTEGER, "
				+ "function INTEGER, "
				+ "function_list TEXT)");
		// A camera may have any number of snapshot rows, and they link to the device table only
		// through the dev_uid text.
		db.execSQL("CREATE TABLE " + TABLE_SNAPSHOT + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "dev_uid TEXT, "
				+ "file_path TEXT, "
				+ "time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables, so every saved camera and snapshot row is gone
		// before onCreate builds them empty again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SNAPSHOT);
		onCreate(db);
	}

	/**
	 * Returns the new row id, or -1 when the row could not be written.
	 */
	public long addDevice(String devNickname, String devUid, String devName, String devPwd,
			String viewAcc, String viewPwd, int eventNotification, int cameraChannel,
			long function, String functionList) {
		ContentValues values = deviceValues(devNickname, devName, devPwd, viewAcc, viewPwd,
				eventNotification, cameraChannel);
		values.put("dev_uid", devUid);
		values.put("function", function);
		values.put("function_list", functionList);
		// insert reports its own SQL errors as -1; this catch covers getWritableDatabase throwing
		// when the file cannot be opened.
		try {
			SQLiteDatabase db = getWritableDatabase();
			long id = db.insert(TABLE_DEVICE, null, values);
			db.close();
			return id;
		} catch (SQLException e) {
			return -1;
		}
	}

	/**
	 * Updates the row of devUid. Every caller passes 0 for dbId, so the row is found by its UID
	 * and dbId is not used.
	 */
	public void updateDeviceInfoByDBID(long dbId, String devUid, String devNickname,
			String devName, String devPwd, String viewAcc, String viewPwd,
			int eventNotification, int cameraChannel) {
		ContentValues values = deviceValues(devNickname, devName, devPwd, viewAcc, viewPwd,
				eventNotification, cameraChannel);
		SQLiteDatabase db = getWritableDatabase();
		// Only the seven columns from deviceValues change; dev_uid, function and function_list
		// keep their stored values, and a UID with no row changes nothing.
		db.update(TABLE_DEVICE, values, "dev_uid = ?", new String[] { devUid });
		db.close();
	}

	/** The device columns that addDevice and updateDeviceInfoByDBID both write. */
	private static ContentValues deviceValues(String devNickname, String devName, String devPwd,
			String viewAcc, String viewPwd, int eventNotification, int cameraChannel) {
		ContentValues values = new ContentValues();
		values.put("dev_nickname", devNickname);
		values.put("dev_name", devName);
		values.put("dev_pwd", devPwd);
		values.put("view_acc", viewAcc);
		values.put("view_pwd", viewPwd);
		values.put("event_notification", eventNotification);
		values.put("camera_channel", cameraChannel);
		return values;
	}

	public void removeDeviceByUID(String devUid) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_DEVICE, "dev_uid = ?", new String[] { devUid });
		db.close();
	}

	/**
	 * Removes the rows only; the snapshot files stay on disk.
	 */
	public void removeSnapshotByUID(String devUid) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_SNAPSHOT, "dev_uid = ?", new String[] { devUid });
		db.close();
	}

	/**
	 * Returns the new row id, or -1 when the row could not be written.
	 */
	public long addSnapshot(String devUid, String filePath, long time) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", devUid);
		values.put("file_path", filePath);
		values.put("time", time);
		try {
			SQLiteDatabase db = getWritableDatabase();
			long id = db.insert(TABLE_SNAPSHOT, null, values);
			db.close();
			return id;
		} catch (SQLException e) {
			return -1;
		}
	}
}
