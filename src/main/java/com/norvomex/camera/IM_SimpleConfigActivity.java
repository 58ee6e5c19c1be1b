/*
 * Runs the same camera search as its parent but sends the Wi-Fi name and password with SCLibrary
 * instead of the native smart connection. Only startChipConfig, stopChipConfig and onDestroy are
 * replaced, so the parent's onStart still runs the seconds counter and the LAN search. The UDP
 * listener, which the parent starts inside startChipConfig, is not started here. The library is
 * set up and started on each onStart, stopped in onStop and released in onDestroy.
 */
package com.norvomex.camera;

import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.realtek.simpleconfiglib.SCLibrary;

import java.util.List;

public class IM_SimpleConfigActivity extends IM_BelianConfigActivity {

    private SCLibrary scLib = new SCLibrary();

    @Override
    public void startChipConfig(String ssid, String password) {
        Log.d("mark1127","startChipConfig: START");
        scLib.rtk_sc_init();
        scLib.TreadMsgHandler = new MsgHandler();
        scLib.WifiInit(this);
        scLib.WifiStartScan();
        List<ScanResult> sr = scLib.WifiGetScanResults();
        Log.d("mark1129","get scanresult "+(sr==null?"null":String.valueOf(sr.size())));
        // This BSSID is passed to rtk_sc_set_bssid below. The SSID read next is only logged; the
        // one actually sent is the saved ssid argument.
        String bssid = scLib.getConnectedWifiBSSID();
        Log.d("mark1129","getConnectedWifiBSSID "+bssid);
        String ssidCode = scLib.getConnectedWifiSSID();
        Log.d("mark1129","getConnectedWifiSSID  "+ssidCode);
        scLib.rtk_sc_set_packet_type(false);

        SCLibrary.TotalConfigTimeMs = 12000;
        SCLibrary.OldModeConfigTimeMs = 0;
        SCLibrary.ProfileSendRounds = 1;
        SCLibrary.ProfileSendTimeIntervalMs = 1000;
        SCLibrary.PacketSendTimeIntervalMs = 0;
        // Only this manufacturer and model gets a 10 ms gap between packets; all other phones send
        // with no gap.
        if(Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("G9008")){
            SCLibrary.PacketSendTimeIntervalMs = 10;
        }
        SCLibrary.EachPacketSendCounts = 1;

        Log.d("mark1129","wifiGetIpInt "+String.valueOf(scLib.WifiGetIpInt()));

        scLib.rtk_sc_reset();
        scLib.rtk_sc_set_default_pin("57289961");
        scLib.rtk_sc_set_pin(null);
        scLib.rtk_sc_set_ssid(ssid);
        scLib.rtk_sc_set_password(password);
        scLib.rtk_sc_set_bssid(bssid);
        scLib.rtk_sc_start("","");
        Log.d("mark1128","startChipConfig: END," +
                bssid+","+ssidCode);
    }

    @Override
    public void stopChipConfig() {
        Log.d("mark1127","stopChipConfig: START");
        scLib.rtk_sc_stop();
        Log.d("mark1128","stopChipConfig: END");
    }

    /**
     * Receives the library's messages and only logs their what code.
     */
    private class MsgHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("mark1128","handler msg 0x"+Integer.toHexString(msg.what));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scLib.rtk_sc_exit();
        Log.d("mark1129","rtk_sc_exit");
    }
}
