// Stand-in for a device search result of the vendor's native P2P camera SDK
// (IOTCAPIs.IOTC_Search_Device_Result): UID holds exactly the 20 UID bytes, IP the address text.
package com.tutk.IOTC;

public class st_SearchDeviceInfo {
    public byte[] UID;
    public byte[] IP;
    public int port;

    public st_SearchDeviceInfo(byte[] uid, byte[] ip, int port) {
        this.UID = uid;
        this.IP = ip;
        this.port = port;
    }
}
