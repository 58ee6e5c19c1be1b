// Stand-in for the RDT (reliable data transfer) layer of the vendor's native P2P camera SDK: a
// channel on a session over which the stand-in camera sends the bytes of a downloaded SD file.
package com.tutk.IOTC;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RDTAPIs {
    private static final int NO_SESSION = -10001, NO_CHANNEL = -10002, TIMEOUT = -10003, CLOSED = -10004;

    private static final class Channel {
        final int sid;
        private byte[] buffer = new byte[0];
        private int pos;
        private boolean closed;

        Channel(int sid) {
            this.sid = sid;
        }

        synchronized void write(byte[] data) {
            buffer = Arrays.copyOfRange(buffer, pos, buffer.length + data.length);
            System.arraycopy(data, 0, buffer, buffer.length - data.length, data.length);
            pos = 0;
            notifyAll();
        }

        synchronized int read(byte[] buf, int len, int timeoutMs) {
            long end = System.currentTimeMillis() + timeoutMs;
            while (pos == buffer.length && !closed) {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) {
                    return TIMEOUT;
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return TIMEOUT;
                }
            }
            if (pos == buffer.length) {
                return CLOSED;
            }
            int n = Math.min(Math.min(len, buf.length), buffer.length - pos);
            System.arraycopy(buffer, pos, buf, 0, n);
            pos += n;
            return n;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    private static final AtomicInteger nextId = new AtomicInteger();
    private static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();

    /** Opens an RDT channel on session sid; its id, or negative when there is no such session. */
    public static int RDT_Create(int sid, int timeoutMs, int channelId) {
        if (IOTCAPIs.device(sid) == null) {
            return NO_SESSION;
        }
        int id = nextId.getAndIncrement();
        channels.put(id, new Channel(sid));
        return id;
    }

    /** Reads what the camera sent: the byte count, or negative on timeout / when the channel is gone. */
    public static int RDT_Read(int rdtId, byte[] buf, int len, int timeoutMs) {
        Channel c = channels.get(rdtId);
        return c == null ? NO_CHANNEL : c.read(buf, len, timeoutMs);
    }

    public static int RDT_Destroy(int rdtId) {
        Channel c = channels.remove(rdtId);
        if (c == null) {
            return NO_CHANNEL;
        }
        c.close();
        return 0;
    }

    /** The camera's side: sends data on the newest RDT channel of session sid; false when it has none. */
    static boolean send(int sid, byte[] data) {
        int newest = -1;
        for (Map.Entry<Integer, Channel> e : channels.entrySet()) {
            if (e.getValue().sid == sid && e.getKey() > newest) {
                newest = e.getKey();
            }
        }
        Channel c = newest < 0 ? null : channels.get(newest);
        if (c == null) {
            return false;
        }
        c.write(data);
        return true;
    }

    static void closeSession(int sid) {
        for (Iterator<Channel> it = channels.values().iterator(); it.hasNext();) {
            Channel c = it.next();
            if (c.sid == sid) {
                c.close();
                it.remove();
            }
        }
    }
}
