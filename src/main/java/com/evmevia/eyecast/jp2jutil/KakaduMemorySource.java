/*
 * Serves a byte array to Kakadu as compressed input: Kakadu asks for data through Post_read, which
 * pushes bytes from pos onward with Push_data, and repositions through Seek. length caps every
 * read, and Native_destroy drops the array reference.
 */
package com.evmevia.eyecast.jp2jutil;

import kdu_jni.KduException;
import kdu_jni.Kdu_compressed_source_nonnative;

public class KakaduMemorySource extends Kdu_compressed_source_nonnative {

	private byte[] buf=null;
	private int length=0;
	private int pos=0;
	public KakaduMemorySource(byte[] imageBuf){
		buf = imageBuf;
		length = imageBuf.length;
	}

	/**
	 * Example: 500 asked on a 400-byte array gives length 400.
	 */
	public KakaduMemorySource(byte[] imageBuf,int length){
		buf = imageBuf;
		if (length > buf.length) {
			this.length = buf.length;
		}
		else
			this.length = length;
	}

	@Override
	public int Get_capabilities() throws KduException {
		return 3;
	}

	@Override
	public long Get_pos() throws KduException {
		return pos;
	}

	@Override
	public int Post_read(int num_bytes) throws KduException {

		int _num_bytes=0;
		try{
			if((pos+num_bytes)<=length)
				_num_bytes = num_bytes;
			else {
				// Near the end only the remaining bytes are pushed; at the end this is 0.
				_num_bytes = length-pos;

			}
			Push_data(buf,pos,_num_bytes);
			pos+=_num_bytes;
		}catch (KduException e){
			e.printStackTrace();
			// Nothing was pushed.
			_num_bytes = 0;
		}
		return _num_bytes;
	}
	@Override
	public void Native_destroy(){
		buf=null;
		length=0;
		pos=0;
		super.Native_destroy();
	}
	@Override
	 public boolean Seek(long _offset) {
		boolean res=false;
		// Accepts 0 through length inclusive; any other offset returns false and leaves pos
		// unchanged.
		if(_offset >-1 && _offset<=length) {
			pos= (int) _offset;
			res=true;
		}
		return res;
	}

}
