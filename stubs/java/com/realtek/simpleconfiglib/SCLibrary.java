// Stand-in for Realtek's Simple Config one-key Wi-Fi config library: its Wi-Fi calls go to
// Android's WifiManager; while a config runs, every stand-in camera that sees the given network
// joins it and announces its UID by UDP to port 8888 on the loopback address (see
// com.tutk.IOTC.StandInDevice.announce). The timing settings are kept but not needed here.
package com.realtek.simpleconfiglib;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.tutk.IOTC.StandInDevice;

import java.util.List;

/**
 * Only the ssid set with rtk_sc_set_ssid is used: rtk_sc_start hands it to StandInDevice.announce.
 * The password, PINs, BSSID, packet type and custom data are dropped, and rtk_sc_init does
 * nothing, whereas Realtek's library would use them to configure the cameras. Without an ssid,
 * rtk_sc_start only stops a config that is already running.
 */
public class SCLibrary {
    public static int TotalConfigTimeMs;
    public static int OldModeConfigTimeMs;
    public static int ProfileSendRounds;
    public static int ProfileSendTimeIntervalMs;
    public static int PacketSendTimeIntervalMs;
    public static int EachPacketSendCounts;

    /** Where the library would post its progress; this stand-in posts nothing. */
    public Handler TreadMsgHandler;

    private WifiManager wifi;
    private String ssid;
    private Thread announcer;

    public void rtk_sc_init() {}

    public void rtk_sc_exit() {
        rtk_sc_stop();
    }

    public void WifiInit(Context context) {
        wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void WifiStartScan() {
        if (wifi != null) {
            wifi.startScan();
        }
    }

    public List<ScanResult> WifiGetScanResults() {
        return wifi == null ? null : wifi.getScanResults();
    }

    private WifiInfo info() {
        return wifi == null ? null : wifi.getConnectionInfo();
    }

    /** The BSSID of the phone's network, "" when it reports none. */
    public String getConnectedWifiBSSID() {
        WifiInfo info = info();
        String bssid = info == null ? null : info.getBSSID();
        return bssid == null ? "" : bssid;
    }

    /** The SSID of the phone's network without quotes, "" when it reports none. */
    public String getConnectedWifiSSID() {
        WifiInfo info = info();
        String name = info == null ? null : info.getSSID();
        if (name == null || name.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        return name.replaceAll("^\"|\"$", "");
    }

    public int WifiGetIpInt() {
        WifiInfo info = info();
        return info == null ? 0 : info.getIpAddress();
    }

    public void rtk_sc_set_packet_type(boolean type) {}

    public void rtk_sc_reset() {
        rtk_sc_stop();
        ssid = null;
    }

    public void rtk_sc_set_default_pin(String pin) {}

    public void rtk_sc_set_pin(String pin) {}

    public void rtk_sc_set_ssid(String ssid) {
        this.ssid = ssid;
    }

    public void rtk_sc_set_password(String password) {}

    public void rtk_sc_set_bssid(String bssid) {}

    /** Sends the network set with rtk_sc_set_ssid to the cameras until rtk_sc_stop. */
    public synchronized void rtk_sc_start(String custom, String pin) {
        rtk_sc_stop();
        if (ssid != null) {
            announcer = StandInDevice.announce(ssid);
        }
    }

    public synchronized void rtk_sc_stop() {
        if (announcer != null) {
            announcer.interrupt();
            announcer = null;
        }
    }
}
