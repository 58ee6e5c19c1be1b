// Stand-in for the session layer of the vendor's native P2P camera SDK: a session joins the app to
// one stand-in camera (StandInDevice) of the camera folder, found by UID; the LAN device search
// reports the cameras of that folder.
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class IOTCAPIs {
    private static final int BAD_SESSION_ID = -1, UNKNOWN_DEVICE = -2, NOT_SEARCHING = -3, SEARCH_ENDED = -4;

    static final String LAN_IP = "127.0.0.1";
    static final int LAN_PORT = 32761;

    private static final AtomicInteger nextSid = new AtomicInteger();
    private static final Map<Integer, StandInDevice> sessions = new ConcurrentHashMap<>();
    private static Set<String> searchReported;
    private static long searchEnd;

    /** A free session id for IOTC_Connect_ByUID_Parallel. */
    public static int IOTC_Get_SessionID() {
        return nextSid.getAndIncrement();
    }

    /** Opens session sid to the camera uid; returns sid, or a negative code for an unknown UID. */
    public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        if (sid < 0) {
            return BAD_SESSION_ID;
        }
        StandInDevice device = uid == null ? null : StandInDevice.find(uid);
        if (device == null) {
            return UNKNOWN_DEVICE;
        }
        sessions.put(sid, device);
        return sid;
    }

    /** Closes the session with its AV and RDT channels. */
    public static int IOTC_Connect_Stop_BySID(int sid) {
        sessions.remove(sid);
        AVAPIs.closeSession(sid);
        RDTAPIs.closeSession(sid);
        return 0;
    }

    static StandInDevice device(int sid) {
        return sessions.get(sid);
    }

    /**
     * intervalMs is ignored here. The real SDK sends its search broadcasts at that interval, while
     * this stub only notes the deadline. The camera folder is read again on each
     * IOTC_Search_Device_Result call.
     */
    public static synchronized int IOTC_Search_Device_Start(int timeoutMs, int intervalMs) {
        searchReported = new HashSet<>();
        searchEnd = System.currentTimeMillis() + timeoutMs;
        return 0;
    }

    /**
     * The cameras not yet reported in this search, at most count[0] of them; count[0] becomes their
     * number (negative once the search has ended). Null when there are none.
     */
    public static synchronized st_SearchDeviceInfo[] IOTC_Search_Device_Result(int[] count, int flag) {
        if (searchReported == null || System.currentTimeMillis() > searchEnd) {
            count[0] = searchReported == null ? NOT_SEARCHING : SEARCH_ENDED;
            return null;
        }
        List<st_SearchDeviceInfo> found = new ArrayList<>();
        for (StandInDevice d : StandInDevice.scan()) {
            if (found.size() < count[0] && searchReported.add(d.uid)) {
                found.add(new st_SearchDeviceInfo(d.uid.getBytes(StandardCharsets.US_ASCII),
                        LAN_IP.getBytes(StandardCharsets.US_ASCII), LAN_PORT));
            }
        }
        count[0] = found.size();
        return found.isEmpty() ? null : found.toArray(new st_SearchDeviceInfo[0]);
    }

    public static synchronized int IOTC_Search_Device_Stop() {
        searchReported = null;
        return 0;
    }

    /** Version of this stand-in, one byte a part: 1.0.0.0. */
    public static int IOTC_Get_Version(int[] version) {
        version[0] = 0x01000000;
        return 0;
    }
}
