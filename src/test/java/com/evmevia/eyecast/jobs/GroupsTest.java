/*
 * Exercises the camera-group screens through the UI: the list shown after login, creating a group,
 * and editing or deleting one. The rows, list and toggle helpers read and change the camera
 * ListView, which is shared by the group, create and edit screens. After each save, the tests wait
 * for the user's preference string on the server to change and for the group list to show the
 * result. A user without the permissions sees fewer groups and no create button.
 */
package com.evmevia.eyecast.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evmevia.eyecast.AppRun;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.activities.TabHostActivity;
import com.evmevia.eyecast.fragments.ChooseCamera;
import com.evmevia.eyecast.fragments.ChooseCameraGroup;
import com.evmevia.eyecast.fragments.CreateNewCameraGroup;
import com.evmevia.eyecast.fragments.EditCameraGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The camera groups, a new group, and editing or deleting one. */
public class GroupsTest extends JobTest {

    /**
     * Reads each adapter row's tv_single text through AppRun.row, in adapter order.
     */
    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) AppRun.row(list, i).findViewById(R.id.tv_single)).getText().toString());
        return names;
    }

    static ListView list(android.support.v4.app.Fragment screen) {
        return screen.getView().findViewById(R.id.lvu_camera);
    }

    /** Turns on the toggles of the rows named. */
    static void toggle(ListView list, String... names) {
        // toggle() flips a row's state rather than setting it, so a row that is already on is
        // turned off. In the edit test this removes Reception from Lobby.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = AppRun.row(list, i);
            String name = ((TextView) row.findViewById(R.id.tv_single)).getText().toString();
            for (String n : names)
                if (n.equals(name))
                    ((ToggleButton) row.findViewById(R.id.toggle_edit)).toggle();
        }
    }

    @Test
    public void theUsersGroupsAreListedAfterTheLastLogin() {
        TabHostActivity tabs = run.login("demo", "demo123");
        ChooseCameraGroup groups = AppRun.groups(tabs);
        assertTrue(dialogMessage().startsWith("Last Login Time: "));
        // UnCategorized is listed last, after the user's own groups.
        assertEquals(List.of("Lobby", "Yard", "Yard2", "UnCategorized"), rows(list(groups)));
        assertEquals(View.VISIBLE, groups.getView().findViewById(R.id.title_blue_button).getVisibility());
    }

    @Test
    public void withoutThePermissionsNoUncategorizedAndNoCreateGroup() {
        TabHostActivity tabs = run.login("ops/guest", "guest123");
        ChooseCameraGroup groups = AppRun.groups(tabs);
        // This user gets a single group, and the create button is INVISIBLE rather than GONE.
        assertEquals(List.of("Lobby"), rows(list(groups)));
        assertEquals(View.INVISIBLE, groups.getView().findViewById(R.id.title_blue_button).getVisibility());
    }

    /** Names a new group in the dialog, an empty name first, and waits for its camera list. */
    static CreateNewCameraGroup create(TabHostActivity tabs, String name) {
        ChooseCameraGroup groups = AppRun.groups(tabs);
        groups.getView().findViewById(R.id.title_blue_button).performClick();
        AppRun.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A click with the name still empty must leave the dialog open; only the second click,
        // after a name is typed, closes it.
        dialog.findViewById(R.id.btn_create).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_new_group)).setText(name);
        dialog.findViewById(R.id.btn_create).performClick();
        assertFalse(dialog.isShowing());

        // The new screen loads its cameras asynchronously, so the caller gets it only after the
        // adapter exists.
        CreateNewCameraGroup create = AppRun.waitForScreen(tabs, CreateNewCameraGroup.class);
        AppRun.waitUntil("cameras", () -> list(create).getAdapter() != null);
        return create;
    }

    @Test
    public void aServerWithoutCamerasGivesAnEmptyCameraList() {
        // With the server's terminators cleared, the new group's camera list is empty.
        run.server.terminators.clear();
        assertEquals(0, list(create(run.login("demo", "demo123"), "Entry")).getAdapter().getCount());
    }

    @Test
    public void aNewGroupIsSavedOnTheServerAndListed() {
        TabHostActivity tabs = run.login("demo", "demo123");
        CreateNewCameraGroup create = create(tabs, "Entry & Exit");
        assertEquals(List.of("Front door", "Reception", "Yard east", "Yard west", "Gate"), rows(list(create)));
        // Saving with no camera chosen shows this message instead of saving. The dialog is
        // dismissed so that the next dialogMessage call does not see it again.
        create.getView().findViewById(R.id.title_blue_button).performClick();
        AppRun.idle();
        assertEquals("Please select at least one camera", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        toggle(list(create), "Front door", "Gate");
        assertTrue(((ToggleButton) AppRun.row(list(create), 0).findViewById(R.id.toggle_edit)).isChecked());
        create.getView().findViewById(R.id.title_blue_button).performClick();
        // The saved entry has the space removed from the name, a 0, and the ids of Front door
        // (cam1) and Gate (cam5). The new group is listed before UnCategorized.
        AppRun.waitUntil("saved", () -> run.server.users.get("demo").pref.endsWith("group,Entry&Exit,0,cam1,cam5"));
        ChooseCameraGroup back = AppRun.groups(tabs);
        AppRun.waitUntil("list", () -> rows(list(back)).contains("Entry&Exit"));
        assertEquals(List.of("Lobby", "Yard", "Yard2", "Entry&Exit", "UnCategorized"), rows(list(back)));
    }

    static ChooseCamera open(TabHostActivity tabs, String group) {
        ListView groups = list(AppRun.groups(tabs));
        // Looks up the row index by its visible name, so a missing group gives -1.
        AppRun.clickRow(groups, rows(groups).indexOf(group));
        return AppRun.waitForScreen(tabs, ChooseCamera.class);
    }

    private EditCameraGroup edit(TabHostActivity tabs, String group) {
        ChooseCamera cameras = open(tabs, group);
        Button edit = cameras.getView().findViewById(R.id.title_blue_button);
        // The edit button is expected to be visible for this user's groups.
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        EditCameraGroup screen = AppRun.waitForScreen(tabs, EditCameraGroup.class);
        AppRun.waitUntil("cameras", () -> list(screen).getAdapter() != null);
        return screen;
    }

    @Test
    public void aGroupIsEditedOrDeletedAndTheListShowsIt() {
        TabHostActivity tabs = run.login("demo", "demo123");
        EditCameraGroup edit = edit(tabs, "Lobby");
        ListView cams = list(edit);
        // Lobby starts with row 0 checked and row 2 unchecked; after the two flips it holds cam1
        // and cam3, shown as Front door and Yard east.
        assertTrue(((ToggleButton) AppRun.row(cams, 0).findViewById(R.id.toggle_edit)).isChecked());
        assertFalse(((ToggleButton) AppRun.row(cams, 2).findViewById(R.id.toggle_edit)).isChecked());
        toggle(cams, "Reception", "Yard east");
        edit.getView().findViewById(R.id.title_blue_button).performClick();
        AppRun.waitUntil("saved", () -> run.server.users.get("demo").pref.contains("group,Lobby,0,cam1,cam3"));
        AppRun.waitUntil("group list", () -> AppRun.tabScreen(tabs) instanceof ChooseCameraGroup);

        ChooseCamera lobby = open(tabs, "Lobby");
        assertEquals(List.of("Front door", "Yard east"), rows(list(lobby)));
        tabs.onBackPressed();

        edit = edit(tabs, "Yard");
        // The gray title button deletes the group; the test waits until no "group,Yard," entry is
        // left in the preference.
        edit.getView().findViewById(R.id.title_gray_button).performClick();
        AppRun.waitUntil("deleted", () -> !run.server.users.get("demo").pref.contains("group,Yard,"));
        ChooseCameraGroup groups = AppRun.groups(tabs);
        AppRun.waitUntil("list", () -> !rows(list(groups)).contains("Yard"));
        // In the expected order, the edited Lobby now comes after Yard2.
        assertEquals(List.of("Yard2", "Lobby", "UnCategorized"), rows(list(groups)));
    }
}
