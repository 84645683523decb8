/*
 * Tests recordings stored in LocalDatabase and archives kept on the server, both through
 * VideosListFragment: listing, deletion in edit mode, on-device playback of one or two cameras,
 * and archive playback through the server session. saved writes the records the app's saving path
 * would, and the static helpers are shared by other tests to open the videos tab, reach its list,
 * mark rows for deletion and read the frame time label.
 */
package com.evmevia.eyecast.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evmevia.eyecast.AppRun;
import com.evmevia.eyecast.LocalDatabase;
import com.evmevia.eyecast.LocalPref;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.activities.MultiOnDeviceAcitvity;
import com.evmevia.eyecast.activities.SingleFrameActivity;
import com.evmevia.eyecast.activities.SingleOnDeviceActivity;
import com.evmevia.eyecast.activities.TabHostActivity;
import com.evmevia.eyecast.fragments.ChooseCamera;
import com.evmevia.eyecast.fragments.VideosListFragment;
import com.evmevia.eyecast.objects.Image;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Archive;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_CameraRanges;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.List;

import vmsserver.Session;

/** Saved videos, playing them with their help, and the server's archives. */
public class VideosTest extends JobTest {
    /**
     * Fixed start time: frame i of each camera is stamped T0 + i × 1,000 ms, so the last of five
     * frames is T0 + 4,000.
     */
    static final long T0 = 1700000000000L;
    /**
     * One fill colour per camera, so a pixel read tells which camera's frame is shown.
     */
    static final int[] COLORS = { 0xFF336699, 0xFF996633 };

    /**
     * An 8 × 6 bitmap filled with one colour; PNG is lossless, so the colour reads back exactly,
     * and the quality argument is ignored for PNG.
     */
    public static byte[] png(int color) {
        Bitmap bmp = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Stores a title as saving does: the selected cameras, then 5 frames of each, 200 ms apart. */
    void saved(String title, String cameras) {
        new LocalPref(run.app).saveCameraId(cameras);
        LocalDatabase db = new LocalDatabase(run.app);
        // The camera count comes from the comma list: "cam1,cam2" gives 2.
        int count = cameras.split(",").length;
        db.SaveVideoTitle(title, count);
        for (int cam = 0; cam < count; cam++)
            for (int i = 0; i < 5; i++)
                db.saveImageToDatabase(title + (cam + 1) + "stc", new Image(200, T0 + i * 1000, png(COLORS[cam])));
    }

    static VideosListFragment videos(TabHostActivity tabs) {
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        return AppRun.waitForScreen(tabs, VideosListFragment.class);
    }

    static ListView list(VideosListFragment videos) {
        return videos.getView().findViewById(R.id.lvu_camera);
    }

    static void toggleDelete(ListView list, String name) {
        List<String> rows = GroupsTest.rows(list);
        ((ToggleButton) AppRun.row(list, rows.indexOf(name)).findViewById(R.id.toggle_delete)).toggle();
    }

    @Test
    public void savedTitlesAreListedAndDeleted() {
        saved("Morning", "cam1");
        saved("Evening", "cam1,cam2");
        VideosListFragment videos = videos(run.login("demo", "demo123"));
        assertEquals(List.of("Morning", "Evening"), GroupsTest.rows(list(videos)));
        // The blue button enters edit mode; pressing it again deletes the marked rows.
        videos.getView().findViewById(R.id.title_blue_button).performClick();
        toggleDelete(list(videos), "Morning");
        ListView rows = list(videos);
        View morning = AppRun.row(rows, 0);
        assertTrue(((ToggleButton) morning.findViewById(R.id.toggle_delete)).isChecked());
        // Row 1 is drawn into row 0's recycled view, and its toggle must come out unchecked, so a
        // reused view does not carry another row's mark.
        assertFalse(((ToggleButton) rows.getAdapter().getView(1, morning, rows).findViewById(R.id.toggle_delete)).isChecked());
        videos.getView().findViewById(R.id.title_blue_button).performClick();
        assertEquals(List.of("Evening"), GroupsTest.rows(list(videos)));
        assertEquals(List.of("Evening"), new LocalDatabase(run.app).getAllVideoNames());

        videos.getView().findViewById(R.id.title_blue_button).performClick();
        toggleDelete(list(videos), "Evening");
        // Pressing btn_stored while a row is marked drops the mark, so the next press of the blue
        // button deletes nothing.
        videos.getView().findViewById(R.id.btn_stored).performClick();
        videos.getView().findViewById(R.id.title_blue_button).performClick();
        assertEquals(List.of("Evening"), new LocalDatabase(run.app).getAllVideoNames());
    }

    static long label(android.app.Activity screen) {
        // The label's text is parsed back into milliseconds.
        return LiveTest.parse(((TextView) screen.findViewById(R.id.tv_frame_time)).getText().toString());
    }

    @Test
    public void aSavedVideoPlaysForwardBackwardStopsAndSeeks() {
        saved("Morning", "cam1");
        saved("Evening", "cam1,cam2");
        TabHostActivity tabs = run.login("demo", "demo123");
        // Row 0 is the one-camera title, which opens the single-camera player.
        AppRun.clickRow(list(videos(tabs)), 0);
        SingleOnDeviceActivity one = run.next(tabs, SingleOnDeviceActivity.class);
        assertEquals(T0, label(one));
        AppRun.click(one, R.id.m_play);
        ImageView frame = one.findViewById(R.id.img_video_frame);
        AppRun.waitUntil("the last frame", () -> label(one) == T0 + 4000);
        assertEquals(COLORS[0], shown(frame).getPixel(1, 1));
        AppRun.click(one, R.id.m_back);
        // Backward play moves the label below the last frame.
        AppRun.waitUntil("backward", () -> label(one) < T0 + 3000);
        AppRun.click(one, R.id.m_stop);
        AppRun.idle();
        // After stop, 500 ms of waiting must leave the label where it was.
        long stopped = label(one);
        AppRun.sleep(500);
        AppRun.idle();
        assertEquals(stopped, label(one));

        AppRun.click(one, R.id.m_play);
        SeekBar bar = one.findViewById(R.id.mediacontroller_progress);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        // Progress 50 lands on T0 + 2,000, halfway through the 4,000 ms from first to last frame,
        // and the label follows while the thumb is still held.
        seek.onProgressChanged(bar, 50, true);
        assertEquals(T0 + 2000, label(one));
        seek.onStopTrackingTouch(bar);
        AppRun.waitUntil("from the middle on", () -> label(one) == T0 + 4000);
        seek.onStartTrackingTouch(bar);
        // Seeking to the end shows the last frame.
        seek.onProgressChanged(bar, 100, true);
        seek.onStopTrackingTouch(bar);
        assertEquals(T0 + 4000, label(one));
        assertEquals(View.INVISIBLE, one.findViewById(R.id.btn_removeTrim).getVisibility());
        helpClosesOnATap(one);

        // Row 1 has two cameras and opens the multi-camera player, whose layout appears only after
        // loading.
        AppRun.clickRow(list(videos(tabs)), 1);
        MultiOnDeviceAcitvity two = run.next(tabs, MultiOnDeviceAcitvity.class);
        AppRun.waitUntil("loaded", () -> two.findViewById(R.id.m_play) != null);
        AppRun.click(two, R.id.m_play);
        AppRun.waitUntil("both cameras", () -> shown(two.findViewById(R.id.cam2)) != null);
        assertEquals(COLORS[0], shown(two.findViewById(R.id.cam1)).getPixel(1, 1));
        assertEquals(COLORS[1], shown(two.findViewById(R.id.cam2)).getPixel(1, 1));
        // After 2,500 ms playback has reached the end, and another 1,500 ms must not move the
        // label.
        AppRun.sleep(2500);
        AppRun.idle();
        long end = label(two);
        AppRun.sleep(1500);
        AppRun.idle();
        assertEquals(end, label(two));
    }

    /**
     * Times are in whole seconds: the archive ends 300 s after it starts and holds one range for
     * the given camera.
     */
    static ProtoBuf_Archive archive(int id, String name, String cam, long start) {
        return ProtoBuf_Archive.newBuilder().setId(id).setName(name).setSTime((int) (start / 1000))
                .setETime((int) (start / 1000) + 300).setLoginId("demo")
                .setDesc("[User Data]\nnone\n[Metadata]\n1\ngroup,Yard,0," + cam)
                .addCamRanges(ProtoBuf_CameraRanges.newBuilder().setCamIdStr(cam)).build();
    }

    @Test
    public void archivesAreListedDeletedAndPlayedWithinTheirRange() {
        // Truncating to a whole second keeps start exact after the seconds round-trip:
        // 1,700,000,123,456 becomes 1,700,000,123,000 before the 2 h are subtracted.
        long start = System.currentTimeMillis() / 1000 * 1000 - 7200000;
        List<ProtoBuf_Archive> archives = run.server.users.get("demo").archives;
        archives.add(archive(1, "Night", "cam3", start));
        archives.add(archive(2, "Noon", "cam4", start));
        TabHostActivity tabs = run.login("demo", "demo123");
        AppRun.groups(tabs);
        VideosListFragment videos = videos(tabs);
        videos.getView().findViewById(R.id.btn_archieved).performClick();
        AppRun.waitUntil("archives", () -> GroupsTest.rows(list(videos)).equals(List.of("Night", "Noon")));

        videos.getView().findViewById(R.id.title_blue_button).performClick();
        toggleDelete(list(videos), "Noon");
        videos.getView().findViewById(R.id.title_blue_button).performClick();
        // The deletion goes to the server, so the list is awaited; archives is the server's own
        // list and shrinks to one.
        AppRun.waitUntil("deleted", () -> GroupsTest.rows(list(videos)).equals(List.of("Night")));
        assertEquals(1, archives.size());

        AppRun.clickRow(list(videos), 0);
        ChooseCamera cameras = AppRun.waitForScreen(tabs, ChooseCamera.class);
        assertEquals(List.of("Yard east"), GroupsTest.rows(cameras.getView().findViewById(R.id.lvu_camera)));
        AppRun.clickRow(cameras.getView().findViewById(R.id.lvu_camera), 0);
        SingleFrameActivity single = run.next(tabs, SingleFrameActivity.class);
        // The player opens at the archive's start.
        assertEquals(start, PlaybackTest.label(single));
        AppRun.click(single, R.id.m_play);
        Session session = run.server.sessions.values().iterator().next();
        // Waits until the server session reports context 1 and state PLAY.
        AppRun.waitUntil("archive play", () -> session.ctxId == 1 && "PLAY".equals(session.state));
        AppRun.waitUntil("archive frames", () -> PlaybackTest.label(single) > start + 1000);
        // Frames must stay within the archive's 300 s, i.e. start + 300,000 ms.
        assertTrue(PlaybackTest.label(single) <= start + 300000);

        // Saving under a new name from the archive player renames the existing archive on the
        // server.
        PlaybackTest.saveDialog(single, "Night watch").findViewById(R.id.btn_create_archive).performClick();
        AppRun.waitUntil("renamed", () -> archives.get(0).getName().equals("Night watch"));
    }
}
