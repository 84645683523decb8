/*
 * Drives the app against the in-process server held by run and checks both the screens and the
 * server's state: the profile fields and password change, dismissing the help overlay, the
 * heartbeat and camera-range broadcast, and teardown on screen-off, a lost server, or another app
 * coming to the front. Each test logs in through run, waits with AppRun.waitUntil for the
 * asynchronous server work, and reads the outcome from toasts, Robolectric shadows of the
 * application and the server's users, sessions and commands. Every test that ends the session
 * checks that CmdConnectService.mKeepRunning has been cleared.
 */
package com.evmevia.eyecast.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.evmevia.eyecast.AppRun;
import com.evmevia.eyecast.CmdConnectService;
import com.evmevia.eyecast.LocalPref;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.ServerUtil;
import com.evmevia.eyecast.activities.Login;
import com.evmevia.eyecast.activities.SingleFrameActivity;
import com.evmevia.eyecast.activities.Splash;
import com.evmevia.eyecast.activities.TabHostActivity;
import com.evmevia.eyecast.fragments.Tab_Profile;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import vmsserver.Session;

/** The profile, the help screen, and the session's upkeep. */
public class SessionTest extends JobTest {

    @Test
    public void theProfileShowsTheUserChangesThePasswordAndLogsOut() {
        // Tab index 2 is the profile tab, whose fragment is then looked up by the tag "Profile".
        TabHostActivity tabs = run.login("ops/guest", "guest123");
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // The tab switch commits its fragment transaction asynchronously, so the looper must run
        // before findFragmentByTag can see it.
        AppRun.idle();
        Fragment profile = tabs.getSupportFragmentManager().findFragmentByTag("Profile");
        assertTrue(profile instanceof Tab_Profile);
        View v = profile.getView();
        assertEquals("Gus", ((TextView) v.findViewById(R.id.tv_first_name)).getText().toString());
        assertEquals("Guest", ((TextView) v.findViewById(R.id.tv_last_name)).getText().toString());
        assertEquals("gus@example.com", ((TextView) v.findViewById(R.id.tv_email)).getText().toString());

        // The stored hash is the reference: the refused attempt must leave it as it is, and the
        // accepted one must replace it.
        String hash = run.server.users.get("ops/guest").passwordHash;
        v.findViewById(R.id.btn_change_password).performClick();
        // With both fields empty the click is rejected on the device without a server call, so the
        // toast is checked at once; the later attempts go to the server and need waitUntil.
        assertEquals("Please enter the old and the new password", ShadowToast.getTextOfLatestToast());
        ((EditText) v.findViewById(R.id.et_old_password)).setText("not it");
        ((EditText) v.findViewById(R.id.et_new_password)).setText("fresh42");
        v.findViewById(R.id.btn_change_password).performClick();
        AppRun.waitUntil("refused", () -> "The password could not be changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(hash, run.server.users.get("ops/guest").passwordHash);
        ((EditText) v.findViewById(R.id.et_old_password)).setText("guest123");
        v.findViewById(R.id.btn_change_password).performClick();
        AppRun.waitUntil("changed", () -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(hash, run.server.users.get("ops/guest").passwordHash);

        // Logout finishes the tabs and clears mKeepRunning synchronously, while the server drops
        // the session only after the logout request arrives.
        v.findViewById(R.id.btn_logout).performClick();
        assertTrue(tabs.isFinishing());
        assertFalse(CmdConnectService.mKeepRunning);
        AppRun.waitUntil("logout", () -> run.server.sessions.isEmpty());
        Login login = run.next(tabs, Login.class);
        // Nothing is typed, so this wait only passes if Login submits the credentials it already
        // holds and the server accepts the changed password.
        AppRun.click(login, R.id.btn_login);
        AppRun.waitUntil("login with the new password", login::isFinishing);
    }

    @Test
    public void theHelpScreenCoversTheControlsUntilATapOrBack() {
        // helpClosesOnATap covers the tap path and hands back the layout that the help overlay is
        // added to.
        SingleFrameActivity single = LiveTest.watch(run, "Lobby", 0);
        FrameLayout anchor = helpClosesOnATap(single);

        long now = SystemClock.uptimeMillis();
        // A tap made of a down and an up 20 ms later, followed by 400 ms of main-looper time so
        // any delayed work the tap posts has run before the help button is pressed.
        single.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        single.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppRun.click(single, R.id.btn_help);
        // The overlay just added is the anchor's last child.
        View help = anchor.getChildAt(anchor.getChildCount() - 1);
        // The first Back only removes the overlay and keeps the screen; only the second one
        // finishes it.
        single.onBackPressed();
        assertFalse(single.isFinishing());
        assertEquals(-1, anchor.indexOfChild(help));
        single.onBackPressed();
        assertTrue(single.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theSessionIsKeptAliveAndEndsWhenTheScreenGoesOff() {
        // The camera is stored before login so the range request made after login includes it.
        new LocalPref(run.app).saveCameraId("cam1");
        run.login("demo", "demo123");
        // Right after login the server holds exactly this one session.
        Session session = run.server.sessions.values().iterator().next();
        AppRun.waitUntil("heartbeat", () -> session.heartbeats == 1);
        AppRun.waitUntil("camera ranges", () -> shadowOf(run.app).getBroadcastIntents().stream()
                .anyMatch(i -> ServerUtil.CameraRangesIntent.equals(i.getAction())));
        Intent ranges = shadowOf(run.app).getBroadcastIntents().stream()
                .filter(i -> ServerUtil.CameraRangesIntent.equals(i.getAction())).findFirst().get();
        // The "range" extra is a serialized list of maps, one per camera, with start and end in
        // milliseconds as strings.
        HashMap<String, String> range = ((ArrayList<HashMap<String, String>>) ranges.getSerializableExtra("range")).get(0);
        assertEquals("cam1", range.get("camID"));
        // 86,400,000 ms is 24 h × 3,600,000 ms, so the requested span is one day.
        assertEquals(86400000L, Long.parseLong(range.get("end")) - Long.parseLong(range.get("start")));
        run.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppRun.idle();
        assertFalse(CmdConnectService.mKeepRunning);
        // The stopped service is read from the application shadow's queue of stopped services.
        assertEquals(CmdConnectService.class.getName(), shadowOf(run.app).getNextStoppedService().getComponent().getClassName());
        AppRun.waitUntil("logout", () -> run.server.sessions.isEmpty());
        Intent relaunch = shadowOf(run.app).getNextStartedActivity();
        assertEquals(Splash.class.getName(), relaunch.getComponent().getClassName());
        // Each default is the opposite of the expected value, so the assertions only pass if
        // Splash was given both extras explicitly: isdis true and no dialog for a screen-off
        // logout.
        assertTrue(relaunch.getBooleanExtra("isdis", false));
        assertFalse(relaunch.getBooleanExtra("show_dialog_or_not", true));
    }

    @Test
    public void aLostStreamWhileTheTabsShowEndsTheSessionWithTheDisconnectMessage() {
        run.login("demo", "demo123");
        // commands records the name of each command the server received, so this counts CmdConnect
        // requests before the server is stopped.
        AppRun.waitUntil("streams", () -> run.server.commands.stream().filter("CmdConnect"::equals).count() >= 4);
        run.server.stop();
        AppRun.waitUntil("the relaunch", () -> {
            // peek leaves the intent queued, so getNextStartedActivity can still take it after the
            // wait.
            Intent next = shadowOf(run.app).peekNextStartedActivity();
            return next != null && Splash.class.getName().equals(next.getComponent().getClassName());
        });
        Intent relaunch = shadowOf(run.app).getNextStartedActivity();
        assertEquals("Server not found", relaunch.getStringExtra("session_TITLE"));
        assertEquals(run.app.getString(R.string.Server_Not_Found1), relaunch.getStringExtra("session_disconnect"));
        // The default false means the extra must be present and true: a lost server, unlike
        // screen-off, asks for the dialog.
        assertTrue(relaunch.getBooleanExtra("show_dialog_or_not", false));
        assertFalse(CmdConnectService.mKeepRunning);
    }

    @Test
    public void leavingTheAppEndsTheSessionAtTheNextHeartbeat() {
        TabHostActivity tabs = run.login("demo", "demo123");
        Session session = run.server.sessions.values().iterator().next();
        AppRun.waitUntil("heartbeat", () -> session.heartbeats == 1);
        // A fake running-task list whose top activity belongs to another package makes the app
        // appear to be in the background.
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("org.example.other", "org.example.other.Main");
        shadowOf((ActivityManager) run.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(other));
        AppRun.waitUntil("logout", () -> run.server.commands.contains("CmdLogout") && run.server.sessions.isEmpty());
        // The count is still 1, so the logout was sent at the next heartbeat instead of a second
        // heartbeat.
        assertEquals(1, session.heartbeats);
        assertFalse(CmdConnectService.mKeepRunning);
        assertEquals(CmdConnectService.class.getName(), shadowOf(run.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(tabs.isFinishing());
    }
}
