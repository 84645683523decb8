/*
 * Holds one encoded frame's bytes with its time and frame rate; both byte getters return the
 * stored array itself, not a copy.
 */
package com.evmevia.eyecast.objects;

public class Image
{
	private byte[] mSaveBytes = null;
	private long mTime;
	int mFrameRate;

	public Image(int frameRate, long time, byte[] img_bytes){
		mSaveBytes = img_bytes;
		mTime = time;
		mFrameRate = frameRate;
	}

	public byte[] getImageBytes() {
		return mSaveBytes;
	}

	public long getFrameTime() {
		return mTime;
	}

	public int getFrameRate() {
		return mFrameRate;
	}

	public byte[] getByteArray(){
		return mSaveBytes;
	}
}
