/*
 * Extends the library Camera and registers itself as its own listener. Through that, its callbacks
 * keep a status string and write frames to an open recording. Status follows the connection:
 * non-connected session states are copied at once, while "online" comes only from channel 0's
 * channel info. Recording is shared between the UI, which calls startRecord, stopRecord and
 * isRecord, and the frame callback. All of them lock on this object, so a frame is never written
 * to a stream that stopRecord is closing.
 */
package com.norvomex.camera.camera;

import android.content.Context;
import android.graphics.Bitmap;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * A saved camera: its name, UID and view password, its connection status (kept from its own
 * connection callbacks), the snapshot shown on the camera list, and a recording of its frames.
 */
public class MyCamera extends Camera implements IRegisterIOTCListener {

	public String mDevUID;
	/** Last stored snapshot, shown on the camera list; null when there is none. */
	public Bitmap snapshot;
	public int LastAudioMode;

	private String mName;
	private String mPwd;
	private final String mUUID = UUID.randomUUID().toString();

	/**
	 * volatile because it is written from the camera callbacks and read by screens through
	 * exportStatus.
	 */
	private volatile String mStatus = "connecting";

	/** Open while recording; guarded by this. */
	private FileOutputStream mRecordOut;
	private int mRecordChannel = -1;

	public MyCamera(String name, String uid, String acc, String pwd, Context context) {
		mName = name;
		mDevUID = uid;
		mPwd = pwd;
		registerIOTCListener(this);
	}

	public String getName() {
		return mName;
	}

	public void setName(String n) {
		mName = n;
	}

	public String getUID() {
		return mDevUID;
	}

	public String getPassword() {
		return mPwd;
	}

	public void setPassword(String p) {
		mPwd = p;
	}

	/** A stable id of this camera object, made when it was created. */
	public String getUUID() {
		return mUUID;
	}

	/** "online", "password wrong", "offline" or "connecting"; never null. */
	public String exportStatus() {
		return mStatus;
	}

	// ------------------------------------------------------------------ recording

	/**
	 * Opens path for writing; every frame of avChannel that arrives until stopRecord is appended
	 * to it as a JPEG. Returns false when a recording is already running or the file cannot be
	 * opened. type is not used.
	 */
	public synchronized boolean startRecord(int avChannel, String path, int type) {
		if (mRecordOut != null) {
			return false;
		}
		try {
			// false opens the file truncated, so an existing file at path is overwritten.
			mRecordOut = new FileOutputStream(path, false);
		} catch (IOException e) {
			mRecordOut = null;
			return false;
		}
		mRecordChannel = avChannel;
		return true;
	}

	/**
	 * Closes the recording. Returns false when none was running on avChannel.
	 */
	public synchronized boolean stopRecord(int avChannel) {
		// A different channel leaves the running recording untouched.
		if (mRecordOut == null || avChannel != mRecordChannel) {
			return false;
		}
		boolean ok = true;
		try {
			mRecordOut.close();
		} catch (IOException e) {
			ok = false;
		}
		// Cleared even when close failed, so a new recording can still start.
		mRecordOut = null;
		mRecordChannel = -1;
		return ok;
	}

	public synchronized boolean isRecord() {
		return mRecordOut != null;
	}

	// ------------------------------------------------------------------ own callbacks

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		if (bmp == null) {
			return;
		}
		synchronized (this) {
			if (mRecordOut != null && avChannel == mRecordChannel) {
				// Written under the lock so stopRecord cannot close the stream mid-frame; the
				// JPEGs are appended back to back with nothing between them.
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, mRecordOut);
			}
		}
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
			int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	/**
	 * A connected session is not yet "online": that needs channel 0 (receiveChannelInfo).
	 */
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		if (resultCode != CONNECTION_STATE_CONNECTED) {
			updateStatus(resultCode);
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		if (avChannel == 0) {
			updateStatus(resultCode);
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}

	private void updateStatus(int resultCode) {
		switch (resultCode) {
		case CONNECTION_STATE_CONNECTED:
			mStatus = "online";
			break;
		case CONNECTION_STATE_WRONG_PASSWORD:
			mStatus = "password wrong";
			break;
		case CONNECTION_STATE_DISCONNECTED:
		case CONNECTION_STATE_UNKNOWN_DEVICE:
		case CONNECTION_STATE_TIMEOUT:
		case CONNECTION_STATE_CONNECT_FAILED:
			mStatus = "offline";
			break;
		case CONNECTION_STATE_CONNECTING:
			mStatus = "connecting";
			break;
		// Codes not listed here keep the previous status.
		default:
			break;
		}
	}
}
