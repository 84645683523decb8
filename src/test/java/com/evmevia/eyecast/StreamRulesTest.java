package com.evmevia.eyecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

/** The stream's framing and the service's frame dispatch. */
@RunWith(RobolectricTestRunner.class)
public class StreamRulesTest {
    final CmdConnectService service = new CmdConnectService();

    static byte[] message(ProtoBuf_VmsNetMsg msg, byte[] image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(AppConstants.MESSAGE_FRONT_SIGNATURE);
        out.write(msg.toByteArray());
        out.write(AppConstants.MESSAGE_BACK_SIGNATURE);
        out.write(image);
        return out.toByteArray();
    }

    static ProtoBuf_VmsNetMsg header(String cam, int len) {
        return ProtoBuf_VmsNetMsg.newBuilder().setMsgType(MsgType.FRAME_HDR).setFrameHdr(ProtoBuf_FrameHdr
                .newBuilder().setCamIdStr(cam).setFrameType("LIVE").setImgLen(len).setSec(12).setNsec(345678901)).build();
    }

    @Test
    public void aChunkSplitsIntoItsHeaderAndTheImageBytesAfterIt() throws Exception {
        CmdConnectService.MSGParent alone = service.getMsg(message(header("cam1", 0), new byte[0]));
        assertEquals("cam1", alone.getMSG().getFrameHdr().getCamIdStr());
        assertNull(alone.getImageBytes());

        byte[] image = FrameMaker.encode(FrameMaker.draw("cam1", 0));
        byte[] start = java.util.Arrays.copyOf(image, 5000);
        CmdConnectService.MSGParent framed = service.getMsg(message(header("cam1", image.length), start));
        assertEquals(image.length, framed.getMSG().getFrameHdr().getImgLen());
        assertArrayEquals(start, framed.getImageBytes());

        CmdConnectService.MSGParent garbage = service.getMsg(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 });
        assertNull(garbage.getMSG());
        assertNull(garbage.getImageBytes());
    }

    @Test
    public void frameTimesAreMillisecondsFromSecondsAndNanoseconds() {
        assertEquals(12345, service.CreateTimeSime(12, 345678901));
        assertEquals(1797464220999L, service.CreateTimeSime(1797464220, 999999999));
    }

    @Test
    public void framesGoToTheCurrentCameraOrToTheirGridSlotAndOthersAreDropped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        service.localpref = new LocalPref(app);
        service.localpref.saveCameraId("cam1,cam2");
        CmdConnectService.screenWidth = 470;
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        for (String action : new String[] { AppConstants.FrameIntent, "1stc", "2stc" })
            lbm.registerReceiver(receiver, new IntentFilter(action));
        byte[] image = FrameMaker.encode(FrameMaker.draw("cam2", 0));

        CmdConnectService.isSingleFrame = false;
        service.BroadSingleCastFrame(new Kakadu(), frame("cam3"), image);
        service.BroadSingleCastFrame(new Kakadu(), frame("cam2"), image);
        AppRun.idle();
        assertEquals(1, got.size());
        assertEquals("2stc", got.get(0).getAction());
        byte[] png = got.get(0).getByteArrayExtra("img");
        Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(0xFF000000 | FrameMaker.colorOf("cam2"), bmp.getPixel(10, 40));

        CmdConnectService.isSingleFrame = true;
        service.localpref.saveCameraId("cam2");
        service.BroadSingleCastFrame(new Kakadu(), frame("cam2"), image);
        AppRun.idle();
        assertEquals(AppConstants.FrameIntent, got.get(1).getAction());
        assertEquals(777L, got.get(1).getLongExtra("Time", 0));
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
