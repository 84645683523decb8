/*
 * Logs in through the login screen and checks what the app stores and what the server records. A
 * successful login must store the session's guid and the user's details in LocalPref but not the
 * password, then start heartbeats and at least four CmdConnect streams. Each failure case must
 * show its own toast and leave the login screen open.
 */
package com.evmevia.eyecast.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evmevia.eyecast.AppRun;
import com.evmevia.eyecast.LocalPref;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.activities.Login;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import vmsserver.Session;

/** Log in. */
public class LoginTest extends JobTest {

    @Test
    public void aUserLogsInAndTheSessionStarts() {
        run.login("demo", "demo123");
        Session session = run.server.sessions.values().iterator().next();
        LocalPref pref = new LocalPref(run.app);
        // The guid the server gave the session is the one the app keeps as its client id.
        assertEquals(session.guid, pref.getClientGuide());
        assertEquals("Dana", pref.getFirstName());
        assertEquals("Miller", pref.getLastName());
        assertEquals("dana.miller@example.com", pref.getEmail());
        assertEquals("demo", pref.getUserLogginId());
        // Searches every value in the default shared preferences, so the password is stored under
        // no key.
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(run.app).getAll().containsValue("demo123"));
        AppRun.waitUntil("heartbeat", () -> session.heartbeats > 0);
        // Four CmdConnect commands means one per stream connection; more are allowed.
        AppRun.waitUntil("streams", () -> run.server.commands.stream().filter("CmdConnect"::equals).count() >= 4);
    }

    private Login tryLogin(String user, String password) {
        Login login = run.loginScreen();
        AppRun.type(login, R.id.et_user_id, user);
        AppRun.type(login, R.id.et_password, password);
        AppRun.click(login, R.id.btn_login);
        return login;
    }

    @Test
    public void aWrongPasswordAnEmptyFieldAndAnUnreachableServerEachSaySo() {
        Login login = tryLogin("demo", "wrong");
        AppRun.waitUntil("answer", () -> "Invalid user id or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertTrue(run.server.sessions.isEmpty());

        login = tryLogin("demo", "");
        // An empty field is caught before any request, so the toast is checked without waiting.
        assertEquals("Please enter user id and password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // With the server stopped, the same valid credentials must give the unreachable-server
        // message.
        run.server.stop();
        login = tryLogin("demo", "demo123");
        AppRun.waitUntil("answer", () -> "Server not reachable, please check the settings".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }
}
