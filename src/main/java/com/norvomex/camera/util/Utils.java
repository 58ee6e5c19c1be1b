/*
 * Small static helpers shared by the camera screens: Wi-Fi name cleanup, password byte length,
 * recursive file deletion, time-stamped file names and time text, video thumbnails, media-store
 * registration, and unread counters in one private shared-preferences file. The helpers hold no
 * state of their own. The unread counters live only in the preferences returned by
 * getSharedPreferences, so writeAndGetInShared reads back what earlier calls stored.
 */
package com.norvomex.camera.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	private static final String PREFS_NAME = "P2PCam";
	private static final String KEY_UNREAD = "unread_";
	private static final String KEY_UNREAD_TOTAL = "unread_total";

	public static SharedPreferences getSharedPreferences(Context c) {
		return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * WifiInfo.getSSID() puts the name in double quotes when it is valid text; they are taken off
	 * here. Null stays null.
	 */
	public static String getSSID(String ssid) {
		// The length test stops a lone quote character, which both starts and ends with a quote,
		// from reaching substring(1, 0). For example, HomeNet in quotes becomes HomeNet, and a
		// single quote comes back unchanged.
		if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * Number of bytes before the first 0 byte, or the whole length when there is none.
	 */
	public static int EffectivePwdLen(byte[] b) {
		if (b == null) {
			return 0;
		}
		// For the bytes a, b, 0, c the result is 2; an array of 8 non-zero bytes gives 8.
		for (int i = 0; i < b.length; i++) {
			if (b[i] == 0) {
				return i;
			}
		}
		return b.length;
	}

	/**
	 * Deletes a file, or a folder with everything below it.
	 */
	public static void RecursionDeleteFile(File f) {
		if (f == null || !f.exists()) {
			return;
		}
		// Children are deleted first because File.delete does not remove a folder that still has
		// entries. listFiles gives null when the folder cannot be read, and then only the folder
		// itself is tried.
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					RecursionDeleteFile(child);
				}
			}
		}
		f.delete();
	}

	/**
	 * Name of today's photo folder, e.g. "25-12-2024"; PhoneMediaActivity shows it as the day
	 * heading.
	 */
	public static String getddMMyyyy() {
		// Locale.US keeps the digits ASCII whatever the device language is, so the names keep one
		// form.
		return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
	}

	/**
	 * Photo file name, e.g. "IMG_20241225_103000_123.jpg"; names sort in time order.
	 */
	public static String getFileNameWithTime(String prefix, String suffix) {
		return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())
				+ suffix;
	}

	/**
	 * Type 2 gives a video name "yyyyMMddHHmmss.mp4"; any other type a photo name
	 * "yyyyMMddHHmmss.jpg".
	 */
	public static String getFileNameWithTime(int type) {
		String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
		return type == 2 ? time + ".mp4" : time + ".jpg";
	}

	/**
	 * "yyyyMMddHHmmss" to "yyyy-MM-dd HH:mm:ss". Text that is not such a time comes back
	 * unchanged.
	 */
	public static String changeFormat(String yyyyMMddHHmmss) {
		String t = yyyyMMddHHmmss;
		if (t == null || !t.matches("\\d{14}")) {
			return t;
		}
		return t.substring(0, 4) + "-" + t.substring(4, 6) + "-" + t.substring(6, 8) + " "
				+ t.substring(8, 10) + ":" + t.substring(10, 12) + ":" + t.substring(12, 14);
	}

	/**
	 * A frame of the video, or null. The app's own recordings are JPEG frames one after another,
	 * so when the platform finds no video frame the first JPEG of the file is decoded instead.
	 */
	public static Bitmap getVideoThumbnail(ContentResolver cr, String path) {
		Bitmap bmp = null;
		try {
			// The platform call may throw on a path it cannot open; that is treated the same as
			// finding no frame.
			bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		} catch (RuntimeException e) {
			bmp = null;
		}
		if (bmp == null) {
			bmp = BitmapFactory.decodeFile(path);
		}
		return bmp;
	}

	/**
	 * Registers the video file with the media store.
	 */
	public static void refreshVideoOnDB(Context c, String path) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DATA, path);
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.TITLE, new File(path).getName());
		try {
			c.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		} catch (IllegalArgumentException e) {
			// newer media stores refuse a given path (_data); the video file stays as recorded
		}
	}

	/**
	 * Unread event counts kept in the shared preferences, one per camera and one total.
	 * Type 3 sets the count of camera uid to value, type 4 sets the total to value (both return
	 * value); type 5 returns the total less the count of camera uid. Other types
	 * return 0.
	 */
	public static int writeAndGetInShared(String uid, Context c, int type, long value) {
		SharedPreferences sp = getSharedPreferences(c);
		switch (type) {
		case 3:
			// commit writes before returning, so a later type 5 read sees the new value.
			sp.edit().putLong(KEY_UNREAD + uid, value).commit();
			return (int) value;
		case 4:
			sp.edit().putLong(KEY_UNREAD_TOTAL, value).commit();
			return (int) value;
		case 5:
			// Keys never written read as 0. With a total of 7 and 3 for this camera, the result is
			// 4.
			return (int) (sp.getLong(KEY_UNREAD_TOTAL, 0L) - sp.getLong(KEY_UNREAD + uid, 0L));
		default:
			return 0;
		}
	}
}
