// Stand-in for the request definitions of the vendor's native P2P camera SDK: message type
// constants and the payload layouts (ints little-endian, text fields NUL-padded) of the requests
// the app sends. StandInDevice reads these same layouts.
package com.tutk.IOTC;

import java.util.Calendar;

/**
 * Only eight message-type constants are defined: the stream-control and motion-detection request
 * and response pairs. The only reply layouts are SWifiAp, STimeDay and SAvEvent, and SAvEvent
 * gives nothing but its 12-byte size. SMsgAVIoctrlSetTimeReq writes the month as Calendar.MONTH
 * plus one, so January is sent as 1.
 */
public class AVIOCTRLDEFs {
    public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ = 0x0320;
    public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP = 0x0321;
    public static final int IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ = 0x0322;
    public static final int IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP = 0x0323;
    public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ = 0x0324;
    public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP = 0x0325;
    public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ = 0x0326;
    public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP = 0x0327;

    /** ch int, then one value byte at 4. */
    private static byte[] chByte(int ch, byte value) {
        byte[] b = new byte[8];
        Packet.putInt(b, 0, ch);
        b[4] = value;
        return b;
    }

    /** name[64], dir[128]. */
    private static byte[] nameDir(byte[] name, byte[] dir) {
        byte[] b = new byte[192];
        Packet.putBytes(b, 0, name, 64);
        Packet.putBytes(b, 64, dir, 128);
        return b;
    }

    /** name[64]. */
    private static byte[] name64(byte[] name) {
        byte[] b = new byte[64];
        Packet.putBytes(b, 0, name, 64);
        return b;
    }

    public static class SMsgAVIoctrlDeviceInfoReq {
        public static byte[] parseContent() { return new byte[4]; }
    }

    public static class SMsgAVIoctrlSetPasswdReq {
        /** old[32], new[32]. */
        public static byte[] parseContent(String oldPwd, String newPwd) {
            byte[] b = new byte[64];
            Packet.putBytes(b, 0, oldPwd.getBytes(), 32);
            Packet.putBytes(b, 32, newPwd.getBytes(), 32);
            return b;
        }
    }

    public static class SMsgAVIoctrlSetStreamCtrlReq {
        public static byte[] parseContent(int ch, byte quality) { return chByte(ch, quality); }
    }

    public static class SMsgAVIoctrlGetStreamCtrlReq {
        public static byte[] parseContent(int ch) { return Packet.ints(ch, 0); }
    }

    public static class SMsgAVIoctrlSetMotionDetectReq {
        public static byte[] parseContent(int ch, int sensitivity, int a, int b) {
            return Packet.ints(ch, sensitivity, a, b);
        }
    }

    public static class SMsgAVIoctrlGetMotionDetectReq {
        public static byte[] parseContent(int ch) { return Packet.ints(ch, 0); }
    }

    public static class SMsgAVIoctrlSetRecordReq {
        public static byte[] parseContent(int ch, int mode) { return Packet.ints(ch, mode); }
    }

    public static class SMsgAVIoctrlGetRecordReq {
        public static byte[] parseContent(int ch) { return Packet.ints(ch, 0); }
    }

    public static class SMsgAVIoctrlListWifiApReq {
        public static byte[] parseContent() { return new byte[4]; }
    }

    public static class SMsgAVIoctrlSetWifiReq {
        /** ssid[32], password[32], mode, enctype, 10 reserved. */
        public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
            byte[] b = new byte[76];
            Packet.putBytes(b, 0, ssid, 32);
            Packet.putBytes(b, 32, password, 32);
            b[64] = mode;
            b[65] = enctype;
            return b;
        }
    }

    public static class SMsgAVIoctrlSetEnvironmentReq {
        public static byte[] parseContent(int ch, byte mode) { return chByte(ch, mode); }
    }

    public static class SMsgAVIoctrlSetVideoModeReq {
        public static byte[] parseContent(int ch, byte mode) { return chByte(ch, mode); }
    }

    public static class SMsgAVIoctrlFormatExtStorageReq {
        public static byte[] parseContent(int storage) { return Packet.ints(storage, 0); }
    }

    public static class SMsgAVIoctrlPtzCmd {
        public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
            return new byte[] { control, speed, point, limit, aux, channel, 0, 0 };
        }
    }

    public static class SMsgAVIoctrlGetTimeReq {
        public static byte[] parseContent() { return new byte[4]; }
    }

    public static class SMsgAVIoctrlSetTimeReq {
        /** type int, server[32] at 4, year, month (1..12), day, hour, minute, second ints at 36..56, zone at 60. */
        public static byte[] parseContent(int type, byte[] server, byte zone, Calendar c) {
            byte[] b = new byte[64];
            Packet.putInt(b, 0, type);
            Packet.putBytes(b, 4, server, 32);
            int[] f = { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND) };
            for (int i = 0; i < f.length; i++) {
                Packet.putInt(b, 36 + 4 * i, f[i]);
            }
            b[60] = zone;
            return b;
        }
    }

    public static class SMsgAVIoctrlSetRESETReq {
        /** ch int, then the flag bytes and the reserved bytes. */
        public static byte[] parseContent(int ch, byte[] flag, byte[] reserved) {
            byte[] b = new byte[4 + flag.length + reserved.length];
            Packet.putInt(b, 0, ch);
            System.arraycopy(flag, 0, b, 4, flag.length);
            System.arraycopy(reserved, 0, b, 4 + flag.length, reserved.length);
            return b;
        }
    }

    public static class SMsgAVIoctrlSetOneKeyRebootReq {
        public static byte[] parseContent(int ch) { return Packet.ints(ch, 0); }
    }

    public static class SMsgAVIoctrlMotionSetReq {
        /** enable, sensitivity index, email, FTP, output, area, schedule, record. */
        public static byte[] parseContent(byte enable, byte index, byte email, byte ftp, byte output, byte area,
                byte schedule, byte record) {
            return new byte[] { enable, index, email, ftp, output, area, schedule, record };
        }
    }

    public static class SMsgAVIoctrlExternalGetReq {
        public static byte[] parseContent() { return new byte[4]; }
    }

    public static class SMsgAVIoctrlExternalSetReq {
        /** 8 flag bytes, then an int. */
        public static byte[] parseContent(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7,
                int value) {
            byte[] b = { b0, b1, b2, b3, b4, b5, b6, b7, 0, 0, 0, 0 };
            Packet.putInt(b, 8, value);
            return b;
        }
    }

    public static class SMsgAVIoctrlSMTPGetReq {
        public static byte[] parseContent() { return new byte[4]; }
    }

    public static class SMsgAVIoctrlSMTPSetReq {
        /**
         * 404 bytes: ch 0, enable 4, sender[32] 8, mailbox[64] 40, recipients[64] 104/168/232,
         * server[32] 296, port 328, auth 332, user[32] 336, password[32] 368, ssl 400.
         */
        public static byte[] parseContent(int ch, int enable, byte[] sender, byte[] mailbox, byte[] to1, byte[] to2,
                byte[] to3, byte[] server, int port, int auth, byte[] user, byte[] password, int ssl) {
            byte[] b = new byte[404];
            Packet.putInt(b, 0, ch);
            Packet.putInt(b, 4, enable);
            Packet.putBytes(b, 8, sender, 32);
            Packet.putBytes(b, 40, mailbox, 64);
            Packet.putBytes(b, 104, to1, 64);
            Packet.putBytes(b, 168, to2, 64);
            Packet.putBytes(b, 232, to3, 64);
            Packet.putBytes(b, 296, server, 32);
            Packet.putInt(b, 328, port);
            Packet.putInt(b, 332, auth);
            Packet.putBytes(b, 336, user, 32);
            Packet.putBytes(b, 368, password, 32);
            Packet.putInt(b, 400, ssl);
            return b;
        }
    }

    public static class SMsgAVIoctrGetVersionReq {
        public static byte[] parseContent() { return new byte[4]; }
    }

    public static class SMsgAVIoctrSendPushServerAddressReq {
        /** address[128]. */
        public static byte[] parseContent(byte[] address) {
            byte[] b = new byte[128];
            Packet.putBytes(b, 0, address, 128);
            return b;
        }
    }

    public static class SMsgAVIoctrlListOfDirReq {
        /** dir[128], page int at 128. */
        public static byte[] parseContent(byte[] dir, int page) {
            byte[] b = new byte[132];
            Packet.putBytes(b, 0, dir, 128);
            Packet.putInt(b, 128, page);
            return b;
        }
    }

    public static class SMsgAVIoctrlDownloadSDVideoFileReq {
        public static byte[] parseContent(byte[] name, byte[] dir) { return nameDir(name, dir); }
    }

    public static class SMsgAVIoctrlGetSDCardImageInfoReq {
        public static byte[] parseContent(byte[] name, byte[] dir) { return nameDir(name, dir); }
    }

    public static class SMsgAVIoctrlDeleteSDFilesReq {
        /** name[64]. */
        public static byte[] parseContent(byte[] name) { return name64(name); }
    }

    public static class SMsgAVIoctrDeletePicReq {
        public static byte[] parseContent(byte[] name) { return name64(name); }
    }

    /** One access point of the Wi-Fi list reply: ssid[32], mode, enctype, signal, status. */
    public static class SWifiAp {
        public byte[] ssid;
        public byte mode;
        public byte enctype;
        public byte signal;
        public byte status;

        public SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
            this.ssid = ssid;
            this.mode = mode;
            this.enctype = enctype;
            this.signal = signal;
            this.status = status;
        }

        public static int getTotalSize() { return 36; }
    }

    /** 8 bytes: year (short), month, day, weekday, hour, minute, second. */
    public static class STimeDay {
        public int year;
        public byte month, day, wday, hour, minute, second;

        public STimeDay(byte[] data) {
            year = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
            month = data[2];
            day = data[3];
            wday = data[4];
            hour = data[5];
            minute = data[6];
            second = data[7];
        }
    }

    /** One event record: STimeDay, event byte, status byte, 2 reserved. */
    public static class SAvEvent {
        public static int getTotalSize() { return 12; }
    }
}
