// Stand-in for the AV channel layer of the vendor's native P2P camera SDK: a channel is opened on a
// session with the camera's password; requests sent on it are answered by the stand-in camera and
// its replies wait in the channel until avRecvIOCtrl takes them.
package com.tutk.IOTC;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * StandInDevice answers each request before avSendIOCtrl returns, so avRecvIOCtrl waits out its
 * timeout only when a request had no reply. avClientStart2 ignores timeoutSec and ch and always
 * writes 0 into servType and resend. Channel ids count up from 0 across all sessions and are never
 * reused.
 */
public class AVAPIs {
    private static final int BAD_ARGUMENT = -20000, WRONG_PASSWORD = -20009, NO_CHANNEL = -20010, TIMEOUT = -20011;

    private static final class Channel {
        final int sid;
        final StandInDevice device;
        final BlockingQueue<StandInDevice.Reply> replies = new LinkedBlockingQueue<>();

        Channel(int sid, StandInDevice device) {
            this.sid = sid;
            this.device = device;
        }
    }

    private static final AtomicInteger nextId = new AtomicInteger();
    private static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();

    /** Opens AV channel ch of session sid; returns its id, -20009 for a wrong password. */
    public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] servType,
            int ch, int[] resend) {
        StandInDevice device = IOTCAPIs.device(sid);
        if (device == null) {
            return NO_CHANNEL;
        }
        if (!device.login(account, password)) {
            return WRONG_PASSWORD;
        }
        if (servType != null && servType.length > 0) {
            servType[0] = 0;
        }
        if (resend != null && resend.length > 0) {
            resend[0] = 0;
        }
        int id = nextId.getAndIncrement();
        channels.put(id, new Channel(sid, device));
        return id;
    }

    public static void avClientStop(int avIndex) {
        channels.remove(avIndex);
    }

    static void closeSession(int sid) {
        for (Iterator<Channel> it = channels.values().iterator(); it.hasNext();) {
            if (it.next().sid == sid) {
                it.remove();
            }
        }
    }

    static boolean isOpen(int avIndex) {
        return channels.containsKey(avIndex);
    }

    /** The camera's answer to one request on the channel (null: none, or no such channel). */
    static StandInDevice.Reply request(int avIndex, int type, byte[] data) {
        Channel c = channels.get(avIndex);
        return c == null ? null : c.device.handle(c.sid, type, data);
    }

    /** The next live image of the channel's camera (null: none). */
    static byte[] frame(int avIndex) {
        Channel c = channels.get(avIndex);
        return c == null ? null : c.device.nextFrame();
    }

    /** Sends a request; the reply, if any, is then read with avRecvIOCtrl. 0 when sent. */
    public static int avSendIOCtrl(int avIndex, int type, byte[] data, int len) {
        Channel c = channels.get(avIndex);
        if (c == null) {
            return NO_CHANNEL;
        }
        if (data == null || len < 0 || len > data.length) {
            return BAD_ARGUMENT;
        }
        StandInDevice.Reply reply = c.device.handle(c.sid, type, Arrays.copyOf(data, len));
        if (reply != null) {
            c.replies.add(reply);
        }
        return 0;
    }

    /** Takes the next reply into buf (type into outType[0]); its length, or negative on timeout. */
    public static int avRecvIOCtrl(int avIndex, int[] outType, byte[] buf, int len, int timeoutMs) {
        Channel c = channels.get(avIndex);
        if (c == null) {
            return NO_CHANNEL;
        }
        StandInDevice.Reply reply;
        try {
            reply = c.replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            reply = null;
        }
        if (reply == null) {
            return TIMEOUT;
        }
        outType[0] = reply.type;
        int n = Math.min(Math.min(len, buf.length), reply.data.length);
        System.arraycopy(reply.data, 0, buf, 0, n);
        return n;
    }

    /** Version of this stand-in, one byte a part: 1.0.0.0. */
    public static int avGetAVApiVer() {
        return 0x01000000;
    }
}
