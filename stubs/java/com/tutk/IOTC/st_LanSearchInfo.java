// Stand-in for a LAN search result of the vendor's native P2P camera SDK (Camera.SearchLAN()).
package com.tutk.IOTC;

public class st_LanSearchInfo {
    public byte[] UID;
    public byte[] IP;
    public int port;

    public st_LanSearchInfo(byte[] uid, byte[] ip, int port) {
        this.UID = uid;
        this.IP = ip;
        this.port = port;
    }
}
