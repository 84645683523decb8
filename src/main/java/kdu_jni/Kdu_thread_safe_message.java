package kdu_jni;

public class Kdu_thread_safe_message extends Kdu_message {
	static {
		System.loadLibrary("kdu_jni");
		Native_init_class();
	}
	protected Kdu_thread_safe_message(long ptr) { super(ptr); }
	public void finalize()
	{
		// The low bit of the pointer marks a native object owned by this wrapper
		if ((_native_ptr & 1L) != 0L) Native_destroy();
	}
	public Kdu_thread_safe_message()
	{
		this(Native_create());
		// Runs after this(...) has stored the native pointer, since an instance native call needs
		// it.
		Native_init();
	}
	private static native long Native_create();
	private native void Native_init();
	private static native void Native_init_class();
	public native void Native_destroy();
};
