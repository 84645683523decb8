/*
 * Stand-in for a class of the Kakadu JPEG 2000 JNI bindings, whose native library is not had here:
 * a pure-Java replacement with only the members this app calls. Decoding hands on to
 * jai-imageio-jpeg2000.
 */
package kdu_jni;

public class Kdu_message {
	public long _native_ptr = 0;

	protected Kdu_message(long ptr) {
		_native_ptr = ptr;
	}

	public void Native_destroy() {
		_native_ptr = 0;
	}
}
