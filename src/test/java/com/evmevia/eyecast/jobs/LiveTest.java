/*
 * Watches cameras live on one screen and in the four-slot grid, and checks what is drawn and what
 * the server session watches. assertShowsCamera waits for a bitmap and compares its width and one
 * sample pixel with the image FrameMaker draws for that camera. watch logs in, opens a group, and
 * taps a camera row to reach the single screen. The grid tests tap or use the grid dialog and then
 * follow the next activity.
 */
package com.evmevia.eyecast.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evmevia.eyecast.AppRun;
import com.evmevia.eyecast.LocalPref;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.activities.MultiFrameActivity;
import com.evmevia.eyecast.activities.SingleFrameActivity;
import com.evmevia.eyecast.fragments.ChooseCamera;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import org.robolectric.shadows.ShadowDialog;

import vmsserver.FrameMaker;
import vmsserver.Session;

/** One camera live, and up to four in the grid. */
public class LiveTest extends JobTest {

    /**
     * Polls until the view has a bitmap, because frames arrive on other threads.
     */
    static void assertShowsCamera(ImageView view, String camId) {
        AppRun.waitUntil("a frame of " + camId, () -> shown(view) != null);
        Bitmap bmp = shown(view);
        assertEquals(FrameMaker.WIDTH, bmp.getWidth());
        // The color is ORed with 0xFF000000 because the bitmap's pixel carries full alpha, which
        // the camera color may not.
        assertEquals(0xFF000000 | FrameMaker.colorOf(camId), bmp.getPixel(80, 40));
    }

    /** Logs in and opens the group's camera list. */
    static ChooseCamera cameras(AppRun run, String group) {
        return GroupsTest.open(run.login("demo", "demo123"), group);
    }

    public static SingleFrameActivity watch(AppRun run, String group, int camera) {
        ChooseCamera cameras = cameras(run, group);
        // camera is a row index in the group's list; in the Lobby group, row 1 shows cam2.
        AppRun.clickRow(cameras.getView().findViewById(R.id.lvu_camera), camera);
        return run.next(cameras.getActivity(), SingleFrameActivity.class);
    }

    @Test
    public void aCameraIsWatchedLiveAndItsFramesAreDrawn() {
        SingleFrameActivity single = watch(run, "Lobby", 1);
        assertShowsCamera(single.findViewById(R.id.img_video_frame), "cam2");
        Session session = run.server.sessions.values().iterator().next();
        assertEquals("LIVE", session.state);
        assertTrue(session.watched.contains("cam2"));
        TextView time = single.findViewById(R.id.tv_frame_time);
        String first = time.getText().toString();
        // The first label must be within 5 seconds of now, and the next label must be later, so
        // the clock advances as frames come in.
        assertTrue(Math.abs(System.currentTimeMillis() - parse(first)) < 5000);
        AppRun.waitUntil("the clock to move", () -> !time.getText().toString().equals(first));
        assertTrue(parse(time.getText().toString()) > parse(first));
    }

    static long parse(String label) {
        try {
            return new SimpleDateFormat("MMM dd,yyyy hh:mm:ss a").parse(label).getTime();
        } catch (ParseException e) {
            // A label that does not parse fails the test and shows the text that was on screen.
            throw new AssertionError(label, e);
        }
    }

    /**
     * A down and an up 20 ms apart at the same point; two such taps 100 ms apart make the double
     * tap.
     */
    private static void tap(MultiFrameActivity multi, float x, float y, long at) {
        multi.onTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        multi.onTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theGridDrawsEachCameraInItsSlotAndADoubleTapOpensOne() {
        ChooseCamera cameras = cameras(run, "Lobby");
        cameras.getView().findViewById(R.id.btn_grid_cams).performClick();
        MultiFrameActivity multi = run.next(cameras.getActivity(), MultiFrameActivity.class);
        assertShowsCamera(multi.findViewById(R.id.cam1), "cam1");
        assertShowsCamera(multi.findViewById(R.id.cam2), "cam2");
        assertTrue(run.server.sessions.values().iterator().next().watched.containsAll(java.util.List.of("cam1", "cam2")));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(multi);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(multi);
        TextView time = multi.findViewById(R.id.tv_frame_time);
        String resumed = time.getText().toString();
        AppRun.waitUntil("the clock to move after a pause", () -> !time.getText().toString().equals(resumed));

        long now = SystemClock.uptimeMillis();
        // Three quarters of the width at y 10 falls in the top-right slot, which shows cam2.
        float right = multi.getResources().getDisplayMetrics().widthPixels * 3 / 4f;
        tap(multi, right, 10, now);
        tap(multi, right, 10, now + 100);
        SingleFrameActivity single = run.next(multi, SingleFrameActivity.class);
        // Opening a slot saves that slot's camera as the current one before the single screen
        // starts.
        assertEquals("cam2", new LocalPref(run.app).getCurruntCamsID());
        assertShowsCamera(single.findViewById(R.id.img_video_frame), "cam2");
    }

    @Test
    public void theGridDialogChangesTheCamerasOfTheGrid() {
        SingleFrameActivity single = watch(run, "Yard", 0);
        assertShowsCamera(single.findViewById(R.id.img_video_frame), "cam3");
        single.findViewById(R.id.btn_show_grid).performClick();
        AppRun.idle();
        android.app.Dialog grid = ShadowDialog.getLatestDialog();
        ListView list = grid.findViewById(R.id.lvu_camera);
        // In Yard, row 0 (cam3) starts checked. Unchecking it leaves nothing selected, which is
        // refused with a toast before row 1 is checked.
        assertTrue(((ToggleButton) AppRun.row(list, 0).findViewById(R.id.toggle_edit)).isChecked());
        ((ToggleButton) AppRun.row(list, 0).findViewById(R.id.toggle_edit)).toggle();
        grid.findViewById(R.id.title_blue_button).performClick();
        assertEquals("Please select one to four cameras", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((ToggleButton) AppRun.row(list, 1).findViewById(R.id.toggle_edit)).toggle();
        grid.findViewById(R.id.title_blue_button).performClick();
        // With one camera chosen the single screen finishes, cam4 is saved as current, and the
        // grid shows cam4 in the first slot.
        assertTrue(single.isFinishing());
        assertEquals("cam4", new LocalPref(run.app).getCurruntCamsID());
        MultiFrameActivity multi = run.next(single, MultiFrameActivity.class);
        assertShowsCamera(multi.findViewById(R.id.cam1), "cam4");
        Session session = run.server.sessions.values().iterator().next();
        // The server's watch list is updated asynchronously to drop cam3 and add cam4.
        AppRun.waitUntil("watch list", () -> session.watched.contains("cam4") && !session.watched.contains("cam3"));
    }
}
