/*
 * Finds cameras after Wi-Fi setup and lets the user add one. onStart resets the list and starts a
 * seconds counter, an active LAN search through the IOTC APIs and, via startChipConfig, a UDP
 * listener on port 8888, then starts the native smart-connection broadcast with the saved Wi-Fi
 * name and password. onStop interrupts the threads and calls stopChipConfig. Both searches post
 * rows into arrayList on the UI thread, and tapping a row stores that camera with the default
 * password, broadcasts it and opens MainActivity. Subclasses replace startChipConfig and
 * stopChipConfig to use another setup library.
 */
package com.norvomex.camera;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norvomex.camera.camera.MyCamera;
import com.norvomex.camera.db.DatabaseManager;
import com.mediatek.elian.ElianNative;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_SearchDeviceInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IM_BelianConfigActivity extends AppCompatActivity {

    /**
     * Rows behind simpleAdapter, each a map with "uid" and "ip". Only the UI thread changes it,
     * and HashMap equality keeps identical rows out.
     */
    private ArrayList<Map<String,String>> arrayList = new ArrayList<>();
    private ArrayList<String> uidsBroadcast = new ArrayList<>();
    private SimpleAdapter simpleAdapter;
    private TimerThread ttTimeCount;
    private LanSearchThread ttLanSearch;
    private UdpListenThread ttUdpListen;
    /**
     * Shared with stopChipConfig, so closing it from the UI thread can end a receive that is
     * blocked in UdpListenThread.
     */
    private DatagramSocket datagramSocket;
    private boolean libLoaded;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im__belian_config);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        simpleAdapter = new SimpleAdapter(this,arrayList,R.layout.im_belian_config_list_item_uid_ip,
                new String[]{"uid","ip"},
                new int[]{R.id.tv1806121358,R.id.tv1806121359});
        ListView listView = (ListView)findViewById(R.id.lv1806121355);
        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String uid=arrayList.get(i).get("uid");
                String name="Camera";

                // Every camera added from this list gets the name "Camera" and the same default
                // view password from resources.
                String password = getString(R.string.static_default_password);

                addCamera(uid,name,password);
            }
        });
    }

    private void addCamera(String UID,String dName,String vPassword){
        boolean isExist = false;
        // The UID match ignores case, so a UID already in the app's cameraList in other letter
        // case counts as present and nothing is written.
        for (MyCamera camera:((CamApplication)getApplication()).cameraList){
            if(UID.equalsIgnoreCase(camera.getUID())){
                isExist = true;
                break;
            }
        }

        if(isExist){
            Toast.makeText(this,R.string.warn_exist_wont_add,Toast.LENGTH_SHORT).show();
            return;
        }

        DatabaseManager dbManager = new DatabaseManager(this);
        // A return of -1 is taken as a write failure and ends in the RuntimeException below.
        long id = dbManager.addDevice(dName,UID,"","","admin",vPassword,3,0,0,"0:1:2:3:4:5:6:7:8:9:10:11");
        if(id!=-1) {

            Intent it = new Intent();
            // The broadcast carries the new row id together with the device's fields under the
            // keys below.
            Bundle bundle = new Bundle();
            bundle.putLong("db_id", id);
            bundle.putString("dev_nickname", dName);
            bundle.putString("dev_uid", UID);
            bundle.putString("dev_name", "");
            bundle.putString("dev_pwd", "");
            bundle.putString("view_acc", "admin");
            bundle.putString("view_pwd", vPassword);
            bundle.putInt("video_quality", 0);
            bundle.putInt("camera_channel",0);
            bundle.putLong("function",0);
            bundle.putString("function_list","0:1:2:3:4:5:6:7:8:9:10:11");
            it.putExtras(bundle);
            it.setAction("add_device_broadcast");
            this.sendBroadcast(it);
            Intent it2=new Intent(this,MainActivity.class);
            startActivity(it2);
            // This activity is not finished here; its onStop stops the searches once MainActivity
            // covers it.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        }else{
            //should not happen as we already check the UID add before
            throw new RuntimeException("mark0408, db write error");
        }
    }





    @Override
    protected void onStart() {
        super.onStart();
        // Cleared on every start, so a returning user sees only cameras found in this round, the
        // seconds count from 0 again and the status line drops the last round's message.
        arrayList.clear();
        simpleAdapter.notifyDataSetChanged();
        uidsBroadcast.clear();
        TextView seconds = (TextView) findViewById(R.id.tv1806121524);
        seconds.setText("0");
        TextView status = (TextView) findViewById(R.id.tv1806121752);
        status.setText(R.string.belian_searching);
        // the layout gives both lines the same colour
        status.setTextColor(seconds.getTextColors());

        ttTimeCount = new TimerThread();
        ttTimeCount.start();

        ttLanSearch = new LanSearchThread();
        ttLanSearch.start();

        SharedPreferences preferences = getSharedPreferences("180612_saved_wifi",
                Context.MODE_PRIVATE);
        // Either value may be null when nothing was saved. startChipConfig then logs and skips the
        // broadcast start, while the listener and the searches keep running.
        String ssid=preferences.getString("ssid",null);
        String password = preferences.getString("password",null);

        startChipConfig(ssid,password);
    }

    public void startChipConfig(String ssid,String password){
        // The UDP listener starts before the library load, so passive replies are still collected
        // if loading fails.
        ttUdpListen = new UdpListenThread();
        ttUdpListen.start();
        libLoaded = ElianNative.LoadLib();
        if (!libLoaded) {
            Log.d("mark0612","Load lib error");
            return;
        }
        ElianNative.InitSmartConnection(null,0,1);
        if(ssid!=null&&password!=null){
            ElianNative.StartSmartConnection(ssid,password,"",(byte) 0x00);
            Log.d("mark0612","BeLian start...");
        }else{
            Log.d("mark0612","arg error");
        }

    }

    public void stopChipConfig(){
        // An interrupt alone does not wake a blocked DatagramSocket.receive. Closing the socket
        // makes receive throw, which breaks the listener's loop.
        ttUdpListen.interrupt();
        if(datagramSocket!=null){
            datagramSocket.close();
            datagramSocket=null;
            Log.d("mark0612","datagramSocket close");
        }
        // Without the library loaded no native call can run.
        if (libLoaded) {
            ElianNative.StopSmartConnection();
        }
        Log.d("mark0612","BeLian END");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The timer and LAN search end at their next interrupt check or sleep; the UDP listener
        // ends when stopChipConfig closes its socket.
        ttTimeCount.interrupt();
        ttLanSearch.interrupt();
        stopChipConfig();
    }

    /**
     * Polls the IOTC LAN search about once a second and adds each reported camera as an "Active
     * Search" row.
     */
    private class LanSearchThread extends Thread{
        @Override
        public void run() {
            super.run();
            Log.d("mark0612","LanSearchThread START");
            Log.d("mark0612","IOTC_Search_Device_Start -> "+ String.valueOf(IOTCAPIs.IOTC_Search_Device_Start(120000,1000)));
            while(!isInterrupted()){
                // Created fresh on each pass holding 10; after the call, a negative value in
                // resultCount[0] ends the loop.
                int[] resultCount = {10};
                st_SearchDeviceInfo[] uids =IOTCAPIs.IOTC_Search_Device_Result(resultCount,0);
                Log.d("mark0612","IOTC_Search_Device_Result -> " +String.valueOf(resultCount[0]));
                if(uids!=null) {
                    final ArrayList<Map<String,String>> items = new ArrayList<>();
                    for (st_SearchDeviceInfo info : uids) {
                        String uid = new String(info.UID);
                        String ip = new String(info.IP);
                        Map<String,String> item = new HashMap<>();
                        item.put("uid",uid);
                        item.put("ip","Active Search - "+ip);
                        items.add(item);
                        Log.d("mark0612","IOTC_Search_Device_Result -> "+uid+" "+ip);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter's rows change on the UI thread only. A camera that
                            // answers again is not listed twice.
                            for (Map<String,String> item : items) {
                                if (!arrayList.contains(item)) {
                                    arrayList.add(item);
                                }
                            }
                            simpleAdapter.notifyDataSetChanged();
                        }
                    });
                }
                if(resultCount[0]<0){
                    break;
                }
                // An interrupt during sleep throws and clears the interrupt flag, so this break,
                // not the while check, usually ends the loop; IOTC_Search_Device_Stop still runs
                // afterwards.
                try {
                    Thread.sleep(1000);
                }catch (Exception e){
                    e.printStackTrace();
                    break;
                }
            }
            Log.d("mark0612","IOTC_Search_Device_Stop -> "+ String.valueOf(IOTCAPIs.IOTC_Search_Device_Stop()));
            Log.d("mark0612","LanSearchThread END");
        }
    }

    private class UdpListenThread extends Thread{
        @Override
        public void run() {
            super.run();
            // Holds at most 26 bytes; the extra bytes of a longer datagram are dropped, and the
            // check below accepts only texts of exactly 26 characters.
            byte[] buffer = new byte[26];
            DatagramPacket receivedPacket = new DatagramPacket(buffer,buffer.length);
            final DatagramSocket socket;
            try {
                // The local copy lets the end of run close the socket even after stopChipConfig
                // has set the field to null.
                socket = datagramSocket = new DatagramSocket(8888);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            try {
                // If no datagram arrives for 120000 ms, receive throws SocketTimeoutException and
                // the loop breaks, so passive search ends two minutes after the last packet.
                datagramSocket.setSoTimeout(120000);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            Log.d("mark0612","UdpListenThread START");

            while(!isInterrupted()){
                Log.d("mark0612","udp listen receiving...");
                try {
                    datagramSocket.receive(receivedPacket);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                Log.d("mark0612","udp listen received");
                String s = new String(buffer,0,receivedPacket.getLength());
                Log.d("mark0612","udp listen resp: "+ s +" len:"+String.valueOf(s.length()));
                if(s.length()==26){
                    // Characters 5 to 24 are taken as the 20-character UID; the first five and the
                    // last one are skipped.
                    String uid = s.substring(5,25);

                    final Map<String,String> item = new HashMap<>();
                    item.put("uid",uid);
                    item.put("ip","Passive Search");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // HashMap equality compares uid and ip, so a camera that announces
                            // itself again is not listed twice. The adapter's rows change on the
                            // UI thread only.
                            if(!arrayList.contains(item)) {
                                arrayList.add(item);
                            }else {
                                return;
                            }
                            simpleAdapter.notifyDataSetChanged();
                            TextView status = (TextView)findViewById(R.id.tv1806121752);
                            status.setText("Please select your camera from the list below");
                            // Only a passive announcement turns the status green; rows from the
                            // active search leave the status text as it is.
                            status.setTextColor(Color.GREEN);

                        }
                    });
                    Log.d("mark0612","passive search add "+uid);

                }

            }

            // A stop that came before the socket was open could not close it, and port 8888 would stay taken.
            socket.close();
            Log.d("mark0612","UdpListenThread END");

        }
    }

    /**
     * Keeps the count in the label, not in a field, and parses the shown text on each tick;
     * onStart's reset to "0" is what restarts the count.
     */
    private class TimerThread extends Thread{
        @Override
        public void run() {
            super.run();
            Log.d("mark0612","TimerThread START");
            while(!isInterrupted()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView seconds = (TextView) findViewById(R.id.tv1806121524);
                        int time = Integer.valueOf(seconds.getText().toString()).intValue();
                        time++;
                        seconds.setText(String.valueOf(time));
                        // From the 121st second on, every tick rewrites the timeout message in
                        // red; the counting itself goes on until the thread is interrupted.
                        if(time>120) {
                            TextView status = (TextView) findViewById(R.id.tv1806121752);
                            status.setText("Timeout, please try cable connection way");
                            status.setTextColor(Color.RED);
                        }
                    }
                });
                try {
                    // As in the LAN search, an interrupt during sleep lands in the catch, and this
                    // break ends the loop.
                    Thread.sleep(1000);
                }catch (Exception e){
                    e.printStackTrace();
                    break;
                }

            }
            Log.d("mark0612","TimerThread END");
        }
    }



}
