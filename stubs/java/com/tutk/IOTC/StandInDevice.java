// Stand-in for the camera end of the vendor's native P2P camera SDK: one P2P IP camera living in
// this process. Each subfolder (named by a 20-character UID) of the folder named by the system
// property camera.dir (default stubs/cameras) is one camera: camera.properties (password, version,
// wifi, sd.total.mb), sd/ (its SD card, /mnt/sd/x is sd/x) and live/ (the images it streams). It
// keeps its settings in memory and answers each request from them and from its sd/ folder.
package com.tutk.IOTC;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public final class StandInDevice {

    /** A reply the camera sends back: message type and payload. */
    static final class Reply {
        final int type;
        final byte[] data;

        Reply(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private static final Map<String, StandInDevice> known = new HashMap<>();

    /** The cameras of the camera folder, read again now; a camera seen before keeps its state. */
    static synchronized List<StandInDevice> scan() {
        File root = new File(System.getProperty("camera.dir", "stubs/cameras"));
        File[] dirs = root.listFiles();
        List<StandInDevice> list = new ArrayList<>();
        if (dirs == null) {
            return list;
        }
        Arrays.sort(dirs);
        for (File d : dirs) {
            if (d.isDirectory() && d.getName().length() == 20) {
                StandInDevice dev = known.get(d.getAbsolutePath());
                if (dev == null) {
                    dev = new StandInDevice(d);
                    known.put(d.getAbsolutePath(), dev);
                }
                list.add(dev);
            }
        }
        return list;
    }

    static StandInDevice find(String uid) {
        for (StandInDevice d : scan()) {
            if (d.uid.equalsIgnoreCase(uid)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Starts what the one-key Wi-Fi config libraries cause: every camera that sees network ssid
     * joins it and announces itself (a 26-byte UDP datagram, its UID at bytes 5..24) to port 8888
     * on the loopback address every 500 ms, until the returned thread is interrupted.
     */
    public static Thread announce(String ssid) {
        final String net = ssid == null ? "" : ssid.replaceAll("^\"|\"$", "");
        Thread t = new Thread("announce " + net) {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    while (!isInterrupted()) {
                        for (StandInDevice d : scan()) {
                            if (d.join(net)) {
                                byte[] p = ("UID: " + d.uid + ";").getBytes(StandardCharsets.US_ASCII);
                                socket.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), 8888));
                            }
                        }
                        Thread.sleep(500);
                    }
                } catch (IOException | InterruptedException e) {
                    // stopped
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    final String uid;
    private final File dir;
    private final File sd;
    private final Properties props = new Properties();

    private String password;
    private String joinedWifi;
    private int quality, sensitivity, recordMode, environment, videoMode, light, timeType;
    private byte zone;
    private long clockOffset;
    private byte[] server, alarmFlags, alarmActions, mail;
    private File lastListed;
    private int frameIndex;

    private StandInDevice(File dir) {
        this.dir = dir;
        this.uid = dir.getName();
        this.sd = new File(dir, "sd");
        try (InputStream in = new FileInputStream(new File(dir, "camera.properties"))) {
            props.load(in);
        } catch (IOException e) {
            // no properties: defaults
        }
        reset();
    }

    /** Factory settings: camera.properties and the device's defaults. */
    private void reset() {
        password = props.getProperty("password", "");
        joinedWifi = null;
        quality = 3;
        sensitivity = 50;
        recordMode = 0;
        environment = 0;
        videoMode = 0;
        light = 1;
        timeType = 0;
        int offset = TimeZone.getDefault().getRawOffset();
        zone = (byte) Math.max(1, Math.min(25, 13 + offset / 3600000));
        clockOffset = offset;
        server = new byte[32];
        alarmFlags = new byte[6];
        alarmActions = new byte[12];
        mail = new byte[404];
        Packet.putInt(mail, 328, 25);
        lastListed = null;
    }

    synchronized boolean login(String account, String pwd) {
        return password.equals(pwd);
    }

    /** The networks it sees: ssid, signal, enctype (from wifi=ssid:signal:enctype,...). */
    private List<String[]> networks() {
        List<String[]> list = new ArrayList<>();
        for (String item : props.getProperty("wifi", "").split(",")) {
            int b = item.lastIndexOf(':'), a = b < 0 ? -1 : item.lastIndexOf(':', b - 1);
            if (a > 0) {
                list.add(new String[] { item.substring(0, a).trim(), item.substring(a + 1, b).trim(),
                        item.substring(b + 1).trim() });
            }
        }
        return list;
    }

    private synchronized boolean join(String ssid) {
        for (String[] n : networks()) {
            if (n[0].equals(ssid)) {
                joinedWifi = ssid;
                return true;
            }
        }
        return false;
    }

    /** The next image of live/ in turn, or null when it has none. */
    synchronized byte[] nextFrame() {
        File[] files = new File(dir, "live").listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        try {
            return Files.readAllBytes(files[frameIndex++ % files.length].toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** Answers one request of session sid; null when the request has no reply. */
    synchronized Reply handle(int sid, int type, byte[] data) {
        System.out.println("camera " + uid + " got 0x" + Integer.toHexString(type));
        byte[] q = Arrays.copyOf(data, Math.max(data.length, 512));
        int ch = value(q, 0), value = value(q, 4);
        switch (type) {
        case 0x0330: { // device info: SD total and free MB at 40 and 44
            byte[] r = new byte[48];
            String[] v = props.getProperty("version", "0.0.0.0").split("\\.");
            for (int i = 0; i < 4 && i < v.length; i++) {
                r[35 - i] = (byte) parse(v[i], 0);
            }
            int total = sd.isDirectory() ? parse(props.getProperty("sd.total.mb"), 0) : 0;
            Packet.putInt(r, 40, total);
            Packet.putInt(r, 44, total == 0 ? 0 : (int) Math.max(0, total - (size(sd) + 0xFFFFF) / 0x100000));
            return new Reply(0x0331, r);
        }
        case 0x0332: { // password: old[32], new[32]
            boolean ok = Packet.getString(q, 0, 32).equals(password);
            if (ok) {
                password = Packet.getString(q, 32, 32);
            }
            return result(0x0333, ok);
        }
        case 0x0320:
            return set(0x0321, q[4] >= 1 && q[4] <= 5, () -> quality = q[4]);
        case 0x0322:
            return chValue(0x0323, ch, quality);
        case 0x0324:
            return set(0x0325, value >= 0 && value <= 100, () -> sensitivity = value);
        case 0x0326:
            return chValue(0x0327, ch, sensitivity);
        case 784:
            return set(785, value >= 0 && value <= 2, () -> recordMode = value);
        case 786:
            return chValue(787, ch, recordMode);
        case 0x0340: { // Wi-Fi list: count, then ssid[32], mode, enctype, signal, status
            List<String[]> nets = networks();
            byte[] r = new byte[4 + 36 * nets.size()];
            Packet.putInt(r, 0, nets.size());
            for (int i = 0; i < nets.size(); i++) {
                String[] n = nets.get(i);
                int off = 4 + 36 * i;
                Packet.putBytes(r, off, n[0].getBytes(StandardCharsets.UTF_8), 32);
                r[off + 32] = 1;
                r[off + 33] = (byte) parse(n[2], 0);
                r[off + 34] = (byte) parse(n[1], 0);
                r[off + 35] = (byte) (n[0].equals(joinedWifi) ? 1 : 0);
            }
            return new Reply(0x0341, r);
        }
        case 0x0342: // set Wi-Fi: ssid[32], password[32], mode, enctype
            return result(0x0343, join(Packet.getString(q, 0, 32)));
        case 0x0360:
            return set(0x0361, q[4] >= 0 && q[4] <= 2, () -> environment = q[4]);
        case 0x0362:
            return chValue(0x0363, ch, environment);
        case 880:
            return set(881, q[4] >= 0 && q[4] <= 3, () -> videoMode = q[4]);
        case 0x0380: { // format: storage int, result byte at 4
            byte[] r = Packet.ints(ch, 0);
            r[4] = (byte) (sd.isDirectory() && empty(sd) ? 0 : -1);
            lastListed = null;
            return new Reply(0x0381, r);
        }
        case 4097: // pan/tilt: this camera has no motor
            return null;
        case 20480:
            return new Reply(20482, timeBlock());
        case 20481: { // set time: same layout as the reply of 20480
            timeType = ch;
            server = Arrays.copyOfRange(q, 4, 36);
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.clear();
            c.set(value(q, 36), value(q, 40) - 1, value(q, 44), value(q, 48), value(q, 52), value(q, 56));
            clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
            zone = q[60];
            return result(20483, true);
        }
        case 24576:
            reset();
            return result(24577, true);
        case 61604:
            return result(61605, true);
        case 61461: { // motion alarm: enable, sensitivity index, then the 6 action flags
            byte[] r = new byte[8];
            r[0] = (byte) (sensitivity > 0 ? 1 : 0);
            r[1] = (byte) (sensitivity / 25);
            System.arraycopy(alarmFlags, 0, r, 2, 6);
            return new Reply(61462, r);
        }
        case 61463:
            sensitivity = q[0] == 0 ? 0 : Math.max(0, Math.min(4, q[1])) * 25;
            alarmFlags = Arrays.copyOfRange(q, 2, 8);
            return result(61464, true);
        case 61465:
            return new Reply(61472, alarmActions.clone());
        case 61473:
            alarmActions = Arrays.copyOf(q, 12);
            return result(61474, true);
        case 61509:
            return new Reply(61510, mail.clone());
        case 61511:
            mail = Arrays.copyOf(q, 404);
            return result(61512, true);
        case 61754: { // test mail: 1 when mail is on and server, port and first recipient are set
            boolean ready = value(mail, 4) == 1 && mail[296] != 0 && value(mail, 328) > 0 && mail[104] != 0;
            return new Reply(61755, Packet.ints(ready ? 1 : 0));
        }
        case 61617: {
            byte[] r = new byte[32];
            Packet.putBytes(r, 0, props.getProperty("version", "").getBytes(StandardCharsets.UTF_8), 32);
            return new Reply(61618, r);
        }
        case 61621: // push server address: it sends no notifications
        case 61530: // pause before a download
            return null;
        case 0xF1EE:
            return new Reply(0xF1EF, list(Packet.getString(q, 0, 128), value(q, 128)));
        case 61726:
            return new Reply(61727, recordings());
        case 61728:
        case 61526: { // download name[64] from dir[128]: result, size; the bytes go on the RDT channel
            File f = sdFile(Packet.getString(q, 64, 128) + "/" + Packet.getString(q, 0, 64));
            byte[] bytes = null;
            try {
                bytes = f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            } catch (IOException e) {
                // unreadable: fails
            }
            boolean ok = bytes != null && RDTAPIs.send(sid, bytes);
            return new Reply(type + 1, Packet.ints(ok ? 0 : -1, ok ? bytes.length : 0));
        }
        case 61730:
        case 61896: { // delete name[64] from the folder last listed
            File folder = lastListed != null ? lastListed : new File(sd, type == 61730 ? "video" : "picture");
            File f = onCard(new File(folder, Packet.getString(q, 0, 64)));
            return result(type + 1, f != null && f.isFile() && f.delete());
        }
        case 0xF210:
            light = q[4] != 0 ? 1 : 0;
            return result(0xF211, true);
        case 0xF212:
            return chValue(0xF213, ch, light);
        default:
            return null;
        }
    }

    private static int value(byte[] b, int offset) {
        return Packet.byteArrayToInt_Little(b, offset);
    }

    private static int parse(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /** Applies a set request when it is valid; the reply holds the result. */
    private static Reply set(int type, boolean valid, Runnable apply) {
        if (valid) {
            apply.run();
        }
        return result(type, valid);
    }

    private static Reply result(int type, boolean ok) {
        return new Reply(type, Packet.ints(ok ? 0 : -1));
    }

    /** ch int at 0, the value as an int at 4 (its low byte is byte 4). */
    private static Reply chValue(int type, int ch, int v) {
        return new Reply(type, Packet.ints(ch, v));
    }

    private byte[] timeBlock() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        byte[] r = new byte[64];
        Packet.putInt(r, 0, timeType);
        System.arraycopy(server, 0, r, 4, 32);
        int[] f = { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND) };
        for (int i = 0; i < f.length; i++) {
            Packet.putInt(r, 36 + 4 * i, f[i]);
        }
        r[60] = zone;
        return r;
    }

    /** The file of SD path p (/mnt/sd/... or relative to the card); null outside the card or with no card. */
    private File sdFile(String p) {
        return onCard(new File(sd, p.startsWith("/mnt/sd") ? p.substring(7) : p));
    }

    /** f when it lies on the card (and there is a card), else null. */
    private File onCard(File f) {
        if (!sd.isDirectory()) {
            return null;
        }
        try {
            String base = sd.getCanonicalPath(), path = f.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Folder listing, page of 10: count, then the names joined by ';' (folders end in '/'), NUL. */
    private byte[] list(String path, int page) {
        File folder = sdFile(path);
        String[] names = folder == null ? null : folder.list();
        List<String> found = new ArrayList<>();
        if (names != null) {
            lastListed = folder;
            Arrays.sort(names);
            for (int i = page * 10; i >= 0 && i < names.length && i < page * 10 + 10; i++) {
                found.add(new File(folder, names[i]).isDirectory() ? names[i] + "/" : names[i]);
            }
        }
        byte[] text = String.join(";", found).getBytes(StandardCharsets.UTF_8);
        byte[] r = new byte[4 + text.length + 1];
        Packet.putInt(r, 0, found.size());
        System.arraycopy(text, 0, r, 4, text.length);
        return r;
    }

    /**
     * Recordings (the files of sd/video): count at 0 and 4 (-1: no card), then 84-byte records: end
     * time, name[24], reserved[20], time text[32], size.
     */
    private byte[] recordings() {
        if (!sd.isDirectory()) {
            return Packet.ints(-1, -1);
        }
        File video = new File(sd, "video");
        File[] files = video.listFiles(File::isFile);
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        lastListed = video;
        byte[] r = new byte[8 + 84 * files.length];
        Packet.putInt(r, 0, files.length);
        Packet.putInt(r, 4, files.length);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < files.length; i++) {
            int off = 8 + 84 * i;
            long modified = files[i].lastModified();
            Packet.putInt(r, off, (int) (modified / 1000));
            Packet.putBytes(r, off + 4, files[i].getName().getBytes(StandardCharsets.UTF_8), 24);
            Packet.putBytes(r, off + 48, format.format(new Date(modified)).getBytes(StandardCharsets.UTF_8), 32);
            Packet.putInt(r, off + 80, (int) files[i].length());
        }
        return r;
    }

    private static long size(File f) {
        File[] children = f.listFiles();
        long n = f.isFile() ? f.length() : 0;
        for (int i = 0; children != null && i < children.length; i++) {
            n += size(children[i]);
        }
        return n;
    }

    /** Deletes everything inside folder; true when all went. */
    private static boolean empty(File folder) {
        boolean ok = true;
        File[] children = folder.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            ok &= (!children[i].isDirectory() || empty(children[i])) & children[i].delete();
        }
        return ok;
    }
}
