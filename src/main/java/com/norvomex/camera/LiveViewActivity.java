/*
 * Shows app.selectedCamera's channel 0 video while the screen is in the foreground. onResume
 * registers the screen as a listener and starts the show. onPause stops any recording, stops the
 * show, unregisters and stores a snapshot. Frames and connection changes come in through the
 * listener callbacks and are posted to a main-thread Handler, which updates the image, the status
 * text and the record button. Button handlers and flings pass app to pan/tilt, flip, mirror, photo
 * and record helpers inherited from LiveViewRoot. Snapshot and record actions then notify the
 * registered IUpdateSDInfo.
 */
package com.norvomex.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevel.camera.sd.IUpdateSDInfo;
import com.belnevel.root.LiveViewRoot;
import com.norvomex.camera.db.DatabaseManager;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Live video of app.selectedCamera (set by CamListActivity before it starts this screen), with
 * snapshot, record, flip, mirror and pan/tilt. The last frame seen is kept as the camera's
 * snapshot when the screen is left, so the camera list shows it.
 */
public class LiveViewActivity extends LiveViewRoot implements IRegisterIOTCListener {

	private static final int MSG_FRAME = 1;
	private static final int MSG_STATUS = 2;

	/** Told after a snapshot or a recording toggle (the media tab registers itself). */
	private static IUpdateSDInfo updateSDInfo;

	private CamApplication app;
	private ImageView videoImage;
	private TextView statusText;
	private Button recordBt;
	private GestureDetector gestureDetector;
	private boolean isFlip = false;
	private boolean isMirror = false;
	/** Last frame received during this visit. */
	private Bitmap lastFrame;

	public static void registerUpdateSDInfo(IUpdateSDInfo l) {
		updateSDInfo = l;
	}

	private static void notifySDInfo() {
		if (updateSDInfo != null) {
			updateSDInfo.updateView();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_view);
		app = (CamApplication) getApplication();
		if (app.selectedCamera == null) {
			finish();
			return;
		}
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(app.selectedCamera.getName());
		ImageButton leftBt = (ImageButton) findViewById(R.id.left_bt);
		leftBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		statusText = (TextView) findViewById(R.id.live_status);
		recordBt = (Button) findViewById(R.id.live_record);
		videoImage = (ImageView) findViewById(R.id.live_video);

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e2 == null || app.selectedCamera == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// Flings under 50 px on both axes are ignored. For dx -120 and dy 40 the
				// horizontal part wins and ptzLeftRight gets true (moved left); dx 30 and dy -40
				// is ignored.
				if (Math.max(Math.abs(dx), Math.abs(dy)) < 50) {
					return false;
				}
				if (Math.abs(dx) > Math.abs(dy)) {
					ptzLeftRight(app, dx < 0);
				} else {
					// Screen y grows downward, so true here means the finger moved down.
					ptzDownUp(app, dy > 0);
				}
				return true;
			}
		});
		videoImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Returning true claims the touch, so the detector also gets the later events of
				// the gesture and can see the fling.
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (app.selectedCamera == null) {
			return;
		}
		app.selectedCamera.registerIOTCListener(this);
		// The listener is registered before startShow, so the first frames already have a
		// receiver.
		app.selectedCamera.startShow(0);
		updateStatus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (app.selectedCamera == null) {
			return;
		}
		// Leaving the screen ends a running recording, so the file is closed and the media tab
		// refreshed.
		if (app.selectedCamera.isRecord()) {
			app.selectedCamera.stopRecord(0);
			notifySDInfo();
		}
		app.selectedCamera.stopShow(0);
		app.selectedCamera.unregisterIOTCListener(this);
		saveSnapshot();
	}

	private void updateStatus() {
		statusText.setText(app.selectedCamera.exportStatus());
		recordBt.setText(app.selectedCamera.isRecord() ? R.string.scr_live_stop : R.string.scr_live_record);
	}

	/**
	 * Keeps the last frame as the camera's snapshot: one JPEG per camera under files/snapshot,
	 * and one snapshot row pointing at it.
	 */
	private void saveSnapshot() {
		// Falls back to the camera's own Snapshot when no frame arrived during this visit.
		Bitmap bmp = lastFrame != null ? lastFrame : app.selectedCamera.Snapshot(0);
		if (bmp == null) {
			return;
		}
		// Set in memory before the file is written, so the camera list shows the image even if
		// writing fails.
		app.selectedCamera.snapshot = bmp;
		String uid = app.selectedCamera.mDevUID;
		File dir = new File(getFilesDir(), "snapshot");
		dir.mkdirs();
		// One file per UID, truncated and rewritten on each visit.
		File file = new File(dir, uid + ".jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file, false);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
		} catch (Exception e) {
			Log.d("LiveViewActivity", "snapshot not written: " + e);
			// On a write failure the snapshot rows are left unchanged.
			return;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		DatabaseManager db = new DatabaseManager(this);
		// Remove-then-add keeps a single row per camera, the row loadSnapshot in CamApplication
		// reads at the next start.
		db.removeSnapshotByUID(uid);
		db.addSnapshot(uid, file.getAbsolutePath(), System.currentTimeMillis());
	}

	public void onSnapshot(View v) {
		photograph(app, this);
		notifySDInfo();
	}

	public void onRecord(View v) {
		recordvideo(app, this);
		// The record button text follows isRecord after the toggle.
		updateStatus();
		notifySDInfo();
	}

	public void onFlip(View v) {
		isFlip = !isFlip;
		backUpDown(isFlip, app);
	}

	public void onMirror(View v) {
		isMirror = !isMirror;
		backLeftRight(isMirror, app);
	}

	public void onLeft(View v) {
		moveLittle(app, 38);
	}

	public void onRight(View v) {
		moveLittle(app, 39);
	}

	public void onUp(View v) {
		moveLittle(app, 37);
	}

	public void onDown(View v) {
		moveLittle(app, 36);
	}

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FRAME:
				// lastFrame is only written here, on the main thread, and read by saveSnapshot on
				// the same thread.
				lastFrame = (Bitmap) msg.obj;
				videoImage.setImageBitmap(lastFrame);
				break;
			case MSG_STATUS:
				// A status message may still be queued after selectedCamera is cleared, hence the
				// check.
				if (app.selectedCamera != null) {
					updateStatus();
				}
				break;
			}
		}
	};

	// Listeners are called on the camera's thread: everything goes through the handler.
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		if (camera == app.selectedCamera && bmp != null) {
			handler.obtainMessage(MSG_FRAME, bmp).sendToTarget();
		}
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		if (camera == app.selectedCamera) {
			handler.sendEmptyMessage(MSG_STATUS);
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		if (camera == app.selectedCamera) {
			handler.sendEmptyMessage(MSG_STATUS);
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}
}
