/*
 * Covers the launch path and the server settings: how long Splash stays up and how it hands off to
 * Login, how disconnect extras on the launch intent become Login's dialog, and how Settings checks
 * host, port and app name before storing them through LocalPref. Time is advanced with the
 * Robolectric main looper, and run.next follows the activity the previous screen started.
 */
package com.evmevia.eyecast.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evmevia.eyecast.AppRun;
import com.evmevia.eyecast.LocalPref;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.activities.Login;
import com.evmevia.eyecast.activities.SettingsActivity;
import com.evmevia.eyecast.activities.Splash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The launch, and the server settings. */
public class StartTest extends JobTest {

    @Test
    public void theSplashShowsThenLoginOpens() {
        // setup drives the activity through create, start and resume.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        // The title is the first child of the first view inside the content frame.
        assertEquals("EyeCast", ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
        // Still open at 2,900 ms but finishing by 3,000 ms, so the splash delay is above 2,900 ms
        // and at most 3,000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        Login login = run.next(splash, Login.class);
        // Prints the login screen's hints and labels for inspection rather than asserting them.
        System.out.println("Arrived at " + login.getClass().getSimpleName() + ": "
                + ((TextView) login.findViewById(R.id.et_user_id)).getHint() + ", "
                + ((TextView) login.findViewById(R.id.et_password)).getHint() + ", ["
                + ((TextView) login.findViewById(R.id.btn_login)).getText() + "], ["
                + ((TextView) login.findViewById(R.id.btn_settings)).getText() + "]");
    }

    @Test
    public void afterADisconnectLoginShowsItsTitleAndMessage() {
        // The same extras the session-ending paths put on the Splash relaunch.
        Intent launch = run.app.getPackageManager().getLaunchIntentForPackage(run.app.getPackageName())
                .putExtra("isdis", true).putExtra("session_TITLE", "Server not found")
                .putExtra("session_disconnect", "Please log in again").putExtra("show_dialog_or_not", true);
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        // Only 100 ms: with these extras the test expects Splash to forward to Login without the
        // full splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        run.next(splash, Login.class);
        AppRun.idle();
        // The message and the title come from the launch extras.
        assertEquals("Please log in again", dialogMessage());
        assertEquals("Server not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void settingsShowAndSaveTheServerAddress() {
        // Settings are reached from the login screen, and these are the values the form is
        // expected to show first.
        Login login = run.loginScreen();
        AppRun.click(login, R.id.btn_settings);
        SettingsActivity settings = run.next(login, SettingsActivity.class);
        assertEquals("localhost", ((EditText) settings.findViewById(R.id.et_url)).getText().toString());
        assertEquals("18087", ((EditText) settings.findViewById(R.id.et_port)).getText().toString());
        assertEquals("vms", ((EditText) settings.findViewById(R.id.et_appName)).getText().toString());

        AppRun.type(settings, R.id.et_url, "127.0.0.1");
        // An empty port is refused: the screen stays open and the stored address is unchanged, so
        // the new URL is not saved either.
        AppRun.type(settings, R.id.et_port, "");
        AppRun.click(settings, R.id.btn_save);
        assertFalse(settings.isFinishing());
        assertEquals("localhost", new LocalPref(run.app).getBaseUrl());

        // A port containing a letter is refused in the same way.
        AppRun.type(settings, R.id.et_port, "18o88");
        AppRun.click(settings, R.id.btn_save);
        assertFalse(settings.isFinishing());
        assertEquals("localhost", new LocalPref(run.app).getBaseUrl());

        // Only with a numeric port do all three fields get stored and the screen finish.
        AppRun.type(settings, R.id.et_port, "18088");
        AppRun.type(settings, R.id.et_appName, "vms2");
        AppRun.click(settings, R.id.btn_save);
        assertTrue(settings.isFinishing());
        LocalPref pref = new LocalPref(run.app);
        assertEquals("127.0.0.1", pref.getBaseUrl());
        assertEquals(18088, pref.getPort());
        assertEquals("vms2", pref.getAppName());
    }
}
