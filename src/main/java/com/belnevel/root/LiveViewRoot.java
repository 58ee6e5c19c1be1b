/*
 * Helper methods for a live-view screen, each taking the CamApplication and acting on its
 * selectedCamera: small control commands on channel 0, saving a snapshot as a JPEG under external
 * storage, and starting or stopping a recording. Snapshots go through photograph, which checks
 * state, builds a dated folder, then calls saveImage and addImageGallery. Recording goes through
 * recordvideo, which creates the folder chain one level at a time and then calls toggleRecording.
 * The recordingFile field is the only state shared between calls: a start call sets it and the
 * next (stop) call refreshes that file.
 */
package com.belnevel.root;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.norvomex.camera.CamApplication;
import com.norvomex.camera.R;
import com.norvomex.camera.util.Utils;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LiveViewRoot extends Activity {

	/** The file of the recording that is running, registered with the media store when it stops. */
	private String recordingFile;

	/**
	 * Sends IO control type 880 on channel 0 with a video-mode request whose byte is 1 when up is
	 * true and 0 otherwise.
	 */
	public void backUpDown(boolean up,CamApplication app){
		if(up){
			app.selectedCamera.sendIOCtrl(0, 
					880, 
					AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent( 0, (byte)1));
		}else{
			app.selectedCamera.sendIOCtrl(0, 
					880, 
					AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent( 0, (byte)0));
		}
	}
	/**
	 * Same request as backUpDown, but the byte is 2 when left is true; both methods send 0 for the
	 * false case.
	 */
	public void backLeftRight(boolean left,CamApplication app){
		if(left){
			app.selectedCamera.sendIOCtrl(0, 
					880, 
					AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent( 0, (byte)2));
		}else{
			app.selectedCamera.sendIOCtrl(0, 
					880, 
					AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent( 0, (byte)0));
		}
	}
	/**
	 * The guards run in order: no selected camera, channel 0 not connected, storage not mounted.
	 * Only the last one shows a toast; the others just log and return.
	 */
	public void photograph(CamApplication app,Context context){
		Log.d("mark0523", "actionSnapshot()");
        if(app.selectedCamera == null){
            Log.d("mark0523", "warn, actionSnapshot() cancel, because of select camera null");
            return ;
        }
        if(!app.selectedCamera.isChannelConnected(0)){
            Log.d("mark0523", "warn, actionSnapshot() cancel, because of still connecting...");
            return ;
        }
		if(!isSDCardValid()) {
            Log.d("mark0523", "warn, actionSnapshot() cancel, because of no sdcard");
            Toast.makeText(context,
            		context.getText(R.string.tips_no_sdcard).toString(),
                    Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Name and "UID_" are joined with no separator, e.g. name "Door" and UID "X" give
		// ".../P2PCam/DoorUID_X/photo/" followed by the date string.
		String filepath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/P2PCam/"
				+ app.selectedCamera.getName() + "UID_"+app.selectedCamera.mUID + "/photo/"
				+ Utils.getddMMyyyy();
		String imagePath;
		File file=new File(filepath);
		Log.d("mark0523", "prepare to create dir " + filepath);
		if(!file.exists()){
			try {
			file.mkdirs();
			} catch (Exception e) {
			e.printStackTrace();
			return;
			}
		}
		imagePath=filepath+"/"+Utils.getFileNameWithTime("IMG_", ".jpg") ;
		// A null bitmap ends the call with a log entry only, so no toast appears.
		Bitmap bmp = app.selectedCamera.Snapshot(0);
		if(bmp == null) {
            Log.d("mark0523", "warn, actionSnapshot() cancel, because of bitmap null");
			return ;
		}
		if(saveImage(imagePath, bmp)) {
			Toast.makeText(context,
					getText(R.string.tips_snapshot_ok),
	                Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context,
					getText(R.string.tips_snapshot_failed),
	                Toast.LENGTH_SHORT).show();
		}
	}
	 /**
	  * Only the fully mounted state counts; a read-only mount reports a different state and is
	  * rejected.
	  */
	 private static boolean isSDCardValid() {
			return Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
		}
	    /**
	     * Adds the saved file to the MediaStore image table by its absolute path, tagged as JPEG.
	     */
	    private void addImageGallery(File file) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			try {
				getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} catch (IllegalArgumentException e) {
				// newer media stores refuse a given path (_data); the photo file stays as saved
			}
		}
	    /**
	     * Returns true only for a non-empty path where compress, flush and close all ran without
	     * an exception. Only in that case is the file added to the gallery. On an exception the
	     * stream is closed if it was opened and false is returned.
	     */
	    private boolean saveImage(String path, Bitmap mBitmap) {
			if (path != null && path.length() > 0) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(path, false);//覆盖方式
					// Quality 90 on the 0 to 100 JPEG scale.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.flush();
					fos.close();
				} catch (Exception e) {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					return false;
				}
				File file = new File(path);
				addImageGallery(file);
				return true;
			}
			return false;
		}
	    /**
	     * Which branch runs depends on the camera's own isRecord state, so the same call starts or
	     * stops. The return value is the result of whichever of startRecord or stopRecord ran, and
	     * it is false when no camera is selected. On a stop call the recFile argument is ignored
	     * and the path saved at start is refreshed instead.
	     */
	    private boolean toggleRecording(String recFile, boolean b,CamApplication app,Context context) {
    		boolean isStartSuccess = false;
    		if(app.selectedCamera != null) {
				if(!app.selectedCamera.isRecord()) {
					Toast.makeText(context,
							getText(R.string.tips_record_start).toString(), Toast.LENGTH_SHORT).show();
					isStartSuccess = app.selectedCamera.startRecord(0, recFile,
							1);
					recordingFile = recFile;
				} else {
					Toast.makeText(context, R.string.tips_record_stop,
							Toast.LENGTH_SHORT).show();
					isStartSuccess = app.selectedCamera.stopRecord(0);
					Utils.refreshVideoOnDB(this,recordingFile);
				}
    		}
		return isStartSuccess;
    }
	/**
	 * Three checks decide the toast: not connected shows the unknown-device message, storage not
	 * mounted shows no-sdcard, and a false result from toggleRecording shows the failed message.
	 */
	public void recordvideo(CamApplication app,Context context){
		if(app.selectedCamera != null && app.selectedCamera.isChannelConnected(0)){
	    if(isSDCardValid()) {
			File sdCardDir = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/P2PCam");
			// mkdir creates only one level, so each parent is made before its child. A
			// SecurityException is swallowed and the later steps still run.
			if (!sdCardDir.exists()) {
				try{
				    sdCardDir.mkdir();
				} catch(SecurityException e){}
			}
			sdCardDir = new File(sdCardDir.getAbsolutePath()
					+ "/" + app.selectedCamera.getName() +"UID_"+ app.selectedCamera.getUID());
			if (!sdCardDir.exists()) {
		         try{
		        	    sdCardDir.mkdir();
		        } catch(SecurityException e) {
		        	
		         }        
		    }
			sdCardDir = new File(sdCardDir.getAbsolutePath() + "/vedio");
			if (!sdCardDir.exists()) {
		         try{
		        	    sdCardDir.mkdir();
		        } catch(SecurityException e) {
		        	
		         }        
		    }
			// A new name is built on every call, even when the call will stop a running recording.
			String recordFile = sdCardDir.getAbsolutePath() + "/" + Utils
					.getFileNameWithTime(2);
			
			if (app.selectedCamera == null
					|| toggleRecording(recordFile, true,app,context) == false) {
				Toast.makeText(context,
						getText(R.string.tips_record_failed), Toast.LENGTH_SHORT)
						.show();
			}
			
		}else
			Toast.makeText(context,
					context.getText(R.string.tips_no_sdcard).toString(),
                    Toast.LENGTH_SHORT).show();
	}else
		Toast.makeText(context,
				getText(R.string.connstus_unknown_device).toString(),
                Toast.LENGTH_SHORT).show();
	}
	 /**
	  * Sends IO control type 4097 with PTZ byte 38 for left and 39 otherwise. No follow-up command
	  * is sent here; moveLittle is the only method that sends control 0 afterwards.
	  */
	 public void ptzLeftRight(CamApplication app,boolean left){
		 if(left) {
           app.selectedCamera.sendIOCtrl(0, 
						4097, 
						AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte)38, (byte)0x08, (byte)0, (byte)0, (byte)0, (byte)0));
			}else {
				app.selectedCamera.sendIOCtrl(0, 
						4097, 
						AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte)39, (byte)0x08, (byte)0, (byte)0, (byte)0, (byte)0));
			}
	 }
	 /**
	  * Same as ptzLeftRight with bytes 36 for down and 37 otherwise.
	  */
	 public void ptzDownUp(CamApplication app,boolean down){
		 if(down) {
			app.selectedCamera.sendIOCtrl(0,
						4097,
						AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte)36, (byte)0x08, (byte)0, (byte)0, (byte)0, (byte)0));
			}else {
				app.selectedCamera.sendIOCtrl(0, 
						4097, 
						AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte)37, (byte)0x08, (byte)0, (byte)0, (byte)0, (byte)0));
			}
	 }
	 /**
	  * control is narrowed to a byte, so a value above 127 wraps: 200 becomes -56. The no-argument
	  * Handler binds to the calling thread's Looper, so this must be called from a thread that has
	  * one, such as the UI thread.
	  */
	 public void moveLittle(final CamApplication app,int control ){
			app.selectedCamera.sendIOCtrl(0, 
					4097, 
					AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte)control, (byte)0x08, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0));
			// stop the movement after a short step
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// selectedCamera is read when the 200 ms delay ends, so if the selection
					// changed in the meantime the 0 goes to the newly selected camera.
					app.selectedCamera.sendIOCtrl(0, 
							4097, 
							AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte)0, (byte)0x08, (byte)0, (byte)0, (byte)0, (byte)0));
				}
			}, 200);
		}
}
