/*
 * Drives the playback controls and the frame queues of the single and grid screens, feeding frames
 * as local broadcasts and reading the results back. The cameras intent supplies a two-camera list
 * in the same bundle form that ChooseCamera uses, and LocalPref decides which cameras are
 * selected. The queue tests set a playback rate through the controls, broadcast frames out of
 * order, and check that the queue comes out sorted without repeated or unwanted frames. One test
 * also waits for the queue to pause the server with CmdFlowControl and then resume it.
 */
package com.evmevia.eyecast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;

import com.evmevia.eyecast.AppConstants;
import com.evmevia.eyecast.AppRun;
import com.evmevia.eyecast.LocalPref;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.ServerUtil;
import com.evmevia.eyecast.VideoConstrols;
import com.evmevia.eyecast.objects.SingleFrame;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Camera;

import com.evmevia.eyecast.jobs.JobTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The controls' range and seek arithmetic, and the frame queues. */
public class ControlsRulesTest extends JobTest {

    /** A screen for camera t1 (25 frames a second) and t2, as ChooseCamera opens it. */
    Intent cameras(Class<? extends Activity> screen) {
        // Both cameras run at 25 frames a second, and their retention periods are 86400 and 3600
        // seconds.
        ArrayList<ProtoBuf_Camera> list = new ArrayList<>();
        list.add(ProtoBuf_Camera.newBuilder().setCamIdStr("t1").setName("T1").setFrate(25).setFrateUnit(1)
                .setRetentionPeriodSec(86400).build());
        list.add(ProtoBuf_Camera.newBuilder().setCamIdStr("t2").setName("T2").setFrate(25).setFrateUnit(1)
                .setRetentionPeriodSec(3600).build());
        Bundle bun = new Bundle();
        bun.putSerializable("CAMERA_LIST", list);
        return new Intent(run.app, screen).putExtra("bun", bun).putExtra("groupName", "G");
    }

    @Test
    public void theSeekBarMapsTheRangeAndPlaybackStaysInsideIt() {
        new LocalPref(run.app).saveCameraId("t1");
        SingleFrameActivity single = run.open(Robolectric.buildActivity(SingleFrameActivity.class, cameras(SingleFrameActivity.class)));
        VideoConstrols cn = single.cn;
        SeekBar bar = single.findViewById(R.id.mediacontroller_progress);
        // With the range from 1000000 to 1360000, the time 1180000 lies 180000 of 360000 ms in,
        // which maps to progress 50.
        cn.upDateCameraRange(1000000, 1360000);
        cn.setFrameTime(1180000, true);
        assertEquals(50, bar.getProgress());

        // Switching to playback puts the cursor at the end of the range, 1360000, shown as
        // progress 100.
        AppRun.click(single, R.id.btn_playback);
        assertEquals(1360000, cn.getCurruntCursorTime());
        assertEquals(100, bar.getProgress());
        // Times past the end, a 10-second step forward, and a time just before the start (999999)
        // all leave the cursor at 1360000. Out-of-range times are ignored rather than clamped to
        // the nearest edge.
        cn.setFrameTime(1400000, true);
        assertEquals(1360000, cn.getCurruntCursorTime());
        AppRun.click(single, R.id.pos_10s);
        assertEquals(1360000, cn.getCurruntCursorTime());
        cn.setFrameTime(999999, true);
        assertEquals(1360000, cn.getCurruntCursorTime());
    }

    /**
     * Builds a frame broadcast with the extras the screens read: type, camera id, frame and sent
     * time (equal here), and a small PNG.
     */
    static Intent frame(String action, String cam, long time) {
        return new Intent(action).putExtra("fType", "NORMAL").putExtra("cid", cam).putExtra("Time", time)
                .putExtra("sentTime", time).putExtra("img", com.evmevia.eyecast.jobs.VideosTest.png(0xFF112233));
    }

    static List<Long> times(List<SingleFrame> queue) {
        List<Long> times = new ArrayList<>();
        for (SingleFrame f : queue)
            times.add(f.getFrameTime());
        return times;
    }

    @Test
    public void playbackFramesQueueInTimeOrderAndTheQueuePausesAndResumesTheServer() {
        new LocalPref(run.app).saveCameraId("t1");
        SingleFrameActivity single = run.open(Robolectric.buildActivity(SingleFrameActivity.class, cameras(SingleFrameActivity.class)));
        long t = System.currentTimeMillis() - 3600000;
        single.cn.setPlayback(t, 1000);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(run.app);
        // Sent in the order t+80, t, t+40, t+40, then a t2 frame that is not selected. The queue
        // should hold t, t+40, t+80, sorted, with the repeated t+40 kept once and the t2 frame
        // dropped.
        for (long dt : new long[] { 80, 0, 40, 40 })
            lbm.sendBroadcast(frame(AppConstants.FrameIntent, "t1", t + dt));
        lbm.sendBroadcast(frame(AppConstants.FrameIntent, "t2", t + 20));
        AppRun.idle();
        assertEquals(List.of(t, t + 40, t + 80), times(single.frameQueue));

        // 28 more frames at 40 ms steps, t+120 to t+1200, overfill the queue so that it sends
        // CmdFlowControl and the state becomes Pause. Once enough frames are drawn the state
        // returns to Resume.
        for (int i = 3; i <= 30; i++)
            lbm.sendBroadcast(frame(AppConstants.FrameIntent, "t1", t + 40 * i));
        AppRun.waitUntil("pause", () -> run.server.commands.contains("CmdFlowControl"));
        assertEquals(ServerUtil.Pause, ServerUtil.getCurruntVCR_State());
        AppRun.waitUntil("resume", () -> ServerUtil.getCurruntVCR_State() == ServerUtil.Resume);
        assertTrue(single.frameQueue.size() < 10);
        assertTrue(single.cn.getCurruntCursorTime() > t);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void gridFramesQueueInTimeOrderAndFastPlayDropsNearFrames() throws Exception {
        new LocalPref(run.app).saveCameraId("t1,t2");
        MultiFrameActivity multi = run.open(Robolectric.buildActivity(MultiFrameActivity.class, cameras(MultiFrameActivity.class)));
        // The second slot's queue is private, so it is read through reflection. Frames on "2stc"
        // for t2, the second saved camera, land in it.
        Field field = MultiFrameActivity.class.getDeclaredField("_2ndCameraQueue");
        field.setAccessible(true);
        List<SingleFrame> queue = (List<SingleFrame>) field.get(multi);
        long t = System.currentTimeMillis() - 1800000;
        multi.cn.setPlayback(t, 1000);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(run.app);
        for (long dt : new long[] { 500, 0, 500, 250 })
            lbm.sendBroadcast(frame("2stc", "t2", t + dt));
        AppRun.idle();
        assertEquals(List.of(t, t + 250, t + 500), times(queue));

        // At rate 60000, t+60500 is dropped because it lies close to the queued t+60000, while the
        // frames a full minute apart are all kept.
        multi.cn.setPlayback(t, 60000);
        queue.clear();
        for (long dt : new long[] { 0, 60000, 60500, 120000 })
            lbm.sendBroadcast(frame("2stc", "t2", t + dt));
        AppRun.idle();
        assertEquals(List.of(t, t + 60000, t + 120000), times(queue));
    }
}
