/*
 * Checks how the service splits a received chunk into its protobuf header and image bytes, turns
 * seconds and nanoseconds into milliseconds, and drops frames of cameras that are not selected.
 * The message helper frames a header between the two signature constants and appends the image,
 * which is the layout getMsg takes apart. The drop test saves the selected cameras in LocalPref,
 * sets two static fields of CmdConnectService, and counts the local broadcasts that the frame
 * produces. Those static fields are shared by every test in the process, so they are restored in a
 * finally block.
 */
package com.evmevia.eyecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evmevia.eyecast.jp2jutil.Kakadu;
import com.evmevia.eyecast.objects.SingleFrame;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_FrameHdr;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_VmsNetMsg;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_VmsNetMsg.MsgType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import vmsserver.FrameMaker;

/** The stream's framing and times, and the frames the service drops. */
@RunWith(RobolectricTestRunner.class)
public class StreamRulesTest {
    final CmdConnectService service = new CmdConnectService();

    /**
     * Builds a chunk in the order getMsg expects: front signature, serialized header, back
     * signature, then the raw image bytes, which may be empty.
     */
    static byte[] message(ProtoBuf_VmsNetMsg msg, byte[] image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(AppConstants.MESSAGE_FRONT_SIGNATURE);
        out.write(msg.toByteArray());
        out.write(AppConstants.MESSAGE_BACK_SIGNATURE);
        out.write(image);
        return out.toByteArray();
    }

    /**
     * The seconds 12 and nanoseconds 345678901 set here are the same pair that the timestamp test
     * turns into 12345 ms.
     */
    static ProtoBuf_VmsNetMsg header(String cam, int len) {
        return ProtoBuf_VmsNetMsg.newBuilder().setMsgType(MsgType.FRAME_HDR).setFrameHdr(ProtoBuf_FrameHdr
                .newBuilder().setCamIdStr(cam).setFrameType("LIVE").setImgLen(len).setSec(12).setNsec(345678901)).build();
    }

    @Test
    public void aChunkSplitsIntoItsHeaderAndTheImageBytesAfterIt() throws Exception {
        // With nothing after the back signature, the header is still parsed but the image bytes
        // come back as null rather than as an empty array.
        CmdConnectService.MSGParent alone = service.getMsg(message(header("cam1", 0), new byte[0]));
        assertEquals("cam1", alone.getMSG().getFrameHdr().getCamIdStr());
        assertNull(alone.getImageBytes());

        byte[] image = FrameMaker.encode(FrameMaker.draw("cam1", 0));
        // Only the first 5000 bytes of the image are sent, while the header still declares the
        // full length, so getMsg must return what it got without checking it against imgLen.
        byte[] start = java.util.Arrays.copyOf(image, 5000);
        CmdConnectService.MSGParent framed = service.getMsg(message(header("cam1", image.length), start));
        assertEquals(image.length, framed.getMSG().getFrameHdr().getImgLen());
        assertArrayEquals(start, framed.getImageBytes());

        // Seventeen bytes with no signatures yield neither a header nor image bytes, instead of an
        // exception.
        CmdConnectService.MSGParent garbage = service.getMsg(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 });
        assertNull(garbage.getMSG());
        assertNull(garbage.getImageBytes());
    }

    @Test
    public void frameTimesAreMillisecondsFromSecondsAndNanoseconds() {
        // The milliseconds are 12 * 1000 + 345678901 / 1000000 = 12000 + 345; in the second case
        // 999999999 ns adds 999 and not 1000, so the nanoseconds are truncated rather than
        // rounded, and the long result holds seconds beyond the int range.
        assertEquals(12345, service.CreateTimeStamp(12, 345678901));
        assertEquals(1797464220999L, service.CreateTimeStamp(1797464220, 999999999));
    }

    @Test
    public void aFrameOfACameraNotSelectedIsDropped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        service.localpref = new LocalPref(app);
        service.localpref.saveCameraId("cam1,cam2");
        // These statics are read by BroadSingleCastFrame, so the test keeps their old values and
        // puts them back in the finally block below.
        boolean single = CmdConnectService.isSingleFrame;
        int width = CmdConnectService.screenWidth;
        CmdConnectService.isSingleFrame = false;
        CmdConnectService.screenWidth = 470;
        List<String> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        for (String action : new String[] { "1stc", "2stc", "3stc", "4stc" })
            lbm.registerReceiver(receiver, new IntentFilter(action));
        byte[] image = FrameMaker.encode(FrameMaker.draw("cam2", 0));
        try {
            // cam3 is not in the saved list "cam1,cam2", so no broadcast is expected for it; cam2
            // is second in that list and is expected on the second slot's action.
            service.BroadSingleCastFrame(new Kakadu(), frame("cam3"), image);
            service.BroadSingleCastFrame(new Kakadu(), frame("cam2"), image);
            AppRun.idle();
        } finally {
            CmdConnectService.isSingleFrame = single;
            CmdConnectService.screenWidth = width;
        }
        // Only the single "2stc" action arrives, so the cam3 frame produced no broadcast on any of
        // the four slot actions.
        assertEquals(List.of("2stc"), got);
    }

    static SingleFrame frame(String cam) {
        SingleFrame frame = new SingleFrame();
        frame.setCameraId(cam);
        frame.setFrameTime(777);
        frame.setFrameSentTime(1L);
        frame.setFrameType("LIVE");
        return frame;
    }
}
