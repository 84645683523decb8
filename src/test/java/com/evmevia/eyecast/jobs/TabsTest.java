/*
 * Exercises navigation inside TabHostActivity: Back first pops the tab's nested screen, then shows
 * an exit hint, then finishes; and the archive group screen and the camera edit screen, which the
 * tests place into the current tab through show. show commits into the child fragment manager of
 * the current tab's fragment, in the container and back stack the tabs' own navigation uses.
 */
package com.evmevia.eyecast.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evmevia.eyecast.AppRun;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.activities.TabHostActivity;
import com.evmevia.eyecast.fragments.Add_or_RemoveCamera;
import com.evmevia.eyecast.fragments.ArchiveChooseCameraGroup;
import com.evmevia.eyecast.fragments.ChooseCamera;
import com.evmevia.eyecast.fragments.ChooseCameraGroup;
import com.evmevia.eyecast.fragments.VideosListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Back through the tabs, and the screens no code opens. */
public class TabsTest extends JobTest {

    @Test
    public void backPopsTheTabThenHintsThenCloses() {
        TabHostActivity tabs = run.login("demo", "demo123");
        // Opening a group pushes a nested screen, so the first Back has something to pop.
        GroupsTest.open(tabs, "Lobby");
        tabs.onBackPressed();
        // Back to the group list, whose blue title button is visible again.
        ChooseCameraGroup groups = AppRun.waitForScreen(tabs, ChooseCameraGroup.class);
        assertEquals(View.VISIBLE, groups.getView().findViewById(R.id.title_blue_button).getVisibility());
        assertFalse(tabs.isFinishing());
        tabs.onBackPressed();
        // With nothing left to pop, Back only shows the hint; the next Back within the hint
        // finishes the activity.
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(tabs.isFinishing());
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }

    /** Puts the screen in the current tab's container, as a caller would. */
    static void show(TabHostActivity tabs, Fragment screen) {
        // Each tab's fragment is registered under the tab's tag, which is how the current one is
        // found.
        String tag = ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag();
        tabs.getSupportFragmentManager().findFragmentByTag(tag).getChildFragmentManager().beginTransaction()
                .replace(R.id.container_framelayout, screen).addToBackStack(null).commit();
        // commit is asynchronous, so the looper must run before callers read the fragment's view.
        AppRun.idle();
    }

    @Test
    public void theArchiveGroupAndTheEditScreenShowAndTheirButtonsWork() {
        // One archive for cam3 that started 7,200,000 ms (2 h) ago.
        run.server.users.get("demo").archives.add(VideosTest.archive(1, "Night", "cam3", System.currentTimeMillis() - 7200000));
        TabHostActivity tabs = run.login("demo", "demo123");
        AppRun.groups(tabs);
        VideosListFragment videos = VideosTest.videos(tabs);
        videos.getView().findViewById(R.id.btn_archieved).performClick();
        // Waits for the single archive row before the archive group screen is built; the archive's
        // description names the group "Yard".
        AppRun.waitUntil("archives", () -> VideosTest.list(videos).getAdapter().getCount() == 1);

        ArchiveChooseCameraGroup archive = new ArchiveChooseCameraGroup();
        Bundle args = new Bundle();
        args.putString("groupName", "Yard");
        args.putInt("position", 0);
        archive.setArguments(args);
        show(tabs, archive);
        View view = archive.getView();
        assertEquals("EyeCast", ((TextView) view.findViewById(R.id.title_text)).getText().toString());
        // The archive group screen hides the blue title button.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.title_blue_button).getVisibility());
        ListView groups = view.findViewById(R.id.lvu_camera);
        assertEquals(List.of("Yard"), GroupsTest.rows(groups));
        AppRun.clickRow(groups, 0);
        ChooseCamera cameras = AppRun.waitForScreen(tabs, ChooseCamera.class);
        assertEquals(List.of("Yard east"), GroupsTest.rows(cameras.getView().findViewById(R.id.lvu_camera)));

        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        AppRun.idle();
        Add_or_RemoveCamera edit = new Add_or_RemoveCamera();
        show(tabs, edit);
        assertEquals("Edit", ((TextView) edit.getView().findViewById(R.id.title_text)).getText().toString());
        assertEquals("Done", ((TextView) edit.getView().findViewById(R.id.title_blue_button)).getText().toString());
        ListView rows = edit.getView().findViewById(R.id.lvu_camera);
        assertEquals(List.of("City", "Basement", "Room", "Garrage"), GroupsTest.rows(rows));
        // Picking a row pushes a new instance of the edit screen rather than reusing the current
        // one.
        AppRun.clickRow(rows, 1);
        Add_or_RemoveCamera again = AppRun.waitForScreen(tabs, Add_or_RemoveCamera.class);
        assertNotSame(edit, again);
        // The gray button leaves the edit screens, after which the group list is expected again.
        again.getView().findViewById(R.id.title_gray_button).performClick();
        AppRun.groups(tabs);
    }
}
