/*
 * Shows one image stored on the selected camera, downloading it into a local folder first unless a
 * file of that name is already there. onCreate checks write permission and builds the local path
 * from the intent's image name. It then either shows the cached file or starts a background thread
 * that opens an RDT channel and sends a request naming the image. receiveIOCtrlData handles the
 * camera's 61527 message by streaming the channel into the file, then either shows the image or
 * deletes the partial file. The channel id lives in the shared selected camera's mRID, and every
 * place that closes the channel sets mRID back to -1; onDestroy unregisters the listener and
 * closes any channel still open.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.RDTAPIs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageViewActivity1 extends Activity implements IRegisterIOTCListener {
    private String appName = "ItsMycam";
    private CamApplication app;
    ProgressDialog dialog;
    /**
     * Path of the image on the camera side, sent as bytes in the download request.
     */
    private String absolutePath;
    private boolean isGetImages;
    /**
     * Raw bytes of the image name from the intent, used both for the local file name and in the
     * request to the camera.
     */
    private byte[] imageName;
    float temp = 0.0f;
    private int progress = 0;
    private ImageView iv;
    /**
     * Full local path; whether this file exists decides between showing it and downloading it.
     */
    private String imageFile;
    /** Set at onDestroy (isDestroyed() needs API 17), for the download thread. */
    private volatile boolean destroyed;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview);
        // If permission is missing, the activity finishes right after asking, so the image is
        // handled only on a later start once permission is granted.
        int permission = this.getPackageManager().checkPermission(
                "android.permission.WRITE_EXTERNAL_STORAGE", "com.norvomex.camera");
        Log.d("dev0402", "write permission check: "+Integer.toString(permission));
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    0);
            finish();
            return;
        }
        Log.d("dev0402", "permission granted");
        app = (CamApplication) getApplication();
        // Registered here and removed in onDestroy. receiveIOCtrlData only gets the reply while the
        // activity is registered.
        app.selectedCamera.registerIOTCListener(this);
        imageName = getIntent().getByteArrayExtra("ImageName");
        absolutePath = getIntent().getStringExtra("absolutePath");

        // The folder is created when missing; the mkdirs result is only logged.
        final String base_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+appName+"/Download/CameraPicture/";
        File dirchk = new File(base_path);
        if(!dirchk.exists()){
            boolean res = dirchk.mkdirs();
            Log.d("dev0507", "create dir -> "+res+", "+base_path);
        }

        // The name bytes are decoded with the platform default charset.
        imageFile = base_path + new String(imageName);
        // A name such as "../x.jpg" resolves outside the download folder, so the activity closes
        // without fetching anything.
        if (!isInsideDir(dirchk, new File(imageFile))) {
            Log.d("dev0507", "image name outside download dir, " + imageFile);
            finish();
            return;
        }
        // A file already at this path counts as the cached copy and is shown without contacting
        // the camera.
        if (!isExist(imageFile)) {
            // open an RDT channel and ask the camera to send the image over it
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only the status "online" lets the download go on; the toast is posted with
                    // runOnUiThread because this runs on the worker thread.
                    final String session_status = app.selectedCamera.exportStatus();
                    if (!session_status.equals("online")) {
                        Log.d("dev0505", "cancel download, because session status " + session_status);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageViewActivity1.this, R.string.warn_camera_not_ready, Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }

                    // This control is sent from its own thread so it goes out while RDT_Create
                    // below is still blocking; the two threads are never joined.
                    Thread send = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] res = new byte[4];
                            app.selectedCamera.sendIOCtrl(0, 61530, res);
                        }
                    });
                    send.start();

                    Log.d("dev0505", "RDT_Creating...");
                    // A negative result is an error code, shown unchanged in the toast.
                    final int rid = RDTAPIs.RDT_Create(app.selectedCamera.mSID, 5000, 10);
                    if (rid < 0) {
                        Log.d("dev0505", "cancel download, because rdt create failed " + String.valueOf(rid));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageViewActivity1.this, "Operation failed " + String.valueOf(rid), Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }

                    // Stored on the shared camera so receiveIOCtrlData and onDestroy can read and
                    // close the same channel.
                    app.selectedCamera.mRID = rid;
                    Log.d("dev0505", "create RDT success " + String.valueOf(rid));
                    // Left while RDT_Create waited: onDestroy found no channel to close, so it is
                    // closed here and no image is asked for.
                    if (destroyed) {
                        RDTAPIs.RDT_Destroy(rid);
                        app.selectedCamera.mRID = -1;
                        return;
                    }

                    // The request carries the image name and the camera-side path; the data itself
                    // is read from the channel in receiveIOCtrlData.
                    app.selectedCamera.sendIOCtrl(0, 61526,
                            AVIOCTRLDEFs.SMsgAVIoctrlGetSDCardImageInfoReq.parseContent(imageName, absolutePath.getBytes()));
                }
            }).start();
        }else{
            // Swaps to the second layout; decodeFile gives null for an unreadable file, and the
            // view is then left empty.
            setContentView(R.layout.imageview2);
            iv= (ImageView) findViewById(R.id.event_img);
            final Bitmap bm = BitmapFactory.decodeFile(imageFile);
            if (bm != null) {
                iv.setImageBitmap(bm);
            }
        }
    }
    private boolean isExist(String file) {
        File f = new File(file);
        return f.exists();
    }
    /**
     * Canonical paths resolve ".." and links before comparing. The separator is appended so that a
     * sibling folder such as ".../CameraPictureX" does not pass the prefix test. An IOException
     * counts as outside.
     */
    private boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before the channel is closed so the download thread, once RDT_Create returns, sees
        // that it must close the new channel itself.
        destroyed = true;
        // A reply that comes while the activity is paused is still read; a channel still waiting
        // for its reply when the activity goes is destroyed. app is null if onCreate finished early.
        if (app != null) {
            app.selectedCamera.unregisterIOTCListener(this);
            if (app.selectedCamera.mRID != -1) {
                RDTAPIs.RDT_Destroy(app.selectedCamera.mRID);
                app.selectedCamera.mRID = -1;
            }
        }
    }


    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // All other message types are ignored.
        switch (avIOCtrlMsgType) {
            case 61527: {
                // The total image size is a little-endian int at byte offset 4 of the payload.
                int bIndexTotal = Packet.byteArrayToInt_Little(data, 4);
                Log.d("dev0505", "image size " + String.valueOf(bIndexTotal));
                // A size of 0 means nothing to read, so the channel is closed and nothing on
                // screen changes.
                if (bIndexTotal == 0) {
                    Log.d("dev0505", "warn, size 0, cancel");
                    RDTAPIs.RDT_Destroy(app.selectedCamera.mRID);
                    app.selectedCamera.mRID = -1;
                    Log.d("dev0505", "rdt closed when work cancel");
                    return;
                }

                int cntFailed = 0;
                int receivedSize = 0;

                // Each read asks for up to 102400 bytes.
                final int chunk_size = 100*1024;
                byte[] buf = new byte[chunk_size];

                FileOutputStream fos = null;
                try {
                    // If the file cannot be created, the channel is closed and nothing is shown.
                    fos = new FileOutputStream(imageFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    RDTAPIs.RDT_Destroy(app.selectedCamera.mRID);
                    app.selectedCamera.mRID = -1;
                    return;
                }

                // The loop ends when the byte count reaches the total, when a write fails, or
                // after more than 10 failed reads; a read of 0 neither adds data nor counts as a
                // failure.
                while (true) {
                    int actual = RDTAPIs.RDT_Read(app.selectedCamera.mRID, buf, buf.length, 3000);
                    if (actual > 0) {
                        try {
                            fos.write(buf, 0, actual);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                        receivedSize += actual;

                    }

                    Log.d("dev0505", "RDT_Read -> "+String.valueOf(actual)+"("+String.valueOf(receivedSize)+","+String.valueOf(bIndexTotal)+")");

                    // Completion is exact equality with the size the camera sent.
                    if (receivedSize == bIndexTotal) {
                        Log.d("dev0505", "noti, receive image data done");
                        break;
                    }

                    if (actual < 0) {
                        // Failures are never reset by successful reads; for example, 11 failed
                        // reads spread over a long download end it.
                        cntFailed += 1;

                        if (cntFailed > 10) {
                            Log.d("dev0505", "warn, timeout");
                            break;
                        }
                    }
                }

                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // Only a full download closes the channel this way and shows the picture, then
                // hides the progress bar from the first layout.
                if (receivedSize == bIndexTotal) {
                    RDTAPIs.RDT_Destroy(app.selectedCamera.mRID);
                    app.selectedCamera.mRID = -1;
                    Log.d("dev0505", "rdt closed when work done");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageView iv = (ImageView)findViewById(R.id.iv1805051019);
                            Bitmap bm = BitmapFactory.decodeFile(imageFile);
                            iv.setImageBitmap(bm);
                            Log.d("dev0505", "show on screen");
                            ProgressBar pb = (ProgressBar)findViewById(R.id.pb1805051023);
                            pb.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // onDestroy may already have closed the channel and reset mRID, which this
                    // check allows for.
                    if (app.selectedCamera.mRID != -1) {
                        RDTAPIs.RDT_Destroy(app.selectedCamera.mRID);
                        app.selectedCamera.mRID = -1;
                        Log.d("dev0505", "rdt closed when failed");
                    }
                    // an incomplete file would later be taken for the cached image
                    new File(imageFile).delete();
                }

                break;
            }
        }
    }
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

    }



    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
                                 int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    /**
     * 處理捕獲的鍵值動作
     *
     * @param keyCode  捕獲的鍵值
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the page and reports the key as handled; any other key gets the default
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: //按返回鍵後,關閉此頁面
                finish();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
