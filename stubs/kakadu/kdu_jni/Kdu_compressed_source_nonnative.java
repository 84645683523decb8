/*
 * Stand-in for a class of the Kakadu JPEG 2000 JNI bindings, whose native library is not had here:
 * a pure-Java replacement with only the members this app calls. Decoding hands on to
 * jai-imageio-jpeg2000.
 */
package kdu_jni;

import java.io.ByteArrayOutputStream;

/**
 * A source implemented in Java: the reader seeks to the start and asks for bytes with Post_read,
 * which hands them back through Push_data.
 */
public class Kdu_compressed_source_nonnative extends Kdu_compressed_source {
	private static final int READ_SIZE = 16384;
	private final ByteArrayOutputStream pushed = new ByteArrayOutputStream();

	public Kdu_compressed_source_nonnative() {
		super(0);
	}

	public int Get_capabilities() throws KduException {
		return 0;
	}

	public long Get_pos() throws KduException {
		return -1;
	}

	public boolean Seek(long offset) throws KduException {
		return false;
	}

	public int Post_read(int num_bytes) throws KduException {
		return 0;
	}

	public void Push_data(byte[] data, int first_byte_pos, int num_bytes) throws KduException {
		pushed.write(data, first_byte_pos, num_bytes);
	}

	/** Pulls every byte from the start of the source. */
	byte[] Read_all() throws KduException {
		pushed.reset();
		if (!Seek(0))
			throw new KduException("source cannot seek to its start");
		while (Post_read(READ_SIZE) > 0) {
		}
		return pushed.toByteArray();
	}

	@Override
	public void Native_destroy() {
		pushed.reset();
		super.Native_destroy();
	}
}
