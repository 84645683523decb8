/*
 * Stand-in for a class of the Kakadu JPEG 2000 JNI bindings, whose native library is not had here:
 * a pure-Java replacement with only the members this app calls. Decoding hands on to
 * jai-imageio-jpeg2000.
 */
package kdu_jni;

public class Kdu_coords {
	private int x, y;

	public Kdu_coords() {
	}

	public Kdu_coords(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int Get_x() {
		return x;
	}

	public int Get_y() {
		return y;
	}

	public void Set_x(int x) {
		this.x = x;
	}

	public void Set_y(int y) {
		this.y = y;
	}

	public void Subtract(Kdu_coords src) {
		x -= src.x;
		y -= src.y;
	}
}
