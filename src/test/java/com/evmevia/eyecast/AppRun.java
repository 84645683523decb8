package com.evmevia.eyecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.evmevia.eyecast.activities.Login;
import com.evmevia.eyecast.activities.TabHostActivity;
import com.evmevia.eyecast.fragments.ChooseCameraGroup;
import com.evmevia.eyecast.fragments.Parent_Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import vmsserver.VmsServer;

/**
 * Runs the app as a user does, against the stand-in server started on loopback: the app's own
 * settings point it there, and the host shows the app's task on top while it is used.
 */
public class AppRun {
    public static final int HTTP_PORT = 18087, HTTPS_PORT = 8443;
    public VmsServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    public CmdConnectService service;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    public AppRun() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream("target/vms-test.p12")) {
            ks.load(in, pass);
        }
        try (FileInputStream in = new FileInputStream("stubs/vms-server/seed.properties")) {
            server = new VmsServer(VmsServer.loadSeed(in), "vms");
        }
        server.start(HTTP_PORT, HTTPS_PORT, ks, pass);
        LocalPref pref = new LocalPref(app);
        pref.setBaseURL("localhost");
        pref.setPort(HTTP_PORT);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, TabHostActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** Ends the screens the app opened, the session's loops and threads, and the server. */
    public void stop() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = screens.get(i);
            for (Runnable step : new Runnable[] { screen::pause, screen::stop, screen::destroy }) {
                try {
                    step.run();
                } catch (Throwable e) {
                }
            }
        }
        CmdConnectService.mKeepRunning = false;
        if (EyeCastApplication.myTimer != null)
            EyeCastApplication.myTimer.cancel();
        if (EyeCastApplication.rangesTimer != null)
            EyeCastApplication.rangesTimer.cancel();
        if (service != null)
            service.onDestroy();
        server.stop();
        ServerUtil.SERVER_REDIRECT_URL = null;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && streaming())
            sleep(20);
    }

    /** Whether a streaming thread of the service still runs. */
    private static boolean streaming() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(CmdConnectService.class.getName() + "$"))
                    return true;
        return false;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's threads run until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return;
            sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The next activity the app started, as the host starts it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(Robolectric.buildActivity(cls, intent));
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public Login loginScreen() {
        return open(Robolectric.buildActivity(Login.class));
    }

    /** Shows the screen as the host does, and keeps it to end it when the run stops. */
    public <T extends Activity> T open(ActivityController<T> screen) {
        screens.add(screen);
        return screen.setup().get();
    }

    /** Logs in from the Login screen; the host then starts the streaming service the app asked for. */
    public TabHostActivity login(String user, String password) {
        Login login = loginScreen();
        type(login, R.id.et_user_id, user);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        waitUntil("login", login::isFinishing);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CmdConnectService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(CmdConnectService.class, started).create().startCommand(0, 1).get();
        TabHostActivity tabs = next(login, TabHostActivity.class);
        idle();
        return tabs;
    }

    /** The screen on top of the current tab's own back stack. */
    public static Fragment tabScreen(FragmentActivity tabs) {
        String tag = ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag();
        Fragment tab = tabs.getSupportFragmentManager().findFragmentByTag(tag);
        return ((Parent_Fragment) tab).getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    /** Waits until the current tab shows a screen of the class and its view. */
    public static <T extends Fragment> T waitForScreen(FragmentActivity tabs, Class<T> cls) {
        waitUntil(cls.getSimpleName(), () -> cls.isInstance(tabScreen(tabs)) && tabScreen(tabs).getView() != null);
        return cls.cast(tabScreen(tabs));
    }

    /** The rows of a list, as the list binds them. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    public static void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, 0);
    }

    /** The group list, loaded from the server. */
    public static ChooseCameraGroup groups(FragmentActivity tabs) {
        ChooseCameraGroup groups = waitForScreen(tabs, ChooseCameraGroup.class);
        waitUntil("groups", () -> ((ListView) groups.getView().findViewById(R.id.lvu_camera)).getAdapter() != null);
        return groups;
    }
}
