/*
 * Wraps a native file-backed compressed source: each public constructor gets a pointer from a
 * static native factory and passes it to the superclass, and the Open overloads fill in defaults
 * before reaching the native Open. The static block loads the library before any native call runs,
 * and finalize frees only pointers marked as owned.
 */
package kdu_jni;

public class Kdu_simple_file_source extends Kdu_compressed_source {
	static {
		System.loadLibrary("kdu_jni");
		Native_init_class();
	}
	protected Kdu_simple_file_source(long ptr) { super(ptr); }
	public void finalize()
	{
		// The low bit of the pointer marks a native object owned by this wrapper
		if ((_native_ptr & 1L) != 0L) Native_destroy();
	}
	public Kdu_simple_file_source()
	{
		this(Native_create());
	}
	private static native long Native_create();

	public Kdu_simple_file_source(String _fname, boolean _allow_seeks)
	{
		this(Native_create(_fname,_allow_seeks));
	}
	private static native long Native_create(String _fname,
                                                 boolean _allow_seeks);

	/**
	 * Because this(...) must be the constructor's first statement, the default of allowing seeks
	 * is supplied here in a static helper.
	 */
	private static long Native_create(String _fname)
	{
		return Native_create(_fname,true);
	}
	public Kdu_simple_file_source(String _fname)
	{
		this(Native_create(_fname));
	}

	public boolean Open(String _fname) throws KduException
	{
		// Default arguments: seeks allowed, fallback off.
		return Open(_fname,true,false);
	}

	public boolean Open(String _fname, boolean _allow_seeks) throws KduException
	{
		return Open(_fname,_allow_seeks,false);
	}

	public native boolean Open(String _fname, boolean _allow_seeks, boolean _allow_fallback) throws KduException;
	public native boolean Exists() throws KduException;

	private static native void Native_init_class();
	public native void Native_destroy();
};
