/*
 * Browses the selected camera's SD card remotely and opens its videos and pictures. Each listing
 * is a request sent through app.selectedCamera with the current directory and index
 * (funcSendCmd_ls). The answer arrives later in receiveIOCtrlData, which replaces dirName and the
 * adapter rows on the UI thread. Menu items, row clicks and the next, pre and back buttons only
 * change currentDirectory and index, clear the rows and send a new request. The listener is
 * registered in onResume before the first request and removed in onPause, so replies only arrive
 * while the screen is in front.
 */
package com.norvomex.camera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvomex.camera.adapter.TFCardListNewAdapter;
import com.norvomex.camera.util.Utils;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

public class EventListDetailActivity3 extends AppCompatActivity implements IRegisterIOTCListener, AdapterView.OnItemClickListener, View.OnClickListener{
    /**
     * Names from the last listing reply with a positive count, in row order; onItemClick indexes
     * it by the clicked position and picks the action from the name's ending.
     */
    private String[] dirName;
    private ListView list;
    private TFCardListNewAdapter adapter;
    /**
     * Directory being listed. It always ends in "/", because it starts at video_url or image_url,
     * grows only by names ending in "/", and getLastDir also returns a trailing "/"; getLastDir
     * relies on that ending.
     */
    private String currentDirectory;
    private static final String video_url="/mnt/sd/video/";
    private static final String image_url="/mnt/sd/picture/";

    /**
     * Index sent with each listing request; it returns to 0 on every change of directory, and pre
     * never takes it below 0.
     */
    private int index;
    private Button pre;
    private Button next;
    private Button back_dir;
    private TextView dir;
    private TextView indexTV;
    /**
     * setProgressValue forwards to this dialog and does nothing while it is null.
     */
    private ProgressDialog progressDialog;
    public int current_download_file_total_size;
    public int current_download_file_size;
    public float current_download_file_progress;
    public String current_download_file_url= null;
    public boolean isDownLoadVideoCompletely=false;
    public byte[] select_image_file;
    private CamApplication app;
    private ImageButton menu;




    private TextView title;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.event_list_detail_activity_3_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.item1806131558) {
            searchType(1);
            return true;
        }else if(id == R.id.item1806131559){
            searchType(0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Case 1 lists image_url and case 0 lists video_url, each from index 0, with the rows cleared
     * until the reply comes; any other value only refreshes the two labels with the unchanged
     * state.
     */
    public void searchType(int sType){
        if(sType == 0){
            currentDirectory = video_url;
            index = 0;
            adapter.updateList(null);
            funcSendCmd_ls();
        }
        if(sType == 1){
            currentDirectory = image_url;
            index = 0;
            adapter.updateList(null);
            funcSendCmd_ls();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dir.setText(currentDirectory);
                indexTV.setText(String.valueOf(index));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_tf_card_video_list);
        app = (CamApplication) getApplication();
        app.selectedCamera.registerIOTCListener(this);


        adapter = new TFCardListNewAdapter(this,app);
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(this);

        pre = (Button)findViewById(R.id.pre);
        next = (Button)findViewById(R.id.next);
        back_dir = (Button)findViewById(R.id.back);
        pre.setOnClickListener(this);
        next.setOnClickListener(this);
        back_dir.setOnClickListener(this);
        // Starts at video_url, so the back button sees the start as a root.
        currentDirectory=video_url;

        dir = (TextView) findViewById(R.id.dir);
        dir.setText(currentDirectory);
        index=0;
        // The rows stay empty until onResume sends the first listing request; onCreate sends none
        // itself.
        adapter.updateList(null);

        indexTV = (TextView)findViewById(R.id.index);

    }

    @Override
    protected void onPause() {
        super.onPause();
        app.selectedCamera.unregisterIOTCListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.selectedCamera.registerIOTCListener(this);
        // Registering comes first so the reply to this request reaches receiveIOCtrlData.
        funcSendCmd_ls();

    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bitmap) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    /**
     * Packs the directory's bytes and the index into a request body and sends it as message type
     * 0xF1EE; receiveIOCtrlData handles the answer as type 0xF1EF.
     */
    private void funcSendCmd_ls(){
        Log.d("mark0115","ls arg("+currentDirectory+","+Integer. toString(index)+","+app.selectedCamera.mUID+")");
        byte[] content= AVIOCTRLDEFs.SMsgAVIoctrlListOfDirReq.parseContent(currentDirectory.getBytes(),index);
        app.selectedCamera.sendIOCtrl(0, 0xF1EE, content);
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] bytes) {
        Log.d("mark0115","ELDA3 recv IOCtrl "+Integer.toHexString(avIOCtrlMsgType));
        switch (avIOCtrlMsgType){
            // list-of-directory response
            case 0xF1EF:
                // The first 4 bytes are a little-endian count. Zero or a negative value only shows
                // "no more files" and leaves dirName unchanged.
                final int no = Packet.byteArrayToInt_Little(bytes, 0);
                if(no > 0){
                    byte[] name = new byte[bytes.length - 4];
                    System.arraycopy(bytes, 4, name, 0, name.length);
                    String text = new String(name);
                    // The rest of the reply is text. It is cut to the length Utils.EffectivePwdLen
                    // gives for those bytes and split on ';', so "a/;b.avi" becomes the two
                    // entries "a/" and "b.avi".
                    final String[] names = text.substring(0, Utils.EffectivePwdLen(name)).split("\\;");
                    // dirName, adapter and ListView changes are posted to the UI thread, so a click
                    // reads the names its row shows.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dirName = names;
                            adapter.updateList(dirName);
                            list.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    });

                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EventListDetailActivity3.this, "no more files", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A name ending in "/" is a subdirectory: "/mnt/sd/video/" plus "2018/" gives
        // "/mnt/sd/video/2018/", which is then listed from index 0. Names ending in anything but
        // "/", ".avi" or ".jpg" do nothing.
        if(dirName[position].endsWith("/")) {
            currentDirectory = currentDirectory + dirName[position] ;
            index = 0;
            adapter.updateList(null);
            funcSendCmd_ls();
            // onItemClick runs on the UI thread, so the labels are set directly here.
            dir.setText(currentDirectory);
            indexTV.setText(String.valueOf(index));
        }
        else if(dirName[position].endsWith(".avi")){
            String name = dirName[position];
            Log.d("mark0505","prepare show "+name);
            // The player gets the file name and its directory as separate extras.
            Intent intent = new Intent(this,ABC_RDT_VideoPlayerActivity.class);
            intent.putExtra("name",name); // video name
            intent.putExtra("path",currentDirectory); //video dir
            startActivity(intent);
        }
        else if(dirName[position].endsWith(".jpg")){
            // The image viewer gets the name as bytes under "ImageName" and the directory under
            // "absolutePath".
            select_image_file = dirName[position].getBytes();
             Intent mIntent = new Intent();
             Bundle mBundle = new Bundle();
             mBundle.putByteArray("ImageName", select_image_file);
             mBundle.putString("absolutePath",currentDirectory);
             mIntent.putExtras(mBundle);
             mIntent.setClass(EventListDetailActivity3.this, ImageViewActivity1.class);

             startActivity(mIntent);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.next:
                // No upper bound is checked here; the reply decides, and a count of zero or less
                // only shows the toast.
                index++;
                adapter.updateList(null);
                funcSendCmd_ls();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        indexTV.setText(""+index);
                    }
                });
                break;
            case R.id.pre:
                // At index 0, pre still re-sends the listing for index 0.
                if(index>0){
                    index--;
                }
                adapter.updateList(null);
                funcSendCmd_ls();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        indexTV.setText(""+index);
                    }
                });
                break;
            case R.id.back:
                // Back never leaves either root; the menu switches between the two roots instead.
                if((currentDirectory.equals(video_url)) || (currentDirectory.equals(image_url))){
                    return;
                }
                index = 0;
                currentDirectory = getLastDir(currentDirectory);
                adapter.updateList(null);
                funcSendCmd_ls();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dir.setText(currentDirectory);
                        indexTV.setText(String.valueOf(index));
                    }
                });
                break;
            default:
                break;
        }
    }


    /**
     * Lets other code refresh the view: it clears the rows and re-requests the current directory
     * at the current index.
     */
    public void deleteFileUpdateList(){
        adapter.updateList(null);
        funcSendCmd_ls();
    }

    /**
     * Rebuilds the parent directory from the path segments. "/mnt/sd/video/2018/" splits into "",
     * "mnt", "sd", "video", "2018", since split drops the trailing empty string. The loop joins
     * segments 1 to 3 and adds a final "/", giving "/mnt/sd/video/". The leading empty segment is
     * why the loop starts at 1.
     */
    public String getLastDir(String curDir){
        String[] s=curDir.split("/");
        StringBuilder result=new StringBuilder();
        for(int i=1;i<s.length-1;i++){
            result.append("/");
            result.append(s[i]);
        }
        result.append("/");
        return result.toString();
    }



    public void setProgressValue(int currentValue) {
        if (progressDialog != null)
            progressDialog.setProgress(currentValue);
    }

}
