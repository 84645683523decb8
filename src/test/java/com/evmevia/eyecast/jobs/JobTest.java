package com.evmevia.eyecast.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmevia.eyecast.AppRun;
import com.evmevia.eyecast.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A job run from the app's own screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected AppRun run;

    @Before
    public void startServer() throws Exception {
        run = new AppRun();
    }

    @After
    public void stopServer() {
        run.stop();
    }

    /** The picture a frame view shows, as background or as image. */
    static Bitmap shown(ImageView view) {
        Drawable d = view.getBackground() instanceof BitmapDrawable ? view.getBackground() : view.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** Opens the screen's help over its controls and closes it with a tap; returns their anchor. */
    static FrameLayout helpClosesOnATap(Activity screen) {
        FrameLayout anchor = screen.findViewById(R.id.videoSurfaceContainer);
        AppRun.click(screen, R.id.btn_help);
        View help = anchor.getChildAt(anchor.getChildCount() - 1);
        assertNull(screen.findViewById(R.id.m_play));
        help.performClick();
        assertEquals(-1, anchor.indexOfChild(help));
        return anchor;
    }

    /** The message of the dialog on top, if it is showing. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing())
            return null;
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
