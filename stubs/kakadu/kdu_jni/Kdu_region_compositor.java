/*
 * Stand-in for a class of the Kakadu JPEG 2000 JNI bindings, whose native library is not had here:
 * a pure-Java replacement with only the members this app calls. Decoding hands on to
 * jai-imageio-jpeg2000.
 */
package kdu_jni;

import java.awt.image.BufferedImage;

/**
 * Scales the decoded image and hands it out in strips of whole rows, each of at most the pixel
 * count Process is given.
 */
public class Kdu_region_compositor {
	private BufferedImage image;
	private float scale = 1.0f;
	private final Kdu_dims surface = new Kdu_dims();
	private int nextRow = 0;

	public void Create(Jpx_source src) throws KduException {
		image = src.Get_image();
		if (image == null)
			throw new KduException("no image to compose");
	}

	public void Set_error_level(int level) {
	}

	public void Add_ilayer(int layer_src, Kdu_dims full_source_dims, Kdu_dims full_target_dims) {
	}

	public void Set_scale(boolean transpose, boolean vflip, boolean hflip, float scale) {
		this.scale = scale;
	}

	private int scaled(int length) {
		return Math.max(1, Math.round(length * scale));
	}

	public boolean Get_total_composition_dims(Kdu_dims dims) {
		if (image == null)
			return false;
		dims.Assign(0, 0, scaled(image.getWidth()), scaled(image.getHeight()));
		return true;
	}

	public void Set_surface_initialization_mode(boolean pre_initialize) {
	}

	public void Set_buffer_surface(Kdu_dims region) {
		surface.Assign(region.Access_pos().Get_x(), region.Access_pos().Get_y(),
				region.Access_size().Get_x(), region.Access_size().Get_y());
		nextRow = 0;
	}

	/** Renders the buffer surface, nearest source pixel for each target pixel. */
	public Kdu_compositor_buf Get_composition_buffer(Kdu_dims region) {
		int x0 = surface.Access_pos().Get_x(), y0 = surface.Access_pos().Get_y();
		int w = surface.Access_size().Get_x(), h = surface.Access_size().Get_y();
		int tw = scaled(image.getWidth()), th = scaled(image.getHeight());
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				pixels[y * w + x] = image.getRGB((int) ((long) (x0 + x) * image.getWidth() / tw),
						(int) ((long) (y0 + y) * image.getHeight() / th));
		region.Assign(x0, y0, w, h);
		return new Kdu_compositor_buf(pixels, x0, y0, w);
	}

	/** Reports the next strip of rows in new_region; false once the surface is done. */
	public boolean Process(int max_region_pixels, Kdu_dims new_region) {
		int w = surface.Access_size().Get_x(), h = surface.Access_size().Get_y();
		if (nextRow >= h)
			return false;
		int rows = Math.min(h - nextRow, Math.max(1, max_region_pixels / Math.max(1, w)));
		new_region.Assign(surface.Access_pos().Get_x(), surface.Access_pos().Get_y() + nextRow, w, rows);
		nextRow += rows;
		return true;
	}

	public void Native_destroy() {
		image = null;
	}
}
