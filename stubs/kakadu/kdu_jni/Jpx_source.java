/*
 * Stand-in for a class of the Kakadu JPEG 2000 JNI bindings, whose native library is not had here:
 * a pure-Java replacement with only the members this app calls. Decoding hands on to
 * jai-imageio-jpeg2000.
 */
package kdu_jni;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class Jpx_source {
	private BufferedImage image;

	/** Decodes the family source; a negative result means its bytes are no JPEG 2000 image. */
	public int Open(Jp2_family_src src, boolean require_jpx) {
		byte[] data = src.Get_data();
		if (data == null)
			return -1;
		ImageReader reader = null;
		try (ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
			J2KImageReaderSpi spi = new J2KImageReaderSpi();
			if (!spi.canDecodeInput(in))
				return -1;
			reader = spi.createReaderInstance();
			reader.setInput(in);
			image = reader.read(0);
			return 1;
		} catch (Exception e) {
			return -1;
		} finally {
			if (reader != null)
				reader.dispose();
		}
	}

	BufferedImage Get_image() {
		return image;
	}

	public void Close() {
		image = null;
	}

	public void Native_destroy() {
		Close();
	}
}
