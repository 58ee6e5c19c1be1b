/*
 * Downloads a video file from the selected camera over an RDT channel into external storage and
 * then plays it in a VideoView. onCreate checks permission and the target path, and plays an
 * existing local copy at once. Otherwise it checks that the session is online, sends IO type
 * 61530, creates the channel (storing its id in camera.mRID), registers as listener and sends the
 * 61728 download request. The 61729 reply carries the file size and starts two threads: one reads
 * the channel into the file, the other updates speed and progress once per second. They share the
 * static rdtReadSize counter and the getStopThreadSignal flag; onStop sets the flag, and closeRDT
 * releases the channel once by resetting mRID to -1.
 */
package com.norvomex.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.RDTAPIs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class ABC_RDT_VideoPlayerActivity extends AppCompatActivity implements IRegisterIOTCListener {
    private VideoView mVideoView;
    private MediaController mMediaController;
    /**
     * Top-level folder name under external storage for downloads.
     */
    private String appName = "ItsMycam";
    private String localPath;//要播放的视频文件路径
    private volatile Boolean getStopThreadSignal=false;//根据此值，停止视频下载线程，此值变为true，即停止下载
    /**
     * Static and volatile so the progress thread sees each update the read thread makes;
     * rdtReadSize is reset to 0 when each download starts.
     */
    static volatile int rdtReadSize,fileWriteSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abc_rdt__video_player);
        // Keeps the display on while a download or playback is running.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

//运行时权限，sdcard写入
        int hasWriteSdcardPermission =
                getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "com.norvomex.camera");

        Log.d("mark0402", "write permission check: " + Integer.toString(hasWriteSdcardPermission));

        // The activity finishes right after asking and does not wait for the answer, so the user
        // has to open it again once permission is granted.
        if (hasWriteSdcardPermission != PackageManager.PERMISSION_GRANTED) {
//没有权限，向用户请求权限
             ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                  finish();
            return;
        } else {
            Log.d("mark0402", "permission granted");
        }
//传入源文件名和路径
        Intent it = getIntent();
        String srcFileName=it.getStringExtra("name");
        String srcFilePath=it.getStringExtra("path");
        Log.d("mark0507", "ABC_RDT_VideoPlayerActivity -> " + "onCreate(" + srcFileName + ", " + srcFilePath + ")");

//dir已经存在的不会创建 
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+appName+"/Download/CameraVideo/";
        File destDir = new File(sdcardPath);
        if(!destDir.exists()){
            Log.d("mark0507", "create dir -> " + destDir.mkdirs() + ", " + sdcardPath);
        }
        localPath = sdcardPath + "/" +  srcFileName; //准备完整的文件路径
        Log.d("mark0507", "prepare path -> " + localPath);
        // A name such as "../../x" resolves outside destDir, so the activity closes without
        // downloading.
        if (!isInsideDir(destDir, new File(localPath))) {
            Log.d("mark0507", "cancel download, invalid file name " + srcFileName);
            finish();
            return;
        }

        // Any file already present is played as is, with no size or content check.
        if(new File(localPath).exists()){
// TODO, 下载过的文件版本相同的不要再下载
            Log.d("mark0507", "TODO, directly play local file ");
            playLocalFile();
            return ;

        }

        final CamApplication app = (CamApplication) getApplication();
        String preSession = app.selectedCamera.exportStatus();
        // If the status is not exactly "online" the activity stays open with nothing loading.
        if (!preSession.equals("online")) {
            Log.d("mark0507", "cancel download, because session status " + preSession);
            Toast.makeText(this, R.string.warn_camera_not_ready, Toast.LENGTH_LONG).show();
            return;
        }
//1. 发送RDT_PAUSE命令，告诉发送端RDT可以在下面接收
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte [] res = new byte[4];
                app.selectedCamera.sendIOCtrl(0,
                        61530, res);
            }
        }).start();

//如果不在线，不会走到这一步，所以SID默认是有效的
       Log.d("mark0507", "RDT_Creating...");
       // The session id comes from the camera, with 5 * 1000 and 0x0A as the other arguments; a
       // negative result is a failure code.
       int RID = RDTAPIs.RDT_Create(app.selectedCamera.mSID, 5 * 1000, 0x0A);
       if (RID < 0) {
           Log.d("mark0507", "cancel download, because rdt create failed " +  String.valueOf(RID));
           Toast.makeText(this, "Operation failed " + String.valueOf(RID), Toast.LENGTH_LONG).show();
           return ;
       }
       // Stored on the shared camera so that the read thread and closeRDT can find the channel.
       app.selectedCamera.mRID = RID;
       Log.d("mark0507", "create RDT success " + String.valueOf(RID));

//2. 调回调函数registerIOTCListener，listen，发送发送视频文件数据请求命令，反复执行RDT_recv
        app.selectedCamera.registerIOTCListener(this);
        app.selectedCamera.sendIOCtrl(0
                ,61728
                ,AVIOCTRLDEFs.SMsgAVIoctrlDownloadSDVideoFileReq.parseContent(srcFileName.getBytes(),srcFilePath.getBytes()) );

// TODO, 进入页面后，图标就应退出，需要能看到进度
    }
    @Override
    protected void onStop() {
        // The threads see the flag at their next check; the read thread can be blocked in RDT_Read
        // for up to 3000 ms before it does.
        super.onStop();
        Log.d("mark0507", "ABC_RDT_VideoPlayerActivity" + "->" + "onStop()");
        getStopThreadSignal=true;
        CamApplication app = (CamApplication) getApplication();
        app.selectedCamera.unregisterIOTCListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a channel whose size reply never came is not closed by the read thread
        closeRDT();
    }

    /**
     * Only IO control data is used; the other listener callbacks do nothing.
     */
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
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

//用封包反解析数据
    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int ioType, byte [] data) {
        // Other IO types are ignored. The expected file size is a little-endian int at byte offset
        // 4 of the reply.
        if (ioType == 61729) {
            final int vidoeSize = Packet.byteArrayToInt_Little(data, 4);
            Log.d("mark0507", "video size " + String.valueOf(vidoeSize));
            // With size 0 no thread is started and the channel is closed at once; the toast is
            // posted with runOnUiThread.
            if (vidoeSize == 0) {
                Log.d("mark0507", "warn, size 0, cancel");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ABC_RDT_VideoPlayerActivity.this, "Warn, File size is 0", Toast.LENGTH_LONG).show();
                    }
                });
                closeRDT();
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileOutputStream fout;
                    try {
                        // Opening the file truncates any earlier content at this path.
                        fout = new FileOutputStream(localPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        getStopThreadSignal=true;
                        closeRDT();
                        return;
                    }
                    fileWriteSize = 0;

                    CamApplication app = (CamApplication) getApplication();
                    int RID = app.selectedCamera.mRID;
                    int BUF_SIZE = 100 * 1024;
                    byte[] rdtBuf = new byte[BUF_SIZE];
                    rdtReadSize = 0;

                    int timeoutCount=0; //超时计数
                    int rdtSize;
                    while (true) {
                        // Waits up to 3000 ms for at most 100 KB. A positive result is appended to
                        // the file, a negative one counts toward the timeout limit, and zero does
                        // neither.
                        rdtSize=RDTAPIs.RDT_Read(RID, rdtBuf, BUF_SIZE, 3000);
                        if(rdtSize > 0){
                            rdtReadSize = rdtReadSize + rdtSize;
//TODO, 文件写入最好与读取在不同的线程中，以加速带宽
                            try {
                                fout.write(rdtBuf, 0, rdtSize);
                            } catch (Exception e) {
                                e.printStackTrace();
                                getStopThreadSignal=true;
                                break;
                            }
                        }
                        if(rdtSize<0){
                            timeoutCount++;
                        }
                        Log.d("mark0507", "RDT_Read -> " + String.valueOf(rdtSize));
                        // Done when the total reaches the expected size. For example, with a size
                        // of 250,000, reads of 102,400, 102,400 and 45,200 finish on the third
                        // read and start playback on the UI thread.
                        if(rdtReadSize>=vidoeSize) {
                            Log.d("mark0507", "noti, rdt read completed.");
                            ABC_RDT_VideoPlayerActivity.this.runOnUiThread(new Runnable(){

                                @Override
                                public void run() {
                                    playLocalFile();
                                }});
                            break;
                        }
                        // The count is never reset, so the 11th negative result stops the loop
                        // even if good reads happened in between.
                        if(timeoutCount>10) {
                            Log.d("mark0507", "RDT read timeout");
                            break;
                        }
                        if(getStopThreadSignal) {
                            Log.d("mark0507", "rdt thread stopped");
                            break;
                        }
                    }
                    try {
                        fout.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A partial file is removed after a timeout, a stop from onStop or a write
                    // failure, so a later visit does not play it as a finished file.
                    if(timeoutCount>10||getStopThreadSignal){
//未完成，删除不完整的文件
                        new File(localPath).delete();
                        Log.d("mark0507", "delete the incompleted file " + localPath);
                    }
                    closeRDT();
                    Log.d("mark0507", "info, thread rdt read exit");
                    return;
                }
            }).start();

//show speed and progress
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        final int oldValue=rdtReadSize;
                        try {
                            Thread.sleep(1 * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                        ABC_RDT_VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView tvNetSpeed = (TextView) findViewById(R.id.tv1805071036);
                                TextView tvNetSize = (TextView) findViewById(R.id.tv1805071045);
                                ProgressBar progressBar = (ProgressBar)findViewById(R.id.pb1805071136);
                                // Example: size 5,242,880 and 2,621,440 read give "2.50/5.00 MB"
                                // and 50 percent; 102,400 bytes in the last second show as 100.00.
                                double vedioDouble=1.0d*vidoeSize/1024/1024;
                                DecimalFormat df = new DecimalFormat("##0.00");
                                String vedioAsString=df.format(vedioDouble);
                                double rdtDouble=1.0d*rdtReadSize/1024/1024;
                                String rdtReadSizeAsString = df.format(rdtDouble);
                                double speedKBNum=1.0d*(rdtReadSize-oldValue)/1024;
                                String speedKBString = df.format(speedKBNum);
                                // The int cast truncates, so 49.9 shows as 49.
                                int percent=(int)(rdtDouble*100/vedioDouble);
                                Log.d("mark0507", "prepare progress " + String.valueOf(percent));
                                tvNetSize.setText(rdtReadSizeAsString + "/" + vedioAsString + " MB");
                                tvNetSpeed.setText(speedKBString + " kb/s" );
                                progressBar.setProgress(percent);
                            }
                        });


                        // The loop exits when the total reaches the size or the stop flag is set.
                        if (rdtReadSize >= vidoeSize) {
                            Log.d("mark0507", "noti, rdt show completed.");
                            break;
                        }
                        if (getStopThreadSignal){
                            Log.d("mark0507", "show process stopped");
                            break;
                        }
                    }
                    Log.d("mark0507", "info, thread interval show exit");
                }
                }).start();
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The added separator stops a sibling
     * such as "CameraVideoX" from matching the prefix, and an I/O error counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Setting mRID to -1 turns any later call into a no-op. The zero-size path, the read thread
     * (at its end or when the file cannot be opened) and onDestroy call this method.
     */
    private void closeRDT(){
        CamApplication app = (CamApplication) getApplication();
        if (app.selectedCamera.mRID >= 0) {
            RDTAPIs.RDT_Destroy(app.selectedCamera.mRID);
            app.selectedCamera.mRID = -1;
            Log.d("mark0507", "RDT_Destroy()");
        }
    }
    /**
     * Touches views, so it must run on the UI thread; the read thread reaches it through
     * runOnUiThread.
     */
    private void playLocalFile(){
        mVideoView = (VideoView)findViewById(R.id.vv1805071455);
        mMediaController = new MediaController(this);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setVideoURI(Uri.parse(localPath));
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.start();
        Log.d("mark0507", "start play " + localPath);
    }
}
