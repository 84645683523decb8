/*
 * Stand-in VMS server (stubs/vms-server): one logged-in client, its watched cameras, its player
 * state and its frame streams. Not the real server; see the README.
 */
package vmsserver;

import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Camera;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_FrameHdr;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_VmsNetMsg;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_VmsNetMsg.MsgType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A pump thread sends the frames of the watched cameras: LIVE frames of the present, each at its
 * camera's frame period, while live; NORMAL frames from the cursor on, one frame period apart times
 * the rate, as fast as the streams take them while playing and not paused (the client pauses and
 * resumes the flow as its queue fills and drains); one NO_DATA where the recording (or the
 * archive) ends. Messages go out
 * spread over the session's streams, each written and flushed whole. The client takes the first
 * read of a message as its header with the start of the image and appends later reads until the
 * image is whole, so a frame is larger than the client's read buffer (FrameMaker).
 */
public class Session {
    /**
     * A connection gets at most one message in this many milliseconds, so that no read of the
     * client takes in the end of one message and the start of the next.
     */
    static final long STREAM_GAP_MS = 300;

    public final String guid;
    public final VmsServer.User user;
    private final VmsServer server;
    public volatile int heartbeats = 0;

    public final Set<String> watched = Collections.synchronizedSet(new LinkedHashSet<>());
    public volatile String state = "STOP";
    public volatile int ctxId = 0, reqGuid = 0;
    /** The rate and the cursor of the last PLAY. */
    public volatile long rate = 1000, cursor = 0;
    public volatile boolean paused = false;
    private long[] archiveRange;
    private final Map<String, Long> cursors = new HashMap<>();
    private final Map<String, Long> due = new HashMap<>();

    private final List<OutputStream> streams = new ArrayList<>();
    private final Map<OutputStream, Long> lastWrite = new HashMap<>();
    private final List<ProtoBuf_VmsNetMsg> pushes = new ArrayList<>();
    private int next = 0;
    private volatile boolean open = true;
    private Thread pump;

    Session(VmsServer server, String guid, VmsServer.User user) {
        this.server = server;
        this.guid = guid;
        this.user = user;
    }

    synchronized void watch(List<String> added, List<String> removed) {
        watched.addAll(added);
        watched.removeAll(removed);
    }

    synchronized void setPlayerState(int ctx, long[] range, String vcrState, long cursor, long rate, int reqGuid) {
        this.ctxId = ctx;
        this.archiveRange = range;
        this.state = vcrState;
        this.rate = rate;
        if (vcrState.equals("PLAY"))
            this.cursor = cursor;
        this.reqGuid = reqGuid;
        this.paused = false;
        cursors.clear();
        due.clear();
        for (String cam : watched)
            cursors.put(cam, cursor);
    }

    synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** A message to send on the stream as soon as a connection is free. */
    synchronized void push(ProtoBuf_VmsNetMsg msg) {
        pushes.add(msg);
        notifyAll();
    }

    synchronized void addStream(OutputStream os) {
        streams.add(os);
        if (pump == null) {
            pump = new Thread(this::run, "vms-pump-" + guid);
            pump.setDaemon(true);
            pump.start();
        }
        notifyAll();
    }

    synchronized void awaitStreamEnd(OutputStream os) {
        while (open && streams.contains(os)) {
            try {
                wait(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    synchronized void close() {
        open = false;
        for (OutputStream os : streams) {
            try {
                os.close();
            } catch (IOException e) {
            }
        }
        streams.clear();
        notifyAll();
    }

    private void run() {
        while (open) {
            List<byte[][]> out = new ArrayList<>();
            synchronized (this) {
                for (ProtoBuf_VmsNetMsg msg : pushes)
                    out.add(new byte[][] { VmsServer.frame(msg), new byte[0] });
                pushes.clear();
            }
            out.addAll(frames());
            for (byte[][] msg : out)
                send(msg[0], msg[1]);
            synchronized (this) {
                try {
                    wait(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The frames due now, header and image bytes each. */
    private List<byte[][]> frames() {
        List<String[]> todo = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized (this) {
            boolean live = state.equals("LIVE"), play = state.equals("PLAY") && !paused;
            if (!live && !play)
                return new ArrayList<>();
            for (String cam : watched) {
                ProtoBuf_Camera c = server.camera(cam);
                if (c == null || (live && due.getOrDefault(cam, 0L) > now))
                    continue;
                long period = 1000L * c.getFrateUnit() / c.getFrate();
                due.put(cam, now + period);
                if (live) {
                    todo.add(new String[] { cam, "LIVE", String.valueOf(now) });
                    continue;
                }
                Long cursor = cursors.get(cam);
                if (cursor == null)
                    continue;
                long start = archiveRange != null ? archiveRange[0] : now - c.getRetentionPeriodSec() * 1000L;
                long end = archiveRange != null ? archiveRange[1] : now;
                if (cursor < start || cursor > end) {
                    cursors.remove(cam);
                    todo.add(new String[] { cam, "NO_DATA", String.valueOf(cursor) });
                } else {
                    cursors.put(cam, cursor + period * rate / 1000);
                    todo.add(new String[] { cam, "NORMAL", String.valueOf(cursor) });
                }
            }
        }
        List<byte[][]> out = new ArrayList<>();
        for (String[] t : todo) {
            try {
                out.add(frame(t[0], t[1], Long.parseLong(t[2])));
            } catch (IOException e) {
            }
        }
        return out;
    }

    private byte[][] frame(String cam, String type, long time) throws IOException {
        byte[] img = type.equals("NO_DATA") ? new byte[0] : FrameMaker.encode(FrameMaker.draw(cam, time));
        ProtoBuf_FrameHdr hdr = ProtoBuf_FrameHdr.newBuilder().setCamIdStr(cam).setFrameType(type)
                .setSec((int) (time / 1000)).setNsec((int) (time % 1000) * 1000000)
                .setSentTime(System.currentTimeMillis()).setImgLen(img.length).setReqGuid(reqGuid).build();
        return new byte[][] {
                VmsServer.frame(ProtoBuf_VmsNetMsg.newBuilder().setMsgType(MsgType.FRAME_HDR).setFrameHdr(hdr).build()),
                img };
    }

    /** Writes the message on the next stream that has been quiet long enough. */
    private void send(byte[] head, byte[] img) {
        while (open) {
            OutputStream os = null;
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (int i = 0; i < streams.size() && os == null; i++) {
                    OutputStream candidate = streams.get((next + i) % streams.size());
                    if (now - lastWrite.getOrDefault(candidate, 0L) >= STREAM_GAP_MS) {
                        os = candidate;
                        next = (next + i + 1) % streams.size();
                    }
                }
                if (os == null) {
                    try {
                        wait(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                lastWrite.put(os, now);
            }
            try {
                byte[] msg = Arrays.copyOf(head, head.length + img.length);
                System.arraycopy(img, 0, msg, head.length, img.length);
                os.write(msg);
                os.flush();
                return;
            } catch (IOException e) {
                synchronized (this) {
                    streams.remove(os);
                    notifyAll();
                }
            }
        }
    }
}
