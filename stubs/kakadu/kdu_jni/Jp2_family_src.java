/*
 * Stand-in for a class of the Kakadu JPEG 2000 JNI bindings, whose native library is not had here:
 * a pure-Java replacement with only the members this app calls. Decoding hands on to
 * jai-imageio-jpeg2000.
 */
package kdu_jni;

public class Jp2_family_src {
	private byte[] data;

	public void Open(Kdu_compressed_source src) throws KduException {
		if (!(src instanceof Kdu_compressed_source_nonnative))
			throw new KduException("only Java sources can be opened");
		data = ((Kdu_compressed_source_nonnative) src).Read_all();
	}

	byte[] Get_data() {
		return data;
	}

	public void Close() {
		data = null;
	}

	public void Native_destroy() {
		Close();
	}
}
