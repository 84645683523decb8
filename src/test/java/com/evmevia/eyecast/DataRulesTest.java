/*
 * Checks data rules on the app's own classes under Robolectric. It covers how group strings pick
 * cameras out of a subscriber's terminators, how id lists subtract, how messages lose their
 * framing, and how a stored user id drops a domain. It also checks how saved videos map to
 * per-camera frame tables. Each test builds its inputs in place, using small helpers that make
 * terminators and read back camera ids.
 */
package com.evmevia.eyecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.evmevia.eyecast.objects.CameraGroupData;
import com.evmevia.eyecast.objects.Image;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Camera;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Subscriber;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Terminator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the app's data: groups, lists, user ids and the database. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * Each camera gets the name n plus its id, so b3 is named nb3.
     */
    static ProtoBuf_Terminator terminator(String... ids) {
        ProtoBuf_Terminator.Builder t = ProtoBuf_Terminator.newBuilder();
        for (String id : ids)
            t.addCams(ProtoBuf_Camera.newBuilder().setCamIdStr(id).setName("n" + id));
        return t.build();
    }

    static List<String> ids(List<ProtoBuf_Camera> cams) {
        List<String> ids = new ArrayList<>();
        for (ProtoBuf_Camera c : cams)
            ids.add(c.getCamIdStr());
        return ids;
    }

    @Test
    public void groupsNameTheirCamerasAcrossTerminators() {
        ProtoBuf_Subscriber sub = ProtoBuf_Subscriber.newBuilder().addTerms(terminator("a1", "a2"))
                .addTerms(terminator("b1", "b2", "b3")).build();
        // Each group string has its name in the second field and camera ids from the fourth field
        // on, and the trailing newline does not reach the id. B2 still puts b2 in the Caps group,
        // yet getCameraObject with B3 finds nothing and b2 still counts as uncategorized.
        CameraGroupData data = new CameraGroupData(new ArrayList<>(Arrays.asList(",Lobby,0,b1,a1\n", ",Yard,0,b3\n", ",Caps,0,B2")), sub);
        assertEquals(List.of("Lobby", "Yard", "Caps"), data.getCameraGroupNames());
        assertEquals(List.of("b1", "a1"), ids(data.getCameraList(0)));
        assertEquals(List.of("b2"), ids(data.getCameraList(2)));
        assertEquals(List.of("a2", "b2"), ids(data.getUnCategoriesCamerasList()));
        assertEquals("nb3", data.getCameraObject("b3").getName());
        assertNull(data.getCameraObject("B3"));
    }

    @Test
    public void listsSubtractAndMessagesLoseTheirFraming() {
        // Subtraction keeps the first list's order and joins with commas. It gives null when
        // nothing is left, and c12 does not remove c1, so ids match whole.
        assertEquals("c1,c3", Utility.subtractArrays(new ArrayList<>(List.of("c1", "c2", "c3")),
                new ArrayList<>(List.of("c2"))));
        assertNull(Utility.subtractArrays(new ArrayList<>(List.of("c1")), new ArrayList<>(List.of("c1", "c2"))));
        assertEquals("c1", Utility.subtractArrays(new ArrayList<>(List.of("c1")), new ArrayList<>(List.of("c12"))));
        // Of twenty bytes, only positions eight through eleven come back.
        byte[] framed = new byte[20];
        framed[8] = 7;
        framed[11] = 9;
        assertArrayEquals(new byte[] { 7, 0, 0, 9 }, Utility.filterMessage(framed));
    }

    @Test
    public void theUserIdDropsADomainBeforeASlash() {
        LocalPref pref = new LocalPref(app);
        pref.saveUserId("dom/joe");
        // Only a slash splits off a domain; a colon is kept, and the plain getter returns the
        // stored text.
        assertEquals("joe", pref.getUserId(true));
        assertEquals("dom/joe", pref.getUserId());
        pref.saveUserId("admin:joe");
        assertEquals("admin:joe", pref.getUserId(true));
        pref.saveUserId("joe");
        assertEquals("joe", pref.getUserId(true));
    }

    @Test
    public void aSavedTitleHasATableForEachSelectedCameraWithItsFramesInTimeOrder() {
        new LocalPref(app).saveCameraId("c1,c2");
        LocalDatabase db = new LocalDatabase(app);
        db.SaveVideoTitle("My cam", 2);
        db.saveImageToDatabase("My cam1stc", new Image(40, 3000, new byte[] { 3 }));
        db.saveImageToDatabase("My cam1stc", new Image(40, 1000, new byte[] { 1 }));
        // A second frame at time 1000 adds no row; the first one stored, with byte 1, stays, so
        // the table holds two rows.
        db.saveImageToDatabase("My cam1stc", new Image(40, 1000, new byte[] { 9 }));
        db.saveImageToDatabase("My cam2stc", new Image(40, 2000, new byte[] { 2 }));
        assertEquals("My cam", db.getAllVideoList().get(0).get("videoName"));
        assertEquals("2", db.getAllVideoList().get(0).get("kkamerac"));
        // The title My cam becomes the table tableMy__cam1stc: the space turns into two
        // underscores, and the camera index and stc follow.
        try (Cursor c = db.getVideoCursor("tableMy__cam1stc")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(1000, c.getLong(c.getColumnIndex("time")));
            assertArrayEquals(new byte[] { 1 }, c.getBlob(c.getColumnIndex("img_byte")));
            assertEquals(40, c.getInt(c.getColumnIndex("frate")));
        }
        assertEquals(1000, (long) db.getMinTime("tableMy__cam1stc"));
        assertEquals(3000, (long) db.getMaxTime("tableMy__cam1stc"));
        // A table never filled reads as max time zero and a null cursor.
        assertEquals(0, (long) db.getMaxTime("tableMy__cam3stc"));
        assertNull(db.getVideoCursor("tableMy__cam3stc"));

        // Deleting the title also empties or drops both frame tables, as both read back zero.
        db.deleteSavedVideo("My cam");
        assertTrue(db.getAllVideoNames().isEmpty());
        assertEquals(0, (long) db.getMaxTime("tableMy__cam1stc"));
        assertEquals(0, (long) db.getMaxTime("tableMy__cam2stc"));
    }
}
