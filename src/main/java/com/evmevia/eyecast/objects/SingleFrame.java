/*
 * Mutable record of one frame: its Bitmap, raw bytes, camera id, frame type, two times and an
 * empty flag, each set and read independently.
 */
package com.evmevia.eyecast.objects;

import android.graphics.Bitmap;

public class SingleFrame {
	/**
	 * Boxed, so it stays null until set, unlike mFrameTime, which starts at 0; unboxing
	 * getFrameSentTime's result before it is set throws.
	 */
	Long msentFrameTime;
	long mFrameTime = 0;
	Bitmap mBitmap;
	String mCameraId;
	byte [] mImageBytes;
	String mFrameType = "";
	boolean isEmpty = false;

	public void setFrameSentTime(Long FrameTime){
		msentFrameTime  = FrameTime;

	}
	public void setFrameBitmap(Bitmap bitmap){
		mBitmap = bitmap;
	}
	public void setCameraId(String cameraID){
		mCameraId = cameraID;
	}
	public Long getFrameSentTime(){
		return msentFrameTime;
	}
	public Bitmap getFrameBitmap(){
		return mBitmap;
	}
	public String getCameraId(){
		return mCameraId;
	}
	public void setFrameTime(long frameTime){
		mFrameTime = frameTime;
	}
	public long getFrameTime(){
		return mFrameTime;
	}
	public void setImageBytes(byte [] imageBytes){
		mImageBytes = imageBytes;
	}
	public byte [] getImageBytes(){
		return mImageBytes ;
	}
	public String getFrameType(){
		return mFrameType;
	}
	public void setFrameType(String FrameType){
		mFrameType = FrameType;
	}
	public void setEmpty(boolean vaue){
		isEmpty = vaue;
	}
	public boolean isEmpty(){
		return isEmpty;
	}
}
