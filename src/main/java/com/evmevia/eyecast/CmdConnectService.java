/*
 * Runs four background threads that each open a streaming HTTP connection, read it in chunks of up
 * to 22000 bytes, and rebuild frames from those chunks. A chunk that starts a frame is parsed by
 * getMsg, which falls back to readBytes to split a signature-delimited header from the image bytes
 * after it. A FRAME_HDR header sets the expected image length, and later chunks are appended until
 * that length is reached. BroadSingleCastFrame then decodes the image to PNG and sends it by local
 * broadcast to a receiver chosen from isSingleFrame and the camera's place in the selected list.
 * The static mKeepRunning flag, shared by all threads, ends their loops, and connectionsList holds
 * each thread's connection at its thread id.
 */
package com.evmevia.eyecast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.evmevia.eyecast.jp2jutil.Kakadu;
import com.evmevia.eyecast.jp2jutil.VmsBitMap;
import com.evmevia.eyecast.jp2jutil.VmsRectangle;
import com.evmevia.eyecast.objects.SingleFrame;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CmdConnectService extends Service {
	Intent intent;
	LocalPref localpref;
	/**
	 * Read on every dispatch: true sends frames to AppConstants.FrameIntent for the current camera
	 * only; false sends them to actions 1stc to 4stc by position in the selected camera list.
	 */
	public static boolean isSingleFrame = true;
	/**
	 * Size handed to the decoder's target rectangle in decode; never assigned in this class, so it
	 * stays 0 unless set elsewhere.
	 */
	public static int screenHeight = 0, screenWidth = 0;
	protected static final String TAG = "CmdConnectService";
	private Context mContext;
	/**
	 * Static and shared by every reader thread; cleared by onDestroy, by an IOException in any
	 * reader and by EyeCastApplication, and set again in onCreate so a new service instance can
	 * run after an old one cleared it.
	 */
	public static boolean mKeepRunning = true;
	/**
	 * Replaced on each ARCHIVES message; the ArchiveListIntent broadcast carries no extras, so the
	 * list is reachable only through this field.
	 */
	public static List<EyeCastProtoBuf.ProtoBuf_Archive> archiveList = new ArrayList<EyeCastProtoBuf.ProtoBuf_Archive>();

	/**
	 * Result of parsing one chunk: the header message if one parsed, and the bytes that followed
	 * it; either may be null.
	 */
	public class MSGParent {

		private EyeCastProtoBuf.ProtoBuf_VmsNetMsg _msg;
		private byte[] mImageBytes = null;

		public void setMSG(EyeCastProtoBuf.ProtoBuf_VmsNetMsg msg) {
			_msg = msg;
		}

		public void setImageBytes(byte[] imageBytes) {
			mImageBytes = imageBytes;
		}

		public EyeCastProtoBuf.ProtoBuf_VmsNetMsg getMSG() {
			return _msg;
		}

		public byte[] getImageBytes() {
			return mImageBytes;
		}
	}

	// Streaming connections, one slot per streaming thread
	ArrayList<HttpURLConnection> connectionsList = new ArrayList<HttpURLConnection>(
			4);

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		localpref = new LocalPref(mContext);
		// Must come before the threads start, because their loops exit as soon as they see the
		// flag false.
		mKeepRunning = true;

		// reserve one empty slot per streaming thread
		InitializeConnectionList();

		// The slots must exist before this loop, since each thread calls connectionsList.set on
		// its own index and set fails on a missing index.
		for (int i = 0; i < 4; i++)
			HandlerConnection(i);
	}

	/**
	 * Service received an intent from activity
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Streaming starts in onCreate, so start requests add nothing, and the system does not
		// recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each reader's loops end at their next check of the flag.
		DisconnectAllConnections();
		mKeepRunning = false;
	}

	private void DisconnectAllConnections() {
		// A slot stays null until its thread has opened a connection, so null slots are skipped.
		for (HttpURLConnection c : connectionsList)
			if (c != null)
				c.disconnect();
	}

	/**
	 * Called when service started
	 */
	private void InitializeConnectionList() {
		for (int index = 0; index < 4; index++) {
			connectionsList.add(null);
		}
	}

	/*************************************************************************
	 * getMsg Function is to read the front bytes signaturs from request and
	 * return frame bytes
	 * *************************************************************************
	 */
	public MSGParent getMsg(byte[] msg_bytes) {
		MSGParent parent = new MSGParent();
		EyeCastProtoBuf.ProtoBuf_VmsNetMsg msg;
		try {
			// A chunk that parses whole after Utility.filterMessage is one message; any failure
			// sends the raw chunk to readBytes, whose result may hold neither part.
			msg = EyeCastProtoBuf.ProtoBuf_VmsNetMsg
					.parseFrom(Utility.filterMessage(msg_bytes));
			parent.setMSG(msg);
		} catch (Exception e) {
			parent = readBytes(msg_bytes);
		}
		return parent;
	}

	/**
	 * Converts the encoded image through kdu into ARGB pixels sized by screenWidth and
	 * screenHeight, then encodes them as PNG; returns null when convertToBmp reports false or
	 * anything throws.
	 */
	private byte[] decode(byte[] imgBuf, Kakadu kdu) {
		byte[] byteArray = null;
		try {
			VmsBitMap vmsbm = new VmsBitMap();
			VmsRectangle vmsR = new VmsRectangle(screenWidth, screenHeight);
			vmsR.setWidth(screenWidth);
			vmsR.setHeight(screenHeight);
			if (kdu.convertToBmp(imgBuf, vmsbm, vmsR)) {
				int[] img1 = vmsbm.getImg();
				Bitmap bm = Bitmap.createBitmap(img1, vmsbm.getWidth(),
						vmsbm.getHeight(), Bitmap.Config.ARGB_8888);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byteArray = stream.toByteArray();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.wtf("exception", "" + ex.toString());
		}
		return byteArray;
	}

	/**
	 * *************************************************************************
	 * readByte - filter image and data bytes right here from complete chunk
	 * 
	 * @param complete_chunk
	 * @return MSGParent
	 *         *************************************************
	 *         ************************
	 */
	private MSGParent readBytes(byte[] complete_chunk) {

		byte[] frm_hdr;
		byte[] byte_chunk;
		// Index through image start
		int ImageIndex = 0, currunt_index = AppConstants.MESSAGE_FRONT_SIGNATURE.length;

		// Create the interface object and carefully assign it to a Message
		// object.
		MSGParent msgParent = new MSGParent();

		EyeCastProtoBuf.ProtoBuf_VmsNetMsg msg = null;

		while (currunt_index < complete_chunk.length) {

			// Near the end of the chunk copyOfRange pads the window with zero bytes instead of
			// throwing, since the start index stays below the length.
			byte_chunk = Arrays.copyOfRange(complete_chunk, currunt_index,
					currunt_index + AppConstants.MESSAGE_FRONT_SIGNATURE.length);

			if (Arrays.equals(byte_chunk, AppConstants.MESSAGE_BACK_SIGNATURE)) {
				frm_hdr = Arrays.copyOfRange(complete_chunk,
						AppConstants.MESSAGE_FRONT_SIGNATURE.length, currunt_index);

				// Locate the image start index at very end of frame header
				// I.e add 8 at the end
				ImageIndex = currunt_index + AppConstants.MESSAGE_BACK_SIGNATURE.length;
				try {
					--currunt_index;
					// A header that fails to parse leaves msg null, so no image bytes are attached
					// and the caller gets an empty MSGParent.
					msg = EyeCastProtoBuf.ProtoBuf_VmsNetMsg.parseFrom(frm_hdr);
					msgParent.setMSG(msg);
				} catch (InvalidProtocolBufferException e) {
				}

				// we find our first signature now break the loop
				break;
			}

			// Update the index by 1 byte and continue
			currunt_index++;
		}

		// take image bytes from here if there is any image frame header
		if (msg != null) {
			// ImageIndex can equal the chunk length, giving an empty image array when the chunk
			// ends right after the back signature.
			byte[] image_bytes = Arrays.copyOfRange(complete_chunk, ImageIndex,
					complete_chunk.length);
			msgParent.setImageBytes(image_bytes);
		}

		return msgParent;
	}

	public void BroadSingleCastFrame(Kakadu kakadu, SingleFrame frame,
			byte[] img_bytes) {
		// Frames of cameras not in the selected list are dropped before any decoding.
		if (!localpref.getSelectedCamsList().contains(frame.getCameraId()))
			return;
		else {
			// Local, not the shared field: the four reader threads dispatch frames at once.
			Intent intent = null;
			// Decoding happens before routing, so a single-mode frame of a non-current camera is
			// decoded and then dropped; a null result is still sent as the img extra.
			byte[] bitmap_bytes = decode(img_bytes, kakadu);

			if (isSingleFrame) {
				if (!localpref.getCurruntCamsID().equals(frame.getCameraId()))
					return;
				intent = new Intent(AppConstants.FrameIntent);
				Log.wtf("sent single>> ",
						""
								+ AppConstants.getFormatedTimeMili(frame
										.getFrameTime()));
			}

			else {
				ArrayList<String> selectedCameraList = localpref
						.getSelectedCamsList();
				// Positions 0 to 3 in the selected list pick actions 1stc to 4stc; a shorter list
				// makes get throw, which the reader's catch around this call logs.
				if (selectedCameraList.get(0).equals(frame.getCameraId())) {
					intent = new Intent("1stc");
					Log.i("C1",
							AppConstants.getFormatedTimeMili(frame.getFrameTime()));
				} else if (selectedCameraList.get(1).equals(
						frame.getCameraId())) {
					intent = new Intent("2stc");
					Log.i("C2",
							AppConstants.getFormatedTimeMili(frame.getFrameTime()));
				} else if (selectedCameraList.get(2).equals(
						frame.getCameraId())) {
					Log.i("C3",
							AppConstants.getFormatedTimeMili(frame.getFrameTime()));
					intent = new Intent("3stc");
				} else if (selectedCameraList.get(3).equals(
						frame.getCameraId())) {
					Log.i("C4",
							AppConstants.getFormatedTimeMili(frame.getFrameTime()));
					intent = new Intent("4stc");
				}
			}
			// Receivers get sent time and frame time as longs, the frame type, the PNG bytes and
			// the camera id.
			intent.putExtra("sentTime", frame.getFrameSentTime());
			intent.putExtra("Time", frame.getFrameTime());
			intent.putExtra("fType", frame.getFrameType());
			intent.putExtra("img", bitmap_bytes);
			intent.putExtra("cid", frame.getCameraId());
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	/*************************************************************************
	 * HandlerConnection - This method is to handler server connection during
	 * streaming session and create short connection threads here
	 * *************************************************************
	 * ************************
	 */

	public void HandlerConnection(int i) {

		// onCreate calls this for 0 to 3, one thread per connectionsList slot.
		final int ThreadId = i;

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				// Each pass opens a fresh connection and a fresh Kakadu instance, reads until end
				// of stream, a failed servlet response or an archive error, then disconnects and
				// repeats while the flag holds.
				while (mKeepRunning) {

					// These carry the frame being built across chunks: the header chunk sets
					// length, camera and times, and later chunks fill outputStream.
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					int ImageBytesLength = 0;
					String CameraId = "";
					long FrameSentTime = 0;
					long FrameTime = 0;
					// Instantiate the Kakadu init
					try {
						String FrameType = "";
						// store the thread connection into array
						connectionsList.set(ThreadId, new ServerUtil(mContext)
								.getStreamingConnection());
						// create Kakadu object here for the very first time
						// and
						// reuse again and again
						Kakadu kdu = new Kakadu();
						kdu.loadLibrary();

						if (connectionsList.get(ThreadId) != null) {

							// iterate the inputstream
							byte[] buffer = new byte[22000];
							InputStream localInputStream = connectionsList.get(
									ThreadId).getInputStream();
							int i = 0;

							while ((i = localInputStream.read(buffer)) != -1
									&& localInputStream != null) {
								if (i != -1) {

									if (mKeepRunning == false) {
										// Disconnect IFF streaming stopped from
										// application
										connectionsList.get(ThreadId)
												.disconnect();
										break;
									}

									// Only the i bytes actually read are copied, so stale bytes
									// left in the buffer from earlier reads are never used.
									byte[] msg_bytes = Arrays.copyOfRange(
											buffer, 0, i);

									if (msg_bytes != null) {

										// A non-empty outputStream means a frame is in progress,
										// so the chunk is image data and is not parsed as a
										// header.
										if (outputStream.size() > 0) {
											// Example: length 50000 with 22000 bytes taken from
											// the header chunk; the next chunk brings it to 44000,
											// the one after adds min(22000, 6000) = 6000 to reach
											// 50000, and the other 16000 bytes of that chunk are
											// dropped.
											if (outputStream.size() < ImageBytesLength) {
												// Bytes past the image's end are not part of it.
												outputStream.write(msg_bytes, 0, Math.min(msg_bytes.length,
														ImageBytesLength - outputStream.size()));
											} else if (outputStream.size() > ImageBytesLength)
												Log.wtf("bad logic",
														"Logic wrongly works");

											// Appending stops at ImageBytesLength, so the frame
											// completes with the chunk that reaches it.
											if (outputStream.size() == ImageBytesLength) {

												// The frame takes the times, camera and type stored
												// from its own header chunk.
												byte[] imageBytes = outputStream
														.toByteArray();

												// reset output stream now after
												// complete capture
												outputStream.reset();

												try {
													SingleFrame frame = new SingleFrame();
													frame.setFrameSentTime(FrameSentTime);
													frame.setCameraId(CameraId);
													frame.setFrameTime(FrameTime);
													frame.setFrameType(FrameType);

													BroadSingleCastFrame(kdu,
															frame, imageBytes);

												} catch (Exception mg) {
													mg.printStackTrace();
												}
											}
										}

										else {
											// Empty outputStream: this chunk is expected to begin
											// with a message.
											MSGParent parent = getMsg(msg_bytes);
											EyeCastProtoBuf.ProtoBuf_VmsNetMsg msg = parent
													.getMSG();

											// Check if message type is null
											if (msg != null) {

												// If the message type is of
												// resp
												if (msg.getMsgType() == EyeCastProtoBuf.ProtoBuf_VmsNetMsg.MsgType.SERVLET_RESP) {
													EyeCastProtoBuf.ProtoBuf_ServletResp resp = msg
															.getResp();
													Log.wtf("gen resp",
															"" + msg.toString());
													// Any result name other than success, compared
													// ignoring case, ends the inner loop; the connection
													// is then closed and the outer loop reconnects while
													// the flag holds.
													if (!resp.getRcName()
															.equalsIgnoreCase(
																	"success")) {
														break;
													}
												}

												// check if message type is of
												// Frame header
												else if (msg.getMsgType() == EyeCastProtoBuf.ProtoBuf_VmsNetMsg.MsgType.FRAME_HDR) {

													EyeCastProtoBuf.ProtoBuf_FrameHdr frameHdr = msg
															.getFrameHdr();

													ImageBytesLength = frameHdr
															.getImgLen();

													// A zero length skips the rest of this header, so no
													// frame starts and the next chunk is parsed as a
													// message again.
													if (ImageBytesLength == 0) {
														Log.wtf("image length zero",
																frameHdr.getFrameType());
														continue;
													}

													FrameSentTime = frameHdr
															.getSentTime();
													int sec = frameHdr.getSec();
													int nanoSec = frameHdr
															.getNsec();
													FrameTime = CreateTimeStamp(
															sec, nanoSec);
													FrameType = frameHdr
															.getFrameType();
													// NO_DATA headers send an empty frame for their
													// camera and start no frame.
													if (FrameType
															.equals("NO_DATA")) {
														long time = CreateTimeStamp(
																frameHdr.getSec(),
																frameHdr.getNsec());
														BroadcastEmptyFrame(
																frameHdr.getCamIdStr(),
																time);
														Log.wtf("no data!! stopped frame",
																frameHdr + ":::");
														continue;
													}

													long ReqGuide = frameHdr
															.getReqGuid();
													// Only headers whose request id, cut to int, matches
													// ServerUtil.CLIENT_REQ_GUID start a frame; others
													// leave outputStream empty and are skipped.
													if ((int) ReqGuide == ServerUtil.CLIENT_REQ_GUID) {
														CameraId = frameHdr
																.getCamIdStr();
														// Image bytes that came with the header seed the
														// frame, capped at the image length.
														if (parent
																.getImageBytes() != null)
															outputStream
																	.write(parent
																			.getImageBytes(), 0, Math.min(parent.getImageBytes().length, ImageBytesLength));
														else {
															Log.wtf("wrong headre",
																	parent.getMSG()
																			.toString());
														}
													}
												} else if (msg.getMsgType() == EyeCastProtoBuf.ProtoBuf_VmsNetMsg.MsgType.ARCHIVES) {

													archiveList = msg
															.getArchivesList();
													Log.wtf("archive resp",
															msg.toString());
													// A list whose first entry has id 0 is an error
													// carrying its rcName and ends the inner loop;
													// otherwise ArchiveListIntent goes out as a global
													// broadcast, not a local one.
													if (archiveList.size() > 0
															&& archiveList
																	.get(0)
																	.getId() == 0) {
														String rcName = archiveList
																.get(0)
																.getRcName();
														BroadcastArchiveError(rcName);
														break;
													} else {
														Intent intent = new Intent(
																AppConstants.ArchiveListIntent);
														mContext.sendBroadcast(
																intent, null);
													}

												}
											}

										}
									}
								}

							}
						}
					} catch (IOException e) {
						// Only this handler clears mKeepRunning, stopping every reader thread
						// rather than just this one; all three handlers end this thread's outer
						// loop.
						mKeepRunning = false;
						connectionsList.get(ThreadId).disconnect();
						BroadcastError();
						e.printStackTrace();
						break;
					} catch (NullPointerException nl) {
						connectionsList.get(ThreadId).disconnect();
						BroadcastError();
						nl.printStackTrace();
						break;
					} catch (Exception s) {
						s.printStackTrace();
						connectionsList.get(ThreadId).disconnect();
						BroadcastError();
						break;
					}
					// Reached after a normal end of reading, so the connection is closed before
					// the next pass opens a new one.
					if (connectionsList.get(ThreadId) != null) {
						connectionsList.get(ThreadId).disconnect();
					}
				}
			}
		});
		thread.start();
	}

	public void BroadcastArchiveError(String error_resp) {
		Log.i("disc", "service");
		Intent intent;
		// In multi mode only the 1stc receiver gets the error.
		if (isSingleFrame) {
			intent = new Intent(AppConstants.FrameIntent);
			Log.i("disc", "single");
		} else {
			intent = new Intent("1stc");
			Log.i("disc", "multiple");
		}
		// Carries the error flag and the rcName taken from the first archive entry.
		intent.putExtra("bol_arc_error", true);
		intent.putExtra("_arc_error_message", error_resp);
		LocalBroadcastManager.getInstance(CmdConnectService.this)
				.sendBroadcast(intent);
	}

	public void BroadcastArchiveError() {
		Log.i("disc", "service");
		Intent intent;
		if (isSingleFrame) {
			intent = new Intent(AppConstants.FrameIntent);
			Log.i("disc", "single");
		} else {
			intent = new Intent("1stc");
			Log.i("disc", "multiple");
		}
		// Carries only the isdis flag, sent the same way as BroadcastError.
		intent.putExtra("isdis", true);
		LocalBroadcastManager.getInstance(CmdConnectService.this)
				.sendBroadcast(intent);
	}

	public void BroadcastError() {
		Log.i("disc", "service");
		Intent intent;
		if (isSingleFrame) {
			intent = new Intent(AppConstants.FrameIntent);
			Log.i("disc", "single");
		} else {
			intent = new Intent("1stc");
			Log.i("disc", "multiple");
		}
		// Sent when a reader thread fails; carries only the isdis flag.
		intent.putExtra("isdis", true);
		LocalBroadcastManager.getInstance(CmdConnectService.this)
				.sendBroadcast(intent);
	}

	/***********************************************************************
	 * BroadcastEmptyFrame will broadcast an empty frame to current connected
	 * camera on display *
	 * 
	 * @param cameId
	 * @param frameTime
	 * 
	 */
	private void BroadcastEmptyFrame(String cameId, long frameTime) {
		Intent intent;
		if (isSingleFrame) {
			intent = new Intent(AppConstants.FrameIntent);
		} else {
			intent = new Intent("1stc");
		}
		// The intent has no img extra, and Time is sent as a decimal string.
		intent.putExtra("cid", cameId);
		intent.putExtra("fType", "NO_DATA");
		intent.putExtra("Time", "" + frameTime);
		LocalBroadcastManager.getInstance(CmdConnectService.this).sendBroadcast(
				intent);
	}

	/**************************************************************************************************
	 * CreateTimeStamp - This is just to make UTC time in milliseconds from sec
	 * and nano sec
	 * **************
	 * ******
	 * ***********************************************************************
	 * ********************
	 */

	public long CreateTimeStamp(int seconds, int nanoSeconds) {
		// Example: 5 seconds and 250000000 nanoseconds give 5000 + 250 = 5250 ms; 1000L keeps the
		// sum in long arithmetic, and the sub-millisecond part is dropped.
		return seconds * 1000L + nanoSeconds / 1000000;
	}

}
