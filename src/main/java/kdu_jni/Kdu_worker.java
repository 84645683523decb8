package kdu_jni;

public class Kdu_worker {
	/**
	 * Zero has a clear low bit, so finalize never destroys anything for an unset pointer.
	 */
	public long _native_ptr = 0;

	static {
		System.loadLibrary("kdu_jni");
		Native_init_class();
	}
	protected Kdu_worker(long ptr) { _native_ptr = ptr; }
	public void finalize()
	{
		// The low bit of the pointer marks a native object owned by this wrapper
		if ((_native_ptr & 1L) != 0L) Native_destroy();
	}
	private static native void Native_init_class();
	public native void Native_destroy();
	public native void Do_job(Kdu_thread_entity _entity,
                                     int _job_index) throws KduException;
}
