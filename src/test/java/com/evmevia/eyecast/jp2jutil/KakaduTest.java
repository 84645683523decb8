package com.evmevia.eyecast.jp2jutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;

import vmsserver.FrameMaker;
import zenvifen.KduException;

/** Decoding a JPEG 2000 frame into the pixel buffer, through the Kakadu stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KakaduTest {

    @Test
    public void aFrameDecodesRowByRowAtFullSizeOrShrunkToTheView() throws Exception {
        BufferedImage img = FrameMaker.draw("cam1", 3000);
        byte[] bytes = FrameMaker.encode(img);
        Kakadu kdu = new Kakadu();
        VmsBitMap bmp = new VmsBitMap();
        VmsRectangle view = new VmsRectangle(470, 320);
        assertTrue(kdu.convertToBmp(bytes, bmp, view));
        assertEquals(160, bmp.getWidth());
        assertEquals(120, bmp.getHeight());
        assertEquals(160.0, view.getWidth(), 0);
        for (int y : new int[] { 0, 40, 100, 119 })
            for (int x : new int[] { 0, 50, 159 })
                assertEquals(img.getRGB(x, y), bmp.getImg()[y * 160 + x]);

        assertTrue(kdu.convertToBmp(bytes, bmp, new VmsRectangle(80, 60)));
        assertEquals(80, bmp.getWidth());
        assertEquals(60, bmp.getHeight());
        assertEquals(img.getRGB(98, 118), bmp.getImg()[59 * 80 + 49]);

        assertFalse(kdu.convertToBmp(new byte[] { 1, 2, 3, 4 }, bmp, new VmsRectangle(80, 60)));
    }

    @Test
    public void thePixelBufferGrowsAndShrinksOnlyWhenHalfIsWasted() {
        VmsBitMap bmp = new VmsBitMap();
        bmp.requireDimensions(40, 25);
        int[] big = bmp.getImg();
        assertEquals(1000, big.length);
        bmp.requireDimensions(30, 20);
        assertSame(big, bmp.getImg());
        assertEquals(30, bmp.getWidth());
        bmp.requireDimensions(20, 20);
        assertEquals(400, bmp.getImg().length);
        bmp.requireDimensions(0, 0);
        assertNull(bmp.getImg());
    }

    @Test
    public void theMemorySourceReadsWithinItsLength() throws KduException {
        KakaduMemorySource src = new KakaduMemorySource(new byte[] { 1, 2, 3, 4, 5 }, 4);
        assertFalse(src.Seek(-1));
        assertFalse(src.Seek(5));
        assertTrue(src.Seek(4));
        assertEquals(0, src.Post_read(2));
        assertTrue(src.Seek(1));
        assertEquals(3, src.Post_read(10));
        assertEquals(4, src.Get_pos());
        assertEquals(4, new KakaduMemorySource(new byte[] { 1, 2, 3, 4 }, 9).Post_read(10));
    }
}
