package com.evmevia.eyecast.jp2jutil;

/**
 * Reusable int pixel buffer with its dimensions and a manually kept reference count.
 */
public class VmsBitMap {
	private int      		bufSize  = 0;
	private int         	height   = 0;
	private int      		img[] 	 = null;
	private int				refCount= 0;
	private int             width    = 0;
	public void clear()
	{
		img = null;
		bufSize = 0;
		width  = 0;
		height = 0;
		refCount = 0;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int[] getImg() {
		return img;
	}
	public void setImg(int[] img) {
		this.img = img;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getBufSize() {
		return bufSize;
	}
	public void setBufSize(int bufSize) {
		this.bufSize = bufSize;
	}
	/**
	 *  Ensures the pixel buffer can hold width * height pixels.
	 *  The buffer is reallocated when it is too small or when
	 *  less than half of it would be used.
	 */
    public void requireDimensions(int width,int height)
    {
    	// With non-negative sizes this happens only when both are zero, and the buffer is dropped.
    	if ((width + height) == 0) {
    		this.img = null;
    		this.width  = width;
    		this.height = height;
    		bufSize = 0;
    		return;
    	}

    	// With a 1000-pixel buffer, a request for 600 keeps it (600 is not under 500), 400
    	// reallocates to 400, and 1200 reallocates. A kept buffer can be larger than width*height.
    	int sizeReq = width*height;
    	if (bufSize != sizeReq) {
    		if (bufSize < sizeReq) {
        		img = new int[sizeReq];
        		bufSize = sizeReq;
    		}
    		else if (sizeReq < (bufSize * 0.5f)) {
        		img = new int[sizeReq];
        		bufSize = sizeReq;
    		}
    	}
    	this.width  = width;
		this.height = height;
    }

    protected boolean dispose() {

    	return true;
    }

    public synchronized int getRefCount() {
		return refCount;
	}
	public synchronized void setRefCount(int refCount) {
		this.refCount = refCount;
	}
	/**
     * if inUse is true refCount is incremented
     * if inUse is false refCount is decremented
     *
     * 	This method is synchronized to avoid concurrent access
     * 	causing wrong values.
     *
     * @param inUse whether a reference is being taken or released
     * @return number of references to the image; a count of -9999 is returned unchanged
     * image is disposed  after refCount is decremented to 0
     */
    public final synchronized int inUse(boolean inUse) {
    	// -9999 freezes the count, so no increment or decrement applies.
    	if (-9999 == refCount)
    		return refCount;
    	if (inUse) {
    		refCount++;
    	}
    	else
    		if (--refCount == 0){
    			dispose();
    		}
    	return refCount;
    }

}
