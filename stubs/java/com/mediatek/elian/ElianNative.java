// Stand-in for MediaTek's "Elian" one-key Wi-Fi config library (native): while a config runs,
// every stand-in camera that sees the given network joins it and announces its UID by UDP to port
// 8888 on the loopback address (see com.tutk.IOTC.StandInDevice.announce).
package com.mediatek.elian;

import com.tutk.IOTC.StandInDevice;

/**
 * Only the ssid reaches StandInDevice.announce; the password, custom data, type and
 * InitSmartConnection's arguments are ignored.
 */
public class ElianNative {
    private static Thread announcer;

    /** Nothing native to load here. */
    public static boolean LoadLib() {
        return true;
    }

    public static int InitSmartConnection(String target, int sendV1, int sendV4) {
        return 0;
    }

    /** Sends network ssid (and its password) to the cameras until StopSmartConnection. */
    public static synchronized int StartSmartConnection(String ssid, String password, String custom, byte type) {
        StopSmartConnection();
        announcer = StandInDevice.announce(ssid);
        return 0;
    }

    public static synchronized int StopSmartConnection() {
        if (announcer != null) {
            announcer.interrupt();
            announcer = null;
        }
        return 0;
    }
}
