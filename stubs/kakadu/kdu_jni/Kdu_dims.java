/*
 * Stand-in for a class of the Kakadu JPEG 2000 JNI bindings, whose native library is not had here:
 * a pure-Java replacement with only the members this app calls. Decoding hands on to
 * jai-imageio-jpeg2000.
 */
package kdu_jni;

/** A rectangle: its position and size are live objects that the caller may change. */
public class Kdu_dims {
	private final Kdu_coords pos = new Kdu_coords();
	private final Kdu_coords size = new Kdu_coords();

	public Kdu_coords Access_pos() {
		return pos;
	}

	public Kdu_coords Access_size() {
		return size;
	}

	void Assign(int x, int y, int width, int height) {
		pos.Set_x(x);
		pos.Set_y(y);
		size.Set_x(width);
		size.Set_y(height);
	}
}
