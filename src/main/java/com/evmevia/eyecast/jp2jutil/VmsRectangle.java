/*
 * Carries a target width to Kakadu.convertToBmp and receives the decoded width and height back.
 */
package com.evmevia.eyecast.jp2jutil;

/**
 * Class is essentially a struct holding a width, a height and a time in msec.
 */
public class VmsRectangle
{
   private double height  = 0.0;
   private long   msec    = 0;
   private double width   = 0.0;

   public VmsRectangle(double width,double height) {
      this.width   = width;
      this.height  = height;
      msec = 0;
   }
   public VmsRectangle(double width,double height,long msec) {
      this.width   = width;
      this.height  = height;
      this.msec    = msec;
   }
   public VmsRectangle(VmsRectangle in) {
      width  = in.width;
      height = in.height;
      msec   = in.msec;
   }

public double getHeight() {
	return height;
}

public void setHeight(double height) {
	this.height = height;
}

public double getWidth() {
	return width;
}

public void setWidth(double width) {
	this.width = width;
}

public long getMsec() {
	return msec;
}

public void setMsec(long msec) {
	this.msec = msec;
}


/**
 * Compares all three fields exactly; it takes a VmsRectangle rather than an Object, so it
 * overloads Object.equals, and a null rhs throws NullPointerException.
 */
public boolean equals(VmsRectangle rhs) {
   return (width == rhs.width && height == rhs.height && msec == rhs.msec);
}
}
