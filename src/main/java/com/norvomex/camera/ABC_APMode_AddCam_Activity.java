/*
 * Adds a camera by joining the camera's own Wi-Fi access point. A scan finds an SSID starting with
 * "ib_" and uses the rest as the UID, and the phone joins that network. It then opens an IOTC
 * session and AV channel, asks the camera which Wi-Fi networks it sees, and lets the user pick one
 * and type its password. It sends those to the camera, waits for the camera to switch networks,
 * reconnects by UID, and finally stores and broadcasts the camera. Each processN step starts the
 * next only on success and reports its result in its own TextView. Broadcasts and dialogs run on
 * the main thread, the blocking steps run on worker threads, and uid, pwd, sid, cid and
 * respWifiBytes are fields shared along this chain.
 */
package com.norvomex.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norvomex.camera.camera.MyCamera;
import com.norvomex.camera.db.DatabaseManager;
import com.norvomex.camera.util.Utils;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * AP模式添加摄像机
 */

public class ABC_APMode_AddCam_Activity extends Activity {
    /**
     * Set by WifiScanReceiver from the access point's SSID and read by steps 3, 8 and 9; nickname
     * and pwd are filled at the same moment with fixed values.
     */
    private String uid;
    private String nickname;
    private String pwd;

    /**
     * Session ID from IOTC_Connect_ByUID_Parallel; -1 means no open session, which
     * disconnectCamera checks before stopping it and restores afterwards.
     */
    private int sid = -1;
    /**
     * AV client channel from avClientStart2, used by steps 4 and 6 for their IO control exchanges;
     * -1 means none is open.
     */
    private int cid = -1;

    /**
     * Last step, run on the step 6 worker thread: stores the camera, then shows success and sleeps
     * one second so the line is visible before MainActivity starts. An interrupted sleep returns
     * without navigating. When addCamera finds a duplicate UID it only shows a toast, and this
     * method still shows success and navigates.
     */
    private void process9_add_to_app() {
        addCamera(uid, nickname, pwd);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView tv = (TextView)findViewById(R.id.textView9);
                final String str = getString(R.string.ap_process9_add_camera_to_app) + getString(R.string.ap_process_rst_success);
                tv.setTextColor(Color.BLACK);
                tv.setText(str);
            }
        });
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("mark0309", "process9 wait 1 second failed");
            return;
        }
        Intent intent = new Intent(ABC_APMode_AddCam_Activity.this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Step 8 opens a fresh session to the same UID after the camera has had time to change
     * networks, only to prove it is reachable again. A negative sid is shown in red with its
     * number and ends the chain, so the camera is not added.
     */
    private void process8_reconnect() {
        final int sid0 = IOTCAPIs.IOTC_Get_SessionID();
        sid = IOTCAPIs.IOTC_Connect_ByUID_Parallel(uid, sid0);
        Log.d("mark0309", "reconnect -> " + String.valueOf(sid));
        // Copied so the Runnable shows the value from this call even if sid is later reset by
        // disconnectCamera from onStop.
        final int argSid = sid;
        if (sid < 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final TextView tv = (TextView) findViewById(R.id.textView18);
                    final String stepText = getString(R.string.ap_process8_reconnect_camera);
                    final String resultText = getString(R.string.ap_process_rst_failed);
                    final String errorText = " " + String.valueOf(argSid);
                    tv.setText(stepText + resultText + errorText);
                    tv.setTextColor(Color.RED);
                }
            });
        } else {
            // Only reachability was needed, so the session is closed at once before the camera is
            // stored.
            IOTCAPIs.IOTC_Connect_Stop_BySID(sid);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final TextView tv = (TextView) findViewById(R.id.textView18);
                    final String stepText = getString(R.string.ap_process8_reconnect_camera);
                    final String resultText = getString(R.string.ap_process_rst_success);
                    tv.setText(stepText + resultText);
                    tv.setTextColor(Color.BLACK);
                }
            });
            process9_add_to_app();
        }
    }

    /**
     * Step 7 first closes the AV channel and session to the camera's access point. It then counts
     * from 60 down to 0 with one-second sleeps, which is 61 ticks or about a minute, showing the
     * remaining count before reconnecting. An interrupted sleep abandons the chain before step 8.
     */
    private void process7_wait_camera() {
        disconnectCamera();
        for (int i = 60; i >= 0; --i) {
            // The loop variable changes, so each Runnable gets its own final copy of the count to
            // display.
            final int argCnt = i;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final TextView tv = (TextView)findViewById(R.id.textView17);
                    tv.setText(getString(R.string.ap_process7_wait_camera_switch_wifi) + String.valueOf(argCnt));
                    tv.setTextColor(Color.BLACK);
                }
            });
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("mark0309", "count down broke");
                return;
            }
        }
        process8_reconnect();
    }

    /**
     * Raw reply to step 4's list request, reread by step 6 to recover the mode and connect bytes
     * of the chosen network, so step 4 must fill it first. Both steps parse it as a 4-byte count
     * followed by 36-byte records: a 32-byte NUL-padded name, then one byte each for mode,
     * connect, ch and softap.
     */
    private byte[] respWifiBytes;
    /**
     * Step 6 looks for a scanned record whose name equals wifiName and sends a set request built
     * from it. The name field in the password dialog is editable, so a typed name that matches no
     * record sends nothing and leaves textView16 unchanged.
     */
    private void process6_send_wifi_info(String wifiName, String wifiPassword) {
        int wifiCount = CamApplication.bytesToInt(respWifiBytes, 0);
        // The second condition caps parsing at the buffer end whatever the count says. With 1024
        // bytes, record 27 ends at 27*36+40 = 1012, while record 28 would need 1048, so at most 28
        // records are read.
        for (int i = 0; i < wifiCount && i * 36 + 40 <= respWifiBytes.length; ++i) {
            // Records start after the 4-byte count: record 2 starts at 76, its name spans 76..107,
            // and mode, connect, ch and softap sit at 108..111.
            int pos = i * 36 + 4;
            String name = new String(respWifiBytes, pos, 32);
            pos += 32;
            byte mode = respWifiBytes[pos++];
            byte connect = respWifiBytes[pos++];
            byte ch = respWifiBytes[pos++];
            byte softap = respWifiBytes[pos++];
            // Cutting at the first NUL keeps the padding out of the comparison with wifiName.
            int nameEnd = name.indexOf((char)0);
            if (nameEnd != -1) {
                name = name.substring(0, nameEnd);
            }
            if (!name.equals(wifiName)) {
                continue;
            }
            // Payload layout: name bytes from offset 0, password bytes from 32 cut to at most 32
            // bytes, mode at 64, connect at 65, and the rest left zero.
            byte[] data = new byte[76];
            System.arraycopy(name.getBytes(), 0, data, 0, name.getBytes().length);
            System.arraycopy(wifiPassword.getBytes(), 0, data, 32, Math.min(wifiPassword.getBytes().length, 32));
            data[64] = mode;
            data[65] = connect;
            int ret = AVAPIs.avSendIOCtrl(cid, 0x0342, data, data.length); // set wifi request
            Log.d("mark0614", "set wifi cmd -> " + String.valueOf(ret));
            int tryCnt = 0;
            // A failed send is retried once a second; tryCnt reaches 4 on the fourth retry and
            // breaks, so at most five sends are made. The reply is awaited even if every send
            // failed.
            while (ret < 0) {
                Log.d("mark0504", "try request again");
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ret = AVAPIs.avSendIOCtrl(cid, 0x0342, data, data.length); // set wifi request
                Log.d("mark0614", "retry set wifi cmd -> " + String.valueOf(ret));
                tryCnt += 1;
                if (tryCnt > 3) {
                    break;
                }
            }
            Log.d("mark0309", "req set wifi [" + name + "," + ch + "," + softap + "," + mode + "," + connect + "] -> " + String.valueOf(ret));

            int[] outIoType = {0};
            byte[] outData = new byte[1024];
            // Waits for one reply with a timeout argument of 10000; the first four bytes of its
            // payload hold the result code.
            ret = AVAPIs.avRecvIOCtrl(cid, outIoType, outData, outData.length, 10000);
            int wifiRst = CamApplication.bytesToInt(outData, 0);
            Log.d("mark0309", "resp set wifi " + Integer.toHexString(outIoType[0]) + " -> " + String.valueOf(ret) + " => " + String.valueOf(wifiRst));

            Boolean isOK = false;
            // Success needs a positive length, the set-wifi response type and a zero result code.
            // Anything else, including a timeout, is shown in red and the chain stops here.
            if (ret > 0 && outIoType[0] == 0x0343 && wifiRst == 0) {
                isOK = true;
            }
            if (isOK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final TextView tv = (TextView)findViewById(R.id.textView16);
                        final String stepText = getString(R.string.ap_process6_send_wifi_info);
                        final String resultText = getString(R.string.ap_process_rst_success);
                        tv.setText(stepText + resultText);
                        tv.setTextColor(Color.BLACK);
                    }
                });
                // Continues on this same worker thread, which then blocks through step 7's
                // countdown.
                process7_wait_camera();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final TextView tv = (TextView)findViewById(R.id.textView16);
                        final String stepText = getString(R.string.ap_process6_send_wifi_info);
                        final String resultText = getString(R.string.ap_process_rst_failed);
                        tv.setText(stepText + resultText);
                        tv.setTextColor(Color.RED);
                    }
                });
            }
        }
    }

    /**
     * Step 5 lists the names from step 4 in a dialog; picking one opens a second dialog with the
     * name prefilled and focus on the password field. Both dialogs run on the main thread, so
     * confirming starts step 6 on a new thread, because that step blocks on network calls and
     * sleeps.
     */
    private void process5_choose_wifi_input_password(ArrayList<String> candidateList) {
        final String[] wifiNames = new String[candidateList.size()];
        candidateList.toArray(wifiNames);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder listBuilder = new AlertDialog.Builder(ABC_APMode_AddCam_Activity.this);
                listBuilder.setTitle(R.string.ap_process5_alert_title_choose_wifi);
                listBuilder.setItems(wifiNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("mark0309", "select wifi " + wifiNames[which]);
                        inputPassword(wifiNames[which]);
                    }

                    private void inputPassword(String apName) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ABC_APMode_AddCam_Activity.this);
                        builder.setTitle(R.string.ap_process5_alert_title_input_pwd);
                        LayoutInflater inflater = LayoutInflater.from(ABC_APMode_AddCam_Activity.this);
                        View view = inflater.inflate(R.layout.layout_dialog_input_wifi_password, null);
                        builder.setView(view);
                        final EditText nameText = (EditText) view.findViewById(R.id.editText4);
                        final EditText pwdText = (EditText) view.findViewById(R.id.editText6);
                        pwdText.requestFocus();
                        nameText.setText(apName);
                        builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String argWifiName = nameText.getText().toString();
                                final String argWifiPswd = pwdText.getText().toString();
                                Log.d("mark0309", "input pswd of " + argWifiName);
                                // The click handler already runs on the main thread, so this
                                // Runnable executes immediately.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final TextView tv = (TextView) findViewById(R.id.textView15);
                                        final String str = getString(R.string.ap_process5_choose_wifi);
                                        // Both fields must be non-empty, so an empty password, as
                                        // an open network would have, is reported in red and
                                        // nothing is sent.
                                        if (argWifiPswd.isEmpty() || argWifiName.isEmpty()) {
                                            tv.setText(str + getString(R.string.ap_process5_rst_wifi_info_wrong));
                                            tv.setTextColor(Color.RED);
                                        } else {
                                            tv.setText(str + argWifiName);
                                            tv.setTextColor(Color.BLACK);
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    process6_send_wifi_info(argWifiName, argWifiPswd);
                                                }
                                            }).start();
                                        }
                                    }
                                });
                            }
                        });
                        builder.show();
                    }
                });
                listBuilder.show();
            }
        });
    }

    /**
     * Step 4 runs on a worker thread. It sends the list request with a zeroed 4-byte payload, then
     * receives replies with a timeout argument of 1000 and adds the names from every list response
     * to candidateList.
     */
    private void process4_camera_scan_wifi() {
        byte[] data = new byte[4];
        int ret = AVAPIs.avSendIOCtrl(cid, 0x0340, data, data.length); // list wifi request
        Log.d("mark0309", "send wifi req -> " +  String.valueOf(ret));

        int[] outIoType = {0};
        respWifiBytes = new byte[1024];
        ArrayList<String> candidateList = new ArrayList<>();
        // i counts failed receives starting from -1, so giving up takes 12 failures, each followed
        // by a one-second sleep; wifiCount stays -1 until a list response has been parsed.
        int i = -1, wifiCount = -1;
        do {
            ret = AVAPIs.avRecvIOCtrl(cid, outIoType, respWifiBytes, respWifiBytes.length, 1000);
            Log.d("mark0309", "resp wifi resp -> " + Integer.toHexString(outIoType[0]) + " => " + String.valueOf(ret));
            // In a do-while, continue jumps to the loop condition. Before anything is parsed,
            // wifiCount < 0 keeps retrying up to the limit. After a parse, the next empty receive
            // ends the loop once its sleep is over, while replies of another type with a positive
            // ret keep it going.
            if (ret <= 0 || outIoType[0] != 0x0341) { // list wifi response
                try {
                    Thread.sleep(1000);
                    i += 1;
                    if (i > 10) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                continue;
            }

            // process data
            wifiCount = CamApplication.bytesToInt(respWifiBytes, 0);
            Log.d("mark0309", "resp wifi resp.count = " + String.valueOf(wifiCount));
            // Same record layout and buffer bound as in process6.
            for (int j = 0; j < wifiCount && j * 36 + 40 <= respWifiBytes.length; ++j) {
                int pos = j * 36 + 4;
                String name = new String(respWifiBytes, pos, 32);
                pos += 32;
                byte mode = respWifiBytes[pos++];
                byte connect = respWifiBytes[pos++];
                byte ch = respWifiBytes[pos++];
                byte softap = respWifiBytes[pos++];
                int nameEnd = name.indexOf((char)0);
                if (nameEnd != -1) {
                    name = name.substring(0, nameEnd);
                }
                candidateList.add(name);
                Log.d("mark0309", "resp wifi resp.item : " + "[" + name + "," + ch + "," + softap + "," + mode + "," + connect + "]");
            }
        } while (ret > 0 || wifiCount < 0);

        // The count comes from the last parsed response; zero, or -1 when none arrived, shows not
        // found and ends the chain.
        final int argCount = wifiCount;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (argCount <= 0) {
                    final TextView tv = (TextView)findViewById(R.id.textView14);
                    final String stepText = getString(R.string.ap_process4_camera_search_wifi);
                    final String resultText = getString(R.string.ap_process_rst_not_found);
                    tv.setTextColor(Color.RED);
                    tv.setText(stepText + resultText);
                } else if (argCount > 0) {
                    final TextView tv = (TextView)findViewById(R.id.textView14);
                    final String stepText = getString(R.string.ap_process4_camera_search_wifi);
                    final String resultText = String.format(getString(R.string.ap_process4_rst_found_wifi), String.valueOf(argCount));
                    tv.setTextColor(Color.BLACK);
                    tv.setText(stepText + resultText);
                }
            }
        });
        if (wifiCount <= 0) {
            return;
        }
        process5_choose_wifi_input_password(candidateList);
    }

    /**
     * Step 3 runs on a worker thread. It takes a session ID, connects to uid over it, and starts
     * an AV client as "admin" with pwd. Any negative result logs and returns, ending the chain,
     * but only an AV client failure is shown on screen. On success, step 4 runs on another new
     * thread.
     */
    private void process3_connect_camera() {
        Log.d("mark0308", "process3 in with " + uid);
        int[] outServeType = {-1};
        int[] nResend = {0};
        int gid = IOTCAPIs.IOTC_Get_SessionID();
        if (gid < 0) {
            Log.d("mark0308", "error, gid = " + String.valueOf(gid));
            return;
        }

        sid = IOTCAPIs.IOTC_Connect_ByUID_Parallel(uid, gid);
        if (sid < 0) {
            Log.d("mark0308", "error, sid = " + String.valueOf(sid));
            return;
        }

        cid = AVAPIs.avClientStart2(sid, "admin", pwd, 30, outServeType, 0, nResend);
        if (cid < 0) {
            Log.d("mark0308","error, cid = " + String.valueOf(cid));
            final int errCid = cid;
            // -20009 is the code this step reports as a wrong password; any other code is shown as
            // its number.
            if (errCid == -20009) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final TextView tv = (TextView)findViewById(R.id.textView12);
                        final String stepText = getString(R.string.ap_process3_connect_camera);
                        final String resultText = getString(R.string.ap_process3_rst_wrong_password);
                        tv.setText(stepText + resultText);
                        tv.setTextColor(Color.RED);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final TextView tv = (TextView)findViewById(R.id.textView12);
                        final String stepText = getString(R.string.ap_process3_connect_camera);
                        tv.setText(stepText + "error " + errCid);
                        tv.setTextColor(Color.RED);
                    }
                });
            }
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView tv = (TextView)findViewById(R.id.textView12);
                final String stepText = getString(R.string.ap_process3_connect_camera);
                final String resultText = getString(R.string.ap_process_rst_connected);
                tv.setText(stepText + resultText);
                tv.setTextColor(Color.BLACK);
            }
        });
        // next step
        new Thread(new Runnable() {
            @Override
            public void run() {
                process4_camera_scan_wifi();
            }
        }).start();
    }

    /**
     * Step 2 runs on the main thread from the scan receiver and needs an active Wi-Fi connection;
     * with no active network, or a non-Wi-Fi one, it logs and stops. If the phone is already on
     * apName, it marks the step connected and starts step 3. Otherwise it registers
     * WifiStateReceiver, which starts step 3 once connected, and asks the system to join the
     * network.
     */
    private void process2_connect_ap(String apName) {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null) {
            Log.d("mark0308", "error, network info null");
            return;
        }
        int type = info.getType();
        Log.d("mark0308", "info, network -> " + String.valueOf(type));
        if (type != ConnectivityManager.TYPE_WIFI) {
            Log.d("mark0308", "error, not wifi connection");
            return;
        }
        // current connect ap?
        WifiInfo currentWifi = wifiManager.getConnectionInfo();
        // Compares the current SSID, as returned by Utils.getSSID, with the bare name taken from
        // the scan result.
        if (Utils.getSSID(currentWifi.getSSID()).equals(apName)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("mark0308", "process2 -> already is ap");
                    final TextView tv = (TextView) findViewById(R.id.textView11);
                    final String text = tv.getText().toString() + getString(R.string.ap_process_rst_connected);
                }
            });
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final TextView tv = (TextView)findViewById(R.id.textView11);
                    final String stepText = getString(R.string.ap_process2_connect_ap);
                    final String resultText = getString(R.string.ap_process_rst_connected);
                    tv.setText(stepText + resultText);
                    tv.setTextColor(Color.BLACK);
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    process3_connect_camera();
                }
            }).start();
            return;
        }
        // connect until ok
        wifiStateReceiver = new WifiStateReceiver("\"" + apName + "\"");
        IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered before the network is enabled, so the connected broadcast that follows can
        // reach it.
        registerReceiver(wifiStateReceiver, intentFilter);
        // use configuration
        int netId = -1;
        List<WifiConfiguration> existNets = wifiManager.getConfiguredNetworks();
        // If several saved configurations share this SSID, the last one in the list is used.
        for (WifiConfiguration wifiCon : existNets) {
            if (wifiCon.SSID.equals("\"" + apName + "\"")) {
                netId = wifiCon.networkId;
            }
        }
        if (netId != -1) {
            // Passing true makes this the network to join; the result is not checked, and
            // WifiStateReceiver reports the connection.
            wifiManager.enableNetwork(netId, true);
            return;
        }
        // add new configuration
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + apName + "\"";
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        netId = wifiManager.addNetwork(conf);
        boolean isOK = wifiManager.enableNetwork(netId, true);
        Log.d("mark0308", "process2 -> start connecting to ap with new configuration => " + String.valueOf(isOK));
    }

    /**
     * Handles the results of the scan started in step 1. It takes the first SSID that starts with
     * "ib_" in any case and has exactly 20 characters after that prefix, 23 in total. Those 20
     * characters become uid, pwd gets the default password resource, and nickname becomes
     * "Camera".
     */
    public class WifiScanReceiver extends BroadcastReceiver {
        public WifiScanReceiver() {
            Log.d("mark0308", "receiver1 init");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("mark0308", "onReceive1 " + action);

            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> results = wifiManager.getScanResults();
                Log.d("mark0308", "resp, scan -> " + results.toString());
                Boolean isAPFound = false;
                String apName = null;
                for (ScanResult item : results) {
                    if (item.SSID.toLowerCase().startsWith("ib_")) {
                        Log.d("mark0614","find match wifi: " + item.SSID);
                    } else {
                        continue;
                    }
                    String left = item.SSID.substring(3);
                    if (left.length() != 20) {
                        continue;
                    }
                    uid = left;
                    pwd = getString(R.string.static_default_password);
                    nickname = "Camera";
                    apName = item.SSID;
                    isAPFound = true;

                    Log.d("mark0614","confirm found camera: " + uid);
                    break;
                }
                final Boolean argIsApFound = isAPFound;
                final String argApName = apName;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final TextView tv = (TextView)findViewById(R.id.textView10);
                        final String str = getString(R.string.ap_process1_scan_wifi);
                        String text = "";
                        if (argIsApFound) {
                            text = str + argApName;
                            tv.setTextColor(Color.BLACK);
                        } else {
                            text = str + getString(R.string.ap_process_rst_not_found);
                            tv.setTextColor(Color.RED);
                        }
                        tv.setText(text);
                        Log.d("mark0308", "process1 -> " + text);
                    }
                });

                // Unregistered after the first result set whether or not a camera was found, and
                // the field is nulled so onDestroy does not unregister it twice; a miss leaves the
                // screen on not found, with no new scan.
                unregisterReceiver(wifiScanReceiver);
                wifiScanReceiver = null;
                if (isAPFound) {
                    process2_connect_ap(apName);
                }
            }
        }
    }

    /**
     * Ignores other networks and states until a broadcast reports apName, quoted, as CONNECTED. It
     * then unregisters itself, nulls its field so onDestroy skips it, and starts step 3 on a new
     * thread.
     */
    public class WifiStateReceiver extends BroadcastReceiver {
        private String apName = null;

        public WifiStateReceiver(String apName) {
            Log.d("mark0308", "receiver2 init");
            this.apName = apName;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo.State state;
            String action = intent.getAction();
            Log.d("mark0308", "onReceive2 " + action);
            // Broadcasts without network info are ignored, and the receiver keeps waiting.
            Parcelable parc = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (parc != null) {
                NetworkInfo info = (NetworkInfo) parc;
                String name = info.getExtraInfo();
                state = info.getState();
                Log.d("mark0308", "state: " + name + "," + state.toString());
                if (apName.equals(name) && state == NetworkInfo.State.CONNECTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final TextView tv = (TextView)findViewById(R.id.textView11);
                            final String stepText = getString(R.string.ap_process2_connect_ap);
                            final String resultText = getString(R.string.ap_process_rst_connected);
                            tv.setText(stepText + resultText);
                            tv.setTextColor(Color.BLACK);
                        }
                    });
                    unregisterReceiver(wifiStateReceiver);
                    wifiStateReceiver = null;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            process3_connect_camera();
                        }
                    }).start();
                }
            }
        }
    }

    private WifiManager wifiManager;
    private WifiScanReceiver wifiScanReceiver;
    private WifiStateReceiver wifiStateReceiver;

    /**
     * Step 1 runs on the main thread from onCreate and again from onRequestPermissionsResult. All
     * four location and Wi-Fi permissions must be granted; if any is missing, they are requested
     * with code 0 and the method returns, letting the callback retry. It turns Wi-Fi on if needed
     * and registers WifiScanReceiver before starting the scan, so the results broadcast reaches
     * it.
     */
    private void process1_search_wifi() {
        PackageManager packageManager = getPackageManager();
        int check[] = new int[4];
        check[0] = packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, "com.norvomex.camera");
        check[1] = packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, "com.norvomex.camera");
        check[2] = packageManager.checkPermission(Manifest.permission.CHANGE_WIFI_STATE, "com.norvomex.camera");
        check[3] = packageManager.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, "com.norvomex.camera");
        Log.d("mark0308", "permission check 1: " + Integer.toString(check[0]) + "/" + Integer.toString(check[1]) + "/" + Integer.toString(check[2]) + "/" + Integer.toString(check[3]));
        if (check[0] != PackageManager.PERMISSION_GRANTED
                || check[1] != PackageManager.PERMISSION_GRANTED
                || check[2] != PackageManager.PERMISSION_GRANTED
                || check[3] != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.CHANGE_WIFI_STATE,
                                    Manifest.permission.ACCESS_WIFI_STATE};
            ActivityCompat.requestPermissions  (this, permissions, 0);
            Log.d("mark0308", "error, no permission");
            return;
        }
        wifiManager = (WifiManager) getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Log.d("mark0308", "info, wifi -> " + wifiInfo.toString());
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        wifiScanReceiver = new WifiScanReceiver();
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiScanReceiver, intentFilter);
        // The return value is only logged; if no results broadcast arrives, the chain never goes
        // past step 1.
        boolean isOK = wifiManager.startScan();
        Log.d("mark0308","scan start -> " + String.valueOf(isOK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_ap_addcam);
        // keep screen lighting
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // search camera ap
        process1_search_wifi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen closes any AV channel and session left open by step 3.
        disconnectCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A receiver whose broadcast never came is still registered.
        if (wifiScanReceiver != null) {
            unregisterReceiver(wifiScanReceiver);
        }
        if (wifiStateReceiver != null) {
            unregisterReceiver(wifiStateReceiver);
        }
    }

    /**
     * The AV client is stopped before its session, and each ID is reset to -1, so later calls,
     * such as onStop after step 7, do nothing.
     */
    private void disconnectCamera() {
        if (cid >= 0) {
            AVAPIs.avClientStop(cid);
            cid = -1;
        }
        if (sid >= 0) {
            IOTCAPIs.IOTC_Connect_Stop_BySID(sid);
            sid = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Boolean permitted = true;
        List<Integer> permitList = new ArrayList<>();
        // Any denied permission blocks the search. An empty grantResults leaves permitted true, so
        // step 1 runs again, re-checks, and requests again if permissions are still missing.
        for (int i : grantResults) {
            permitList.add(i);
            if (i != PackageManager.PERMISSION_GRANTED) {
                permitted = false;
            }
        }
        Log.d("mark0308", "code:" + Integer.toString(requestCode) + "," + Arrays.asList(permissions) + "," + permitList);
        if (permitted) {
            process1_search_wifi();
        } else {
            Log.d("mark0308", "error, permission not allowed by user");
        }
    }

    /**
     * Runs on the step 6 worker thread. A UID already in app.cameraList, compared ignoring case,
     * only shows a toast. Otherwise the device is inserted with account "admin", the camera
     * password as view password and a fixed function list, and an insert returning -1 throws,
     * ending that thread. On success, "add_device_broadcast" carries the new values to listeners.
     */
    private void addCamera(String uid, String nickname, String pwd) {
        // 校验UID重复
        CamApplication app = (CamApplication) (ABC_APMode_AddCam_Activity.this.getApplication());
        Boolean exist = false;
        for (MyCamera cam : app.cameraList) {
            if (uid.equalsIgnoreCase(cam.getUID())) {
                exist = true;
                break;
            }
        }
        if (exist) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ABC_APMode_AddCam_Activity.this, R.string.warn_exist_wont_add, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // 将它插入到数据库中
        DatabaseManager manager = new DatabaseManager(ABC_APMode_AddCam_Activity.this);
        long id = manager.addDevice(nickname, uid, "", "", "admin", pwd, 3, 0, 0L, "0:1:2:3:4:5:6:7:8:9:10:11");
        if (id == -1) {
            throw new RuntimeException("mark0408, db write error");
        }
        // 发送新摄像机更新广播
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // db_id lets receivers of the broadcast find the row just inserted.
        bundle.putLong("db_id", id);
        bundle.putString("dev_nickname", nickname);
        bundle.putString("dev_uid", uid);
        bundle.putString("dev_name", "");
        bundle.putString("dev_pwd", "");
        bundle.putString("view_acc", "admin");
        bundle.putString("view_pwd", pwd);
        bundle.putInt("video_quality", 0);
        bundle.putInt("camera_channel", 0);
        bundle.putLong("function", 0);
        bundle.putString("function_list", "0:1:2:3:4:5:6:7:8:9:10:11");
        intent.putExtras(bundle);
        intent.setAction("add_device_broadcast");
        sendBroadcast(intent);
    }
}
