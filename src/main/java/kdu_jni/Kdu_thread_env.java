package kdu_jni;

public class Kdu_thread_env extends Kdu_thread_entity {
	static {
		System.loadLibrary("kdu_jni");
		Native_init_class();
	}
	/**
	 * Wraps an existing native pointer; finalize destroys it only when the pointer's low bit is
	 * set.
	 */
	protected Kdu_thread_env(long ptr) { super(ptr); }
	public void finalize()
	{
		// The low bit of the pointer marks a native object owned by this wrapper
		if ((_native_ptr & 1L) != 0L) Native_destroy();
	}
	public Kdu_thread_env()
	{
		this(Native_create());
	}
	private static native long Native_create();
	public native Kdu_thread_env Get_current_thread_env() throws KduException;
	public native long Get_state() throws KduException;
	private static native void Native_init_class();
	public native void Native_destroy();
}
