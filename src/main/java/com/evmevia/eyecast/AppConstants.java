/*
 * Holds the client's shared constants and two time formatters. The constants cover request
 * parameter names and command strings for the server, response and frame-type strings, intent
 * extra keys, queue length limits, timing values, login status codes and two signature byte
 * sequences. Every member is static, so callers read fields directly without creating an instance.
 * The formatters turn an epoch-millisecond value into text, and each call builds its own
 * SimpleDateFormat, so no formatter state is shared between threads.
 */
package com.evmevia.eyecast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppConstants {
	public static String FrameIntent = "com.evmevia.eyecast.frameIntent";
	public static String ArchiveListIntent = "com.evmevia.eyecast.arcihveIntent";

	/**
	 * Stored as a fraction between 0 and 1 (0.50f means half), not as a number out of 100,
	 * whatever the name suggests.
	 */
	public static final float BITMAP_RECLAIM_MEM_PERCENTAGE = 0.50f;
	public static final int CameraRangeDuration = 20000;

	/**
	 * The host is kept without scheme or port; the port is a separate constant, so changing one
	 * never touches the other.
	 */
	public static final String URL = "video.example";

	public static final int Port = 8087;
	public static final int HTTPS_TIMEOUT = 50000;

	public static final String REQ_PARAM_COMMAND = "cmd";
	public static final String REQ_PARAM_USERID = "userId";
	public static final String REQ_PARAM_USERENCRYPTEDPASSWORD = "userEncPw";
	public static final String REQ_PARAM_USER_ENC_NEW_PASSWORD = "userEncNewPw";
	public static final String REQ_PARAM_CLIENTGUID = "clientGuid";
	public static final String REQ_PARAM_DEVICE_ID = "devId";
	public static final String REQ_PARAM_OD_NAME = "osName";
	public static final String REQ_PARAM_OS_VERSION = "osVer";
	public static final String REQ_PARAM_PROGRAMING_LANGUAGE = "progLang";
	public static final String REQ_PARAM_PROGRAMING_VERSION = "progLangVer";
	public static final String REQ_PARAM_SERVER_API_VERSION = "srvrApi";
	public static final String REQ_PARAM_GPD_DATA = "gpbData";
	public static final String REQ_PARAM_CTX_ID = "ctxId";
	public static final String REQ_PARAM_OVER_LAY = "Overlay";
	public static final String REQ_PARAM_ADDED = "added";
	public static final String REQ_PARAM_REMOVE = "removed";
	public static final String REQ_PARAM_CURRUNT = "current";
	public static final String REQ_PARAM_PREF_SETTING_DATA = "prefSettingsData";

	public static final String REQ_PARAM_PLAYER_RATE = "vcrPlayRateMSec";
	public static final String REQ_PARAM_START_TIME = "startMSec";
	public static final String REQ_PARAM_END_TIME = "endMsec";

	public static final String REQ_PARAM_CAM_IDS = "camIds";
	public static final String REQ_PARAM_CURSOR_MILLI_SECONDS = "vcrCursorMSec";
	public static final String REQ_PARAM_VCR_STATE = "vcrState";
	public static final String REQ_PARAM_COMP_RANGES = "gpbCompRanges";
	public static final String REQ_PARAM_ID = "id";
	public static final String REQ_PARAM_DEVICE_TYPE = "devType";

	public static final String REQ_CLIENT_REQ_GUIDE= "clientReqGuid";

	public static final String CMD_CONNECT = "CmdConnect";
	public static final String CMD_LOGOUT = "CmdLogout";
	public static final String CMD_WATCHED_CAMERAS = "CmdWatchedCameras";
	public static final String CMD_GET_ARCHIVE_CAMERA_RANGES = "CmdGetArchiveCameraRanges";
	public static final String CMD_NORMAL_CAMERA_RANGES = "CmdGetCameraRanges";
	public static final String CMD_ARCHIVE = "CmdArchive";
	public static final String CMD_PING = "CmdPing";
	public static final String CMD_HEART_BEAT = "CmdHeartbeat";
	public static final String CMD_VIDEO_PLAYER_STATE ="CmdVideoPlayerState";
	public static final String CMD_CONTROL_FLOW ="CmdFlowControl";
	public static final String CMD_SUBSCRIBER_INFO ="CmdGetSubscriberInfo";
	public static final String CMD_SUBSCRIBER_USER_INFO ="CmdGetSubscriberAndUserPref";
	public static final String CMD_VIDEO_EXPORT ="CmdExport";
	public static final String CMD_SET_USER_PREF = "CmdSetUserPref";
	
	
	/**
	 * These response and frame-type values are uppercase strings, unlike the int login codes
	 * further down.
	 */
	public static final String Login_RESP_SERVER_REDIRECT = "SERVER_REDIRECT";
	public static final String LOGIN_SUCCESS = "LOGIN_SUCCESS";
	public static final String FRAME_TYPE_NO_DATA = "NO_DATA";
	public static final String Frame_TYPE_Normal = "NORMAL";

	public static final String DEV_INFO_DEVICE_TYPE = "Android";
	public static final String DEV_INFO_PROGRAMING_LANGUAGE = "Java";
	public static final String DEV_INFO_PROGRAMING_LANGUAGE_VER = "1.6_24";
	public static final String DEV_INFO_SERVER_API_VERSION = "1.0";
	public static final String DEV_INFO_SERVER_DEVICE_TYPE = "x86_64";

	public static final String Play = "PLAY";
	public static final String Stop = "STOP";
	public static final String Live = "LIVE";

	public static final String AppName = "vms";
	public static final String Login_Failed = "LOGIN_FAILED";

	public static final String INTENT_KEY_FRAME_TIME = "Time";
	public static final String INTENT_KEY_IMAGE_BYTES = "img";
	public static final String INTENT_KEY_FRAME_TYPE = "fType";
	public static final String INTENT_KEY_CAMERA_ID = "cid";
	public static final String INTENT_KEY_SENT_TIME = "sentTime";
	public static final String INTENT_KEY_RANGE = "range";
	public static final String INTENT_KEY_CURSORS_PEED = "inteKeCur";
	public static final String INTENT_KEY_IS_DISCONNECTED = "isdis";
	public static final String INTENT_KEY_IS_ARCHIVE = "bol_arc_error";
	public static final String INTENT_KEY_ARCHIVE_MESSAGE = "_arc_error_message";
	public static final String INTENT_KEY_CAMS_LIST = "CAMERA_LIST";
	public static final String INTENT_KEY_GRID_CAMS_LIST = "grid_cams";
	public static final String INTENT_KEY_CURSOR_TIME = "curTime";
	public static final String INTENT_KEY_SHOW_DIALOG = "show_dialog_or_not";
	public static final String INTENT_KEY_SESSION_DISCONNECTED_MESSAGE = "session_disconnect";
	public static final String INTENT_KEY_SESSION_DISCONNECTED_TITLE = "session_TITLE";

	/**
	 * Each mode has a maximum, a minimum and a smaller start threshold, and both modes keep start
	 * < minimum < maximum: 3 < 10 < 30 for single and 6 < 10 < 40 for multiple. Changing one value
	 * without the others can break that order.
	 */
	public static final int SingleMaximumQueleLength =30;
	public static final int SingleMinimumQueueLength = 10;
	public static final int SingleMinimumQueueLengthForStart = 3;

	public static final int MultipleMaximumQueleLength = 40;
	public static final int MultipleMinimumQueueLength = 10;
	public static final int MultipleMinimumQueueLengthForStart = 6;

	/**
	 * Two underscores, kept as one string so it can be used as a single separator token.
	 */
	public static final String TABLE_ENCODED_CHARACTER = "__";

	/**
	 * The four camera tags follow one pattern: a digit from 1 to 4 followed by the same suffix.
	 */
	public static final String TABLE_TAG_1ST_Camera = "1stc";
	public static final String TABLE_TAG_2ND_Camera = "2stc";
	public static final String TABLE_TAG_3RD_Camera = "3stc";
	public static final String TABLE_TAG_4TH_Camera = "4stc";

	public static final String KEY_CAMERA_ID = "camID";
	public static final String KEY_CAMERA_RANGE_START = "start";
	public static final String KEY_CAMERA_RANGE_END = "end";
	public static final String KEY_CAMERA_COUNT = "kkamerac";
	public static final String KEY_VIDEO_NAME = "videoName";
	public static final String KEY_ARCHIVE_START="archiveStart";
	public static final String KEY_ARCHIVE_End="archiveEnd";
	public static final String KEY_ARCHIVE_POSITION="archive_position";

	public static final String ArchivePosition = "archivePosition";
	public static final String GroupName = "groupName";
	public static final String IS_ARCHIVE = "isArchive";

	/**
	 * A long literal, so arithmetic with other long millisecond values stays in long and does not
	 * overflow int.
	 */
	public static final long MininumTrimSize = 60000L;
	public static final String Success = "SUCCESS";
	public static final int Over_Clean = 0;
	public static final int Over_Overlay = 1;

	/**
	 * Both signatures are exactly eight bytes.
	 */
	public static final byte[] MESSAGE_FRONT_SIGNATURE = new byte[] { 0x4F,
		0x70, 0x74, 0x69, 0x63, 0x61, 0x6C, 0x43 };
	public static final byte[] MESSAGE_BACK_SIGNATURE = new byte[] { 0x72,
		0x69, 0x6D, 0x65, 0x49, 0x6E, 0x63, 0x2E };

	public static final int HeartBeatDuration = 15000;

	/**
	 * Login outcomes as int codes 1 to 4, separate from the string Login_Failed, which holds the
	 * text form of a failed login.
	 */
	public static final int LOGIN_FAILED = 2;
	public static final int LogginSucces =1;
	public static final int NoNetwork = 3;
	public static final int LoggedInElsewhere = 4;

	/**
	 * Returns the same text as getFormatedTime, with the last three decimal digits of utcTime
	 * appended. For a non-negative epoch-millisecond value of at least 100, those digits are the
	 * milliseconds within the second.
	 */
	public static String getFormatedTimeMili(Long utcTime) {
		Date d = new Date(utcTime);
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy hh:mm:ss a");
		String my_date = sdf.format(d);
		String time_string = utcTime + "";
		// The last three characters of the decimal string are used, so the value needs at least
		// three characters. For inputs such as 42 or -5, charAt gets a negative index and throws
		// StringIndexOutOfBoundsException. A null utcTime throws NullPointerException when it is
		// unboxed. For example, a value ending in 123 yields the formatted date followed by "123"
		// directly after the AM/PM marker, with no separator, as in "...PM123".
		char hundreds = time_string.charAt(time_string.length() - 3);
		char tens = time_string.charAt(time_string.length() - 2);
		char units = time_string.charAt(time_string.length() - 1);
		return my_date + hundreds + tens + units;
	}

	/**
	 * Formats to whole seconds on a 12-hour clock with an AM/PM marker. It uses the default locale
	 * and time zone, so the same utcTime can produce different text on differently configured
	 * devices. A null argument throws NullPointerException when it is unboxed.
	 */
	public static String getFormatedTime(Long utcTime) {
		Date d = new Date(utcTime);
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy hh:mm:ss a");
		String my_date = sdf.format(d);
		return my_date;
	}

}
