// Stand-in for the Camera class of the vendor's native P2P camera SDK: one camera of the app. It
// connects a session (IOTCAPIs) and AV channels (AVAPIs) to a stand-in camera, sends requests and
// hands the replies, the connection results and the live frames to its listeners, all on its own
// daemon thread, which disconnect() ends.
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One daemon executor runs connect, start, requests and frame delivery in the order they are
 * posted, so start sees the session only if it is posted after connect. disconnect shuts that
 * executor down, and any later call creates a new one. The session step reports only states 1, 4
 * and 2. A channel reports 5 for a wrong password and 8 for any other failure. The 30-second
 * timeout passed to avClientStart2 has no effect here.
 */
public class Camera {
    public static final int CONNECTION_STATE_NONE = 0;
    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int CONNECTION_STATE_DISCONNECTED = 3;
    public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
    public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
    public static final int CONNECTION_STATE_TIMEOUT = 6;
    public static final int CONNECTION_STATE_CONNECT_FAILED = 8;

    private static final int WRONG_PASSWORD = -20009;
    private static final long FRAME_MS = 200;

    /** Session id once connected, else -1. */
    public volatile int mSID = -1;
    /** RDT channel id; set by the app's download screens. */
    public int mRID = -1;
    /** The UID passed to connect(). */
    public String mUID;

    private final CopyOnWriteArrayList<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Integer> avChannels = new ConcurrentHashMap<>();
    private final Map<Integer, ScheduledFuture<?>> shows = new ConcurrentHashMap<>();
    private final Map<Integer, Bitmap> lastFrames = new ConcurrentHashMap<>();
    private ScheduledExecutorService thread;
    private int frameCount;

    public Camera() {
    }

    private interface Call {
        void on(IRegisterIOTCListener l);
    }

    private void tell(Call call) {
        for (IRegisterIOTCListener l : listeners) {
            try {
                call.on(l);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized ScheduledExecutorService thread() {
        if (thread == null) {
            final String name = "Camera " + mUID;
            thread = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            });
        }
        return thread;
    }

    private void post(Runnable task) {
        try {
            thread().execute(task);
        } catch (RejectedExecutionException e) {
            // disconnected meanwhile
        }
    }

    /** Connects a session to camera uid (on the Camera's thread); results go to receiveSessionInfo. */
    public void connect(final String uid) {
        mUID = uid;
        post(() -> {
            if (mSID >= 0) {
                return;
            }
            tell(l -> l.receiveSessionInfo(this, CONNECTION_STATE_CONNECTING));
            int sid = IOTCAPIs.IOTC_Connect_ByUID_Parallel(uid, IOTCAPIs.IOTC_Get_SessionID());
            if (sid < 0) {
                tell(l -> l.receiveSessionInfo(this, CONNECTION_STATE_UNKNOWN_DEVICE));
                return;
            }
            mSID = sid;
            tell(l -> l.receiveSessionInfo(this, CONNECTION_STATE_CONNECTED));
        });
    }

    /** Opens AV channel avChannel after connect; the result goes to receiveChannelInfo. */
    public void start(final int avChannel, final String viewAccount, final String viewPasswd) {
        post(() -> {
            if (mSID < 0) {
                tell(l -> l.receiveChannelInfo(this, avChannel, CONNECTION_STATE_CONNECT_FAILED));
                return;
            }
            Integer old = avChannels.remove(avChannel);
            if (old != null) {
                AVAPIs.avClientStop(old);
            }
            int id = AVAPIs.avClientStart2(mSID, viewAccount, viewPasswd, 30, new int[1], avChannel, new int[1]);
            if (id >= 0) {
                avChannels.put(avChannel, id);
            }
            final int state = id >= 0 ? CONNECTION_STATE_CONNECTED
                    : id == WRONG_PASSWORD ? CONNECTION_STATE_WRONG_PASSWORD : CONNECTION_STATE_CONNECT_FAILED;
            tell(l -> l.receiveChannelInfo(this, avChannel, state));
        });
    }

    /** Closes the channels and the session, tells receiveSessionInfo(3) and ends the Camera's thread. */
    public void disconnect() {
        final ScheduledExecutorService t;
        synchronized (this) {
            t = thread;
            thread = null;
        }
        if (t == null) {
            return;
        }
        t.execute(() -> {
            for (ScheduledFuture<?> show : shows.values()) {
                show.cancel(false);
            }
            shows.clear();
            for (int id : avChannels.values()) {
                AVAPIs.avClientStop(id);
            }
            avChannels.clear();
            if (mSID >= 0) {
                IOTCAPIs.IOTC_Connect_Stop_BySID(mSID);
                mSID = -1;
                tell(l -> l.receiveSessionInfo(this, CONNECTION_STATE_DISCONNECTED));
            }
        });
        t.shutdown();
    }

    /** Sends a request on avChannel; the camera's reply, if any, goes to receiveIOCtrlData. */
    public void sendIOCtrl(final int avChannel, final int type, byte[] data) {
        final byte[] payload = data == null ? new byte[0] : data.clone();
        post(() -> {
            Integer id = avChannels.get(avChannel);
            final StandInDevice.Reply reply = id == null ? null : AVAPIs.request(id, type, payload);
            if (reply != null) {
                tell(l -> l.receiveIOCtrlData(this, avChannel, reply.type, reply.data.clone()));
            }
        });
    }

    public boolean registerIOTCListener(IRegisterIOTCListener listener) {
        return listeners.addIfAbsent(listener);
    }

    public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
        return listeners.remove(listener);
    }

    public boolean isChannelConnected(int avChannel) {
        Integer id = avChannels.get(avChannel);
        return id != null && AVAPIs.isOpen(id);
    }

    /** The last frame shown on avChannel, null before any. */
    public Bitmap Snapshot(int avChannel) {
        return lastFrames.get(avChannel);
    }

    /** Delivers the camera's frames of avChannel to receiveFrameData, 5 a second, until stopShow. */
    public void startShow(final int avChannel) {
        if (shows.containsKey(avChannel)) {
            return;
        }
        try {
            shows.put(avChannel, thread().scheduleAtFixedRate(() -> frame(avChannel), 0, FRAME_MS,
                    TimeUnit.MILLISECONDS));
        } catch (RejectedExecutionException e) {
            // disconnected meanwhile
        }
    }

    public void stopShow(int avChannel) {
        ScheduledFuture<?> show = shows.remove(avChannel);
        if (show != null) {
            show.cancel(false);
        }
    }

    private void frame(final int avChannel) {
        Integer id = avChannels.get(avChannel);
        if (id == null || !AVAPIs.isOpen(id)) {
            return;
        }
        byte[] image = AVAPIs.frame(id);
        Bitmap decoded = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
        if (decoded == null) {
            // An image that is missing or does not decode becomes a gray 320 by 240 bitmap, which
            // is still delivered and counted as a frame.
            decoded = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            decoded.eraseColor(Color.GRAY);
        }
        final Bitmap bmp = decoded;
        final int count = ++frameCount;
        // The reported bit rate is the latest image's size times 8 times 5 frames a second, so a
        // 10,000-byte image gives 400,000. The frame rate is always reported as 5.
        final long bits = image == null ? 0 : image.length * 8L * (1000 / FRAME_MS);
        lastFrames.put(avChannel, bmp);
        tell(l -> l.receiveFrameData(this, avChannel, bmp));
        if (count % 5 == 0) {
            tell(l -> l.receiveFrameInfo(this, avChannel, bits, (int) (1000 / FRAME_MS), 1, count, 0));
        }
    }

    /** The cameras on the LAN: every stand-in camera of the camera folder. */
    public static st_LanSearchInfo[] SearchLAN() {
        List<st_LanSearchInfo> found = new ArrayList<>();
        for (StandInDevice d : StandInDevice.scan()) {
            found.add(new st_LanSearchInfo(d.uid.getBytes(StandardCharsets.US_ASCII),
                    IOTCAPIs.LAN_IP.getBytes(StandardCharsets.US_ASCII), IOTCAPIs.LAN_PORT));
        }
        return found.toArray(new st_LanSearchInfo[0]);
    }
}
