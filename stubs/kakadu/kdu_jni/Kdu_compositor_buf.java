/*
 * Stand-in for a class of the Kakadu JPEG 2000 JNI bindings, whose native library is not had here:
 * a pure-Java replacement with only the members this app calls. Decoding hands on to
 * jai-imageio-jpeg2000.
 */
package kdu_jni;

/** The rendered composition: ARGB pixels, row by row, of the buffer surface. */
public class Kdu_compositor_buf {
	private final int[] pixels;
	private final int x0, y0, width;

	Kdu_compositor_buf(int[] pixels, int x0, int y0, int width) {
		this.pixels = pixels;
		this.x0 = x0;
		this.y0 = y0;
		this.width = width;
	}

	/** Copies the region's pixels into buf, row after row at the region's own width. */
	public boolean Get_region(Kdu_dims region, int[] buf) {
		int w = region.Access_size().Get_x(), h = region.Access_size().Get_y();
		int left = region.Access_pos().Get_x() - x0, top = region.Access_pos().Get_y() - y0;
		for (int row = 0; row < h; row++)
			System.arraycopy(pixels, (top + row) * width + left, buf, row * w, w);
		return true;
	}
}
