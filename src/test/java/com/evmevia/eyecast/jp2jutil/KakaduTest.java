/*
 * Tests Kakadu.convertToBmp, which decodes an encoded frame into a VmsBitMap inside a requested
 * view, and how VmsBitMap.requireDimensions reuses its pixel buffer. A frame from
 * FrameMaker.encode is decoded at full size into a wider view, whose width is narrowed to the
 * frame's, then into a smaller view that halves the output, and unreadable bytes make conversion
 * return false.
 */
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

/** Decoding a JPEG 2000 frame into the pixel buffer, through the Kakadu stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KakaduTest {

    @Test
    public void aFrameLargerThanOneStripDecodesRowByRowAndShrinksOnlyToANarrowerView() throws Exception {
        // Red holds x mod 256, green y mod 256 and blue which 256-block the pixel lies in, e.g.
        // (399, 299) is (143, 43, 64 + 128 = 192); exact equality below means the encode and
        // decode must be lossless.
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 400; x++)
                img.setRGB(x, y, (x % 256) << 16 | (y % 256) << 8 | (x / 256 * 64 + y / 256 * 128));
        byte[] bytes = FrameMaker.encode(img);
        Kakadu kdu = new Kakadu();
        VmsBitMap bmp = new VmsBitMap();
        // A view larger than the frame leaves the output at 400 × 300 and narrows the view's width
        // to 400.
        VmsRectangle view = new VmsRectangle(470, 320);
        assertTrue(kdu.convertToBmp(bytes, bmp, view));
        assertEquals(400, bmp.getWidth());
        assertEquals(300, bmp.getHeight());
        assertEquals(400.0, view.getWidth(), 0);
        // 100,000 pixels a strip: rows 250 and on come in the second one.
        for (int y : new int[] { 0, 249, 250, 299 })
            for (int x : new int[] { 0, 255, 399 })
                assertEquals(img.getRGB(x, y), bmp.getImg()[y * 400 + x]);

        // Width 200 halves the frame, and the height follows the aspect ratio to 150 even though
        // the view is only 100 high.
        assertTrue(kdu.convertToBmp(bytes, bmp, new VmsRectangle(200, 100)));
        assertEquals(200, bmp.getWidth());
        assertEquals(150, bmp.getHeight());

        assertFalse(kdu.convertToBmp(new byte[] { 1, 2, 3, 4 }, bmp, new VmsRectangle(80, 60)));
    }

    @Test
    public void thePixelBufferGrowsAndShrinksOnlyWhenHalfIsWasted() {
        VmsBitMap bmp = new VmsBitMap();
        // 40 × 25 allocates 1,000 ints.
        bmp.requireDimensions(40, 25);
        int[] big = bmp.getImg();
        assertEquals(1000, big.length);
        // 600 needed ints waste less than half of 1,000, so the same array is kept.
        bmp.requireDimensions(30, 20);
        assertSame(big, bmp.getImg());
        assertEquals(30, bmp.getWidth());
        // 400 would waste more than half, so a new array of exactly 400 is made.
        bmp.requireDimensions(20, 20);
        assertEquals(400, bmp.getImg().length);
        // Zero dimensions release the buffer.
        bmp.requireDimensions(0, 0);
        assertNull(bmp.getImg());
    }
}
