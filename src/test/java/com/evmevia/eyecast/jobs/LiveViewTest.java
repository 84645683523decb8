package com.evmevia.eyecast.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.evmevia.eyecast.AppRun;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.activities.SingleFrameActivity;
import com.evmevia.eyecast.activities.TabHostActivity;
import com.evmevia.eyecast.fragments.ChooseCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vmsserver.FrameMaker;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    AppRun run;

    @Before
    public void start() throws Exception {
        run = new AppRun();
    }

    @After
    public void stop() {
        run.stop();
    }

    static Bitmap shown(ImageView view) {
        Drawable d = view.getBackground() instanceof BitmapDrawable ? view.getBackground() : view.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void aCameraIsWatchedLiveAndItsFramesAreDrawn() {
        TabHostActivity tabs = run.login("demo", "demo123");
        ListView groups = AppRun.groups(tabs).getView().findViewById(R.id.lvu_camera);
        AppRun.clickRow(groups, 0);
        ChooseCamera cameras = AppRun.waitForScreen(tabs, ChooseCamera.class);
        AppRun.clickRow(cameras.getView().findViewById(R.id.lvu_camera), 0);
        SingleFrameActivity single = run.next(tabs, SingleFrameActivity.class);
        ImageView frame = single.findViewById(R.id.img_video_frame);
        AppRun.waitUntil("a frame", () -> shown(frame) != null);
        Bitmap bmp = shown(frame);
        assertEquals(FrameMaker.WIDTH, bmp.getWidth());
        assertEquals(0xFF000000 | FrameMaker.colorOf("cam1"), bmp.getPixel(80, 40));
        assertTrue(run.server.sessions.values().iterator().next().watched.contains("cam1"));
    }
}
