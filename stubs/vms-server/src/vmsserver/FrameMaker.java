/*
 * Stand-in VMS server (stubs/vms-server): draws and encodes the frames it streams. Not the real
 * server; see the README.
 */
package vmsserver;

import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * A frame is a plain picture in its camera's colour with a white mark that moves with the second
 * of its time, over a strip of noise that changes with the time; encoded as lossless JPEG 2000.
 * The noise keeps every frame larger than the client's read buffer of 22000 bytes.
 */
public class FrameMaker {
    public static final int WIDTH = 160, HEIGHT = 120;
    static final int STRIP = 50, MARK = 16;

    /** The camera's colour, as 0xRRGGBB. */
    public static int colorOf(String camId) {
        return (camId.hashCode() * 0x9E3779B1 >>> 8) & 0x7F7F7F;
    }

    public static BufferedImage draw(String camId, long timeMs) {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
        int color = colorOf(camId);
        int mark = (int) ((timeMs / 1000) % (WIDTH / MARK)) * MARK;
        Random noise = new Random(timeMs);
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++) {
                int rgb = color;
                if (y < MARK && x >= mark && x < mark + MARK)
                    rgb = 0xFFFFFF;
                else if (y >= HEIGHT - STRIP)
                    rgb = noise.nextInt(0x1000000);
                img.setRGB(x, y, rgb);
            }
        return img;
    }

    public static byte[] encode(BufferedImage img) throws IOException {
        ImageWriter writer = new J2KImageWriterSpi().createWriterInstance();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), writer.getDefaultWriteParam());
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }
}
