/*
 * Plays back a camera's recording and saves a trimmed minute on the device, as an export, or as a
 * server archive. playback opens a camera live and switches it to playback, which the server
 * reports as STOP. The tests then drive the controls and watch the session's state, rate and
 * cursor. The trim helpers set a one-minute range in the trim dialog, and saveDialog opens the
 * save dialog with a title, so the trim must come first. Duplicate names are refused both on the
 * device and on the server.
 */
package com.evmevia.eyecast.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evmevia.eyecast.AppRun;
import com.evmevia.eyecast.LocalDatabase;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.activities.SingleFrameActivity;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Archive;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import vmsserver.Session;

/** Playback, a trimmed piece saved on the device, exported or archived. */
public class PlaybackTest extends JobTest {

    /**
     * Takes the first session, which is valid only while one login is active.
     */
    Session session() {
        return run.server.sessions.values().iterator().next();
    }

    static long label(SingleFrameActivity single) {
        return LiveTest.parse(((TextView) single.findViewById(R.id.tv_frame_time)).getText().toString());
    }

    /** Watches the camera, then switches its screen to playback, which opens stopped. */
    SingleFrameActivity playback(String group, int camera) {
        // The live frame must be drawn before the switch, so that playback starts from a running
        // stream.
        SingleFrameActivity single = LiveTest.watch(run, group, camera);
        AppRun.waitUntil("live", () -> shown(single.findViewById(R.id.img_video_frame)) != null);
        AppRun.click(single, R.id.btn_playback);
        AppRun.waitUntil("stop", () -> "STOP".equals(session().state));
        return single;
    }

    @Test
    public void theRecordingPlaysAtTheChosenSpeedsAndTheCursorMoves() {
        SingleFrameActivity single = playback("Lobby", 0);
        AppRun.click(single, R.id.spinner_minus);
        // After the minus spinner, the ten-minute button jumps back about 600000 ms. The label
        // must be within 5 seconds of that, and the server cursor must match it to the second
        // while stopped.
        AppRun.click(single, R.id.neg_10m);
        long target = label(single);
        assertTrue(Math.abs(System.currentTimeMillis() - 600000 - target) < 5000);
        AppRun.waitUntil("the frame at the jump", () -> session().cursor / 1000 == target / 1000
                && "STOP".equals(session().state));

        AppRun.click(single, R.id.m_play);
        AppRun.waitUntil("play", () -> "PLAY".equals(session().state) && session().rate == 1000);
        AppRun.waitUntil("frames drawn in order", () -> label(single) > target + 1000);
        long drawn = label(single);
        AppRun.waitUntil("more frames", () -> label(single) > drawn);
        // Playing at rate 1000 fills the frame queue until it pauses the server, as in the queue
        // tests.
        AppRun.waitUntil("the queue to pause the server", () -> session().paused);

        AppRun.click(single, R.id.m_stop);
        AppRun.waitUntil("stop", () -> "STOP".equals(session().state));
        // Each button maps to a server rate: one minute fast is 60000, fast forward is 2000, and
        // back is -1000.
        AppRun.click(single, R.id.m_farw_1m);
        AppRun.waitUntil("fast", () -> "PLAY".equals(session().state) && session().rate == 60000);
        AppRun.click(single, R.id.btn_fwd_line);
        AppRun.waitUntil("fast forward", () -> "PLAY".equals(session().state) && session().rate == 2000);
        AppRun.click(single, R.id.m_back);
        AppRun.waitUntil("back", () -> "PLAY".equals(session().state) && session().rate == -1000);

        SeekBar bar = single.findViewById(R.id.mediacontroller_progress);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        // Progress 50 is the middle of the bar. The cursor is expected near now minus half of
        // 86400000 ms, within 10 seconds, so the bar covers the last day.
        seek.onProgressChanged(bar, 50, true);
        seek.onStopTrackingTouch(bar);
        long middle = System.currentTimeMillis() - 86400000L / 2;
        AppRun.waitUntil("the cursor at the middle", () -> Math.abs(session().cursor - middle) < 10000);
    }

    /** Picks the date, then the hour and the minute, as a user turns the pickers. */
    static void setTime(Dialog trim, long time) {
        // The date is set before the time, so the hour and minute apply to the chosen day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        ((DatePicker) trim.findViewById(R.id.dpResult)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        TimePicker picker = trim.findViewById(R.id.timePicker1);
        picker.setHour(c.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(c.get(Calendar.MINUTE));
    }

    static Dialog trimDialog(SingleFrameActivity single) {
        AppRun.click(single, R.id.btn_trim);
        AppRun.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Trims a minute that ended two minutes ago; returns its start, to the second. */
    static long trim(Dialog trim) {
        // Floors to a whole minute: with now = 1000000, (820000 / 60000) * 60000 = 780000. The
        // trimmed minute then ends at 840000, 160000 ms before now.
        long start = (System.currentTimeMillis() - 180000) / 60000 * 60000;
        setTime(trim, start);
        // Tapping the end row switches the pickers to the end time before it is set.
        trim.findViewById(R.id.trim_end_layout).performClick();
        setTime(trim, start + 60000);
        trim.findViewById(R.id.trimIT).performClick();
        assertFalse(trim.isShowing());
        return start;
    }

    static Dialog saveDialog(SingleFrameActivity single, String title) {
        AppRun.click(single, R.id.btn_save);
        AppRun.idle();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.save_video_title)).setText(title);
        return save;
    }

    @Test
    public void aTrimmedPieceIsSavedOnTheDevice() {
        SingleFrameActivity single = playback("Yard", 0);
        Dialog trim = trimDialog(single);
        // Trimming before any times are picked is refused with this toast, and the dialog stays
        // open.
        trim.findViewById(R.id.trimIT).performClick();
        assertEquals("Trim duration should be more than one minute", ShadowToast.getTextOfLatestToast());
        assertTrue(trim.isShowing());
        long start = trim(trim);
        saveDialog(single, "Morning").findViewById(R.id.btn_save_to_device).performClick();
        LocalDatabase db = new LocalDatabase(run.app);
        // The name is in the database as soon as the save is clicked, before the frames are
        // written.
        assertTrue(db.getAllVideoNames().contains("Morning"));
        AppRun.waitUntil("recording saved", () -> "Recording saved on the device".equals(dialogMessage()));
        long first = db.getMinTime("tableMorning1stc");
        // The first stored frame, floored to the second, must equal the trim start; at least 58
        // frames and a span of at least 59 s must be saved.
        assertEquals(start, first / 1000 * 1000);
        // Frames arrive over four connections, so the last few may come in any order.
        assertTrue(db.getMaxTime("tableMorning1stc") - first >= 59000);
        try (Cursor frames = db.getVideoCursor("tableMorning1stc")) {
            assertTrue(frames.getCount() >= 58);
        }

        // The same title again is refused with a toast and saves nothing.
        saveDialog(single, "Morning").findViewById(R.id.btn_save_to_device).performClick();
        assertEquals("This name already exists , use different name", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTrimIsExportedOrArchivedOnTheServer() {
        SingleFrameActivity single = playback("Yard", 1);
        long start = trim(trimDialog(single));
        // Export takes an empty title. Yard row 1 is cam4, and the export starts at the trim start
        // and ends one minute later, within 999 ms.
        saveDialog(single, "").findViewById(R.id.btn_export).performClick();
        AppRun.idle();
        assertEquals("The export has been requested. The server will prepare the video.", dialogMessage());
        AppRun.waitUntil("export", () -> run.server.exports.size() == 1);
        assertEquals("cam4", run.server.exports.get(0).camIds);
        long first = run.server.exports.get(0).start;
        assertEquals(start, first / 1000 * 1000);
        assertEquals(first + 60000, run.server.exports.get(0).end, 999);

        saveDialog(single, "Gate check").findViewById(R.id.btn_create_archive).performClick();
        AppRun.waitUntil("archive created", () -> "Archive created successfully".equals(dialogMessage()));
        ProtoBuf_Archive archive = run.server.users.get("demo").archives.get(0);
        assertEquals("Gate check", archive.getName());
        // The archive start is in seconds, so it is compared with start / 1000.
        assertEquals(start / 1000, archive.getSTime());
        assertEquals("cam4", archive.getCamRanges(0).getCamIdStr());

        // The success dialog is closed, so the wait below can only match the refusal message.
        ShadowDialog.getLatestDialog().dismiss();
        saveDialog(single, "Gate check").findViewById(R.id.btn_create_archive).performClick();
        AppRun.waitUntil("refused", () -> "ARCHIVE NAME EXISTS".equals(dialogMessage()));
    }
}
