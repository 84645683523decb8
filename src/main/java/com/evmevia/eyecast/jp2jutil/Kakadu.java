/*
 * Decodes a JPEG 2000 family image held in a byte array into the int pixel array of a VmsBitMap,
 * shrinking it so its width fits the width asked for in a VmsRectangle. loadLibrary must succeed
 * first so the kdu_jni classes can reach their native code. convertToBmp wraps the bytes in a
 * KakaduMemorySource, opens them as a JP2 family and JPX source, renders them with a region
 * compositor, and copies each finished region into the bitmap row by row. The decoded size is
 * written back into the VmsRectangle. region_buf is scratch space shared by all calls on one
 * instance.
 */
package com.evmevia.eyecast.jp2jutil;

import android.util.Log;

import kdu_jni.Jp2_family_src;
import kdu_jni.Jpx_source;
import kdu_jni.KduException;
import kdu_jni.Kdu_compositor_buf;
import kdu_jni.Kdu_coords;
import kdu_jni.Kdu_dims;
import kdu_jni.Kdu_region_compositor;

public class Kakadu {
	private static int imgCount = 0;
	static String TAG = Kakadu.class.getSimpleName();

	boolean bRc = false;
	String lib_name = "kdu_jni";
	String lib_gnustl_shared = "gnustl_shared";
	String lib_crystax = "crystax";
    private int id = 0;
	/**
	 * Grows to the largest region seen so far and is never shrunk, so repeated decodes reuse one
	 * array.
	 */
	private int region_buf[]  = null;
	private int region_buf_size  = 0;

	/**
	 * Loads the native libraries required by the Kakadu JNI bindings.
	 * Any failure is rethrown as an ExceptionInInitializerError.
	 **/
	public void loadLibrary()
	{
		// The two runtime libraries are loaded before kdu_jni; bRc becomes true only once all
		// three have loaded.
		try {
			System.loadLibrary(lib_crystax);
			System.loadLibrary(lib_gnustl_shared);
			System.loadLibrary(lib_name);
			bRc = true;
			return;
		}
		catch(Throwable t) {
			throw new ExceptionInInitializerError(t.getLocalizedMessage());
		}
	}

//  bitmap is not recycled this should be done by the caller
	public boolean convertToBmp(byte[] imgBuf,VmsBitMap bitmap,VmsRectangle viewRect)
	{
		if (viewRect == null)
			throw new NullPointerException("VmsRectangle parameter cannot be " +
						  "null");
      // Only the width steers scaling; the rectangle's height is ignored on input and overwritten
      // later.
      int width = (int)viewRect.getWidth();
      imgCount++;

	  	boolean bRc = true;
	  	Jp2_family_src family_src = new Jp2_family_src();
	  	Jpx_source wrapped_src = new Jpx_source();
	  	KakaduMemorySource memory_src = null;
	  	Kdu_region_compositor compositor = null;
	  	try {
	  		memory_src = new KakaduMemorySource(imgBuf);
	  		family_src.Open(memory_src);
	  		// A negative result means the data could not be opened as a JP2 family file; returning
	  		// here still runs the finally block.
	  		if (wrapped_src.Open(family_src,true) < 0) {
	  			Log.i(TAG, "Jp2 family source open failure, try raw source.");
	  			family_src.Close();
	  			wrapped_src.Close();
	  			return false;
	  		}
	  		compositor = new Kdu_region_compositor();
	  		compositor.Create(wrapped_src);

	  		Kdu_dims target_dims = new Kdu_dims();
	  		compositor.Set_error_level(3);
	  		compositor.Add_ilayer(0,new Kdu_dims(),new Kdu_dims());
	  		// Scale 1.0 is set first so the total composition size below is the full-resolution
	  		// size.
	  		compositor.Set_scale(false, false, false, 1.0f);

	  		if (compositor.Get_total_composition_dims(target_dims)) {
				// Example: width 640 and an image 1920 wide give 0.333, which is applied; images
				// narrower than the width are never enlarged.
				float myScale = (float)width/(float)target_dims.Access_size().Get_x();
				if (myScale < 1.0f) {
					compositor.Set_scale(false,false,false,myScale);
				}
			}

			Kdu_dims   view_dims     = new Kdu_dims();
			compositor.Get_total_composition_dims(view_dims);
			Kdu_coords view_size     = view_dims.Access_size();
			Kdu_coords display_size  = new Kdu_coords(view_size.Get_x(),view_size.Get_y());

			if (view_size.Get_x() > display_size.Get_x())
				view_size.Set_x(display_size.Get_x());
			if (view_size.Get_y() > display_size.Get_y())
				view_size.Set_y(display_size.Get_y());

			viewRect.setWidth(view_size.Get_x());
			viewRect.setHeight(view_size.Get_y());

			compositor.Set_surface_initialization_mode(true);
			compositor.Set_buffer_surface(view_dims);

			Kdu_compositor_buf compositor_buf = compositor.Get_composition_buffer(view_dims);

			// requireDimensions may keep a larger existing array, so writes below are placed by
			// view width, not by the array's length.
			bitmap.requireDimensions(view_size.Get_x(), view_size.Get_y());
			int[] dest_buf = bitmap.getImg();

			Kdu_dims            new_region = new Kdu_dims();
			// Each call decodes a bounded amount of work and reports the newly finished area in
			// new_region; the loop ends when Process returns false.
			while (compositor.Process(100000,new_region)) {
				Kdu_coords new_offset = new_region.Access_pos();
				Kdu_coords new_size   = new_region.Access_size();
				// Converts the region's position to coordinates relative to the view.
				new_offset.Subtract(view_dims.Access_pos());

				int new_pixels = new_size.Get_x()*new_size.Get_y();
				if (new_pixels == 0)
					continue;

				if (new_pixels > region_buf_size) {
					region_buf_size = new_pixels;
					region_buf = new int[region_buf_size];
				}

				compositor_buf.Get_region(new_region,region_buf);

				// A region spanning the full view width is contiguous in the destination, which is
				// what allows a single arraycopy.
				if (view_size.Get_x() != new_size.Get_x())
					throw new RuntimeException("The assumption that the " +
							   "width will be the same " +
							   "has been violated");
// Write region_buf into the appropriate location
				int src_idx  = 0;
				// Example: offset (0, 40) in a view 640 wide starts at index 25600.
				int dest_idx = new_offset.Get_x() + new_offset.Get_y()*view_size.Get_x();
				int length   = new_size.Get_x() * new_size.Get_y();
				System.arraycopy(region_buf,src_idx,dest_buf,dest_idx,length);
			}

		}
	  	catch(KduException e) {
			// Kakadu errors yield false; any other exception propagates after the finally block.
			bRc = false;
		}
	  	// Native objects are released however the method ends: success, the early return, a
	  	// KduException or any other exception.
	  	finally {
	  	if (compositor != null)
	  		compositor.Native_destroy();
	  	wrapped_src.Native_destroy();
	  	family_src.Native_destroy();
	  	if (memory_src != null)
	  		memory_src.Native_destroy();
	  	}
        return bRc;
    }
}
