/*
 * Wraps every request this app makes to its video management servlet server and turns the replies
 * into protobuf messages. Most methods build a form-encoded body of key/value pairs through
 * getParamBytes, or assemble it by hand with a hex-encoded protobuf, then post it through getMSG.
 * getMSG reads the whole reply, passes it through Utility.filterMessage and parses a
 * ProtoBuf_VmsNetMsg, returning null on any failure. login must succeed before the other commands,
 * since it stores the client GUID in LocalPref and every later request reads that GUID back. URLs,
 * the VCR state, the request counter and the camera range caches are static, so every instance
 * shares them.
 */
package com.evmevia.eyecast;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.evmevia.eyecast.fragments.ChooseCameraGroup;
import com.evmevia.eyecast.objects.CameraGroupData;
import com.evmevia.eyecast.objects.SimplePair;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Archive;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Camera;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_CameraRanges;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_LoginResp;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_ServletResp;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_StringProperty;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Subscriber;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Terminator;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_TimeRange;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_VmsNetMsg;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_VmsNetMsg.MsgType;
import com.ocp.vms.app.protobuf.MD5Crypt;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Each instance keeps its own Context and LocalPref, while the URLs, playback values, request
 * counter and range caches below are static and shared by every instance in the process.
 */
public class ServerUtil {
    /**
     * Separators used when request bodies are written by hand as key=value pairs joined with "&".
     */
    private static final String EQUAL = "=";
    private static final String AND = "&";

    private static final String TAG = "ServerUtil";

    /**
     * Codes sent by setVideoStatus; CurruntVCRState starts at Resume, is set to the given status
     * by setVideoStatus, and is reset to Resume by setVideoPlayerState and setPlayerSpeed.
     */
    public static int Pause = 1;
    public static int Resume = 2;
    public static int CurruntVCRState = Resume;

    /**
     * Enum ids matched against the string properties of a login reply to decide which value is
     * saved as first name, last name or email.
     */
    public static int StringIdFirstName = 36;
    public static int StringIdSecondName = 37;
    public static int StringIdEmail = 41;

    /**
     * Incremented before each player-state request, so each one carries a new clientReqGuid: a
     * counter at 4 sends 5.
     */
    public static int CLIENT_REQ_GUID = 0;

    private Context mContext;

    /**
     * Both URLs are rebuilt by setAppURLS; SERVLET_BASEURL ends with "/" so command names such as
     * "CmdPing" are appended directly.
     */
    private static String SERVLET_BASEURL = "";
    private static String LOGIN_URL = "";
    private LocalPref local_pref;

    /**
     * When non-null, setAppURLS takes the host from this value in place of the stored base URL;
     * login clears it first.
     */
    public static String SERVER_REDIRECT_URL = null;

    /**
     * Action of the broadcast that CameraRangesLoop sends with the latest ranges.
     */
    public static String CameraRangesIntent = "com.evmevia.eyecast.rangeIntent";
    /**
     * Written only by setPlayerSpeed, after its request, with the speed and cursor time it sent.
     */
    public static long MEDIA_PALYING_RATE = 0;
    public static long CURSOR_SWITCHED_TO_TIME = 0;
    /**
     * Latest per-camera ranges as maps with keys camID, start and end; CameraRangesLoop replaces
     * it with each reply and sends it back as the previous range of each camera in the next
     * request.
     */
    private static ArrayList<HashMap<String, String>> oldRangesList = new ArrayList<HashMap<String, String>>();
    /**
     * Raw ranges list from the last ranges reply, searched by getAllRangesFor when an archive is
     * built.
     */
    private static List<ProtoBuf_CameraRanges> mCameraRanges = new ArrayList<ProtoBuf_CameraRanges>();

    /**
     * setAppURLS runs on every construction, so building a new instance rewrites the shared URLs
     * from the current preferences and any pending redirect.
     */
    public ServerUtil(Context mContext) {
        this.mContext = mContext;
        this.local_pref = new LocalPref(mContext);

        setAppURLS();
    }

    private static void useDefaultTrust() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the host name, then hands the decision to the default HttpsURLConnection verifier, so
     * it accepts and rejects exactly what the default would.
     */
    final static HostnameVerifier LOGGING_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            Log.i(TAG, "Verifying certificate for: " + hostname);
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Opens an HTTPS connection with the logging verifier when the scheme is https, and a plain
     * one otherwise; input and output are both enabled so callers can write a request body and
     * read the reply.
     */
    private HttpURLConnection getHttpConnection(String url_string) {
        HttpURLConnection conn = null;

        try {
            URL url = new URL(url_string);

            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                https.setHostnameVerifier(LOGGING_VERIFIER);
                conn = https;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }

        conn.setDoInput(true);
        conn.setDoOutput(true);

        return conn;
    }

    /**
     * Posts the stored client GUID to CmdConnect and hands back the connection with the body
     * already sent; the reply is not read here, so the caller reads the response stream. A write
     * failure is only printed and the connection is still returned.
     */
    public HttpURLConnection getStreamingConnection() {
        HttpURLConnection conn = this
                .getHttpConnection(ServerUtil.SERVLET_BASEURL + "CmdConnect");
        SimplePair pair = new SimplePair("clientGuid",
                local_pref.getClientGuide());
        ByteArrayOutputStream osBytes = this.getParamBytes(pair);

        conn.setDoInput(true);
        conn.setDoOutput(true);

        OutputStream os;
        try {
            conn.setRequestMethod("POST");
            os = new DataOutputStream(conn.getOutputStream());
            os.write(osBytes.toByteArray());
            os.flush();
            os.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return conn;
    }

    /**
     * Asks CmdPing for a reply and reports true only when the reply parses and its rcName contains
     * "SUCCESS"; any exception, including an HTTP error status, leaves false.
     */
    public boolean ping() {
        boolean reachable = false;
        HttpURLConnection conn = this.getHttpConnection(ServerUtil.SERVLET_BASEURL
                + "CmdPing");

        if (conn != null) {
            try {
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                InputStream is = conn.getInputStream();
                byte[] bytes = IOUtils.toByteArray(is);
                bytes = Utility.filterMessage(bytes);
                ProtoBuf_VmsNetMsg msg = ProtoBuf_VmsNetMsg.parseFrom(bytes);
                ProtoBuf_ServletResp response = msg.getResp();
                Log.i(TAG, "rcName:" + response.getRcName());

                // A substring test, so an rcName such as "LOGIN_SUCCESS" also counts as reachable.
                if (response.getRcName().contains("SUCCESS")) {
                    reachable = true;
                } else {
                    reachable = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return reachable;
    }

    /**
     * Builds the servlet base as http with the stored port and app name, and the login URL as
     * https on port 8443 with the same host and app name.
     */
    private void setAppURLS() {
        String ServletBaseUrl = local_pref.getBaseUrl();

        if (SERVER_REDIRECT_URL != null) {
            String new_base_url = SERVER_REDIRECT_URL.split(":")[1].replace("//", "");
            ServletBaseUrl = new_base_url;
        }

        SERVLET_BASEURL = "http://" + ServletBaseUrl + ":" + local_pref.getPort() + "/"
                + local_pref.getAppName() + "/";

        LOGIN_URL = "https://" + ServletBaseUrl + ":8443/" + local_pref.getAppName() + "/CmdAuth";
    }

    /**
     * Returns one of the AppConstants status codes, or 0 when a redirect reply carries an empty
     * server URL. The URLs a redirect sets stay in place after this clears SERVER_REDIRECT_URL,
     * until setAppURLS runs again, for example when a new instance is built.
     */
    public int login(String user_id, String password) {
        SERVER_REDIRECT_URL = null;

        int login_status = 0;
        if (!this.ping()) {
            login_status = AppConstants.NoNetwork; // if ping fail
        } else {
            // This calls ping again only to log it, which sends a second CmdPing request.
            Log.i("Ping Status", "" + this.ping());

            // The password is sent as an MD5-crypt hash salted with the user or admin id, see
            // getEncryptedPassword.
            String enc_password = getEncryptedPassword(user_id, password);

            ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();
            pair_list.add(new SimplePair("userId", user_id));
            pair_list.add(new SimplePair("userEncPw", enc_password));
            pair_list.add(new SimplePair("srvrApi", "1.0"));
            pair_list.add(new SimplePair("devType", "x86_64"));
            // Device values come from android.os.Build; the other pairs are fixed strings.
            pair_list.add(new SimplePair("devId", Build.SERIAL));
            pair_list.add(new SimplePair("osName", "Android"));
            pair_list.add(new SimplePair("osVer", Build.VERSION.RELEASE));
            pair_list.add(new SimplePair("progLang", "Java"));
            pair_list.add(new SimplePair("progLangVer", "1.6_24"));

            ByteArrayOutputStream osBytes = getParamBytes(pair_list);
            // Login goes to LOGIN_URL over HTTPS; a null reply covers both transport failures and
            // replies that do not parse.
            ProtoBuf_VmsNetMsg msg = getMSG(LOGIN_URL, osBytes);

            // main login code
            if (msg == null) {
                // no response could be read
                login_status = AppConstants.LOGIN_FAILED;
            } else {
                ProtoBuf_LoginResp loginResp = msg.getLoginResp();
                ProtoBuf_ServletResp servlet_resp = loginResp.getServResp();
                Log.i("RC Status", servlet_resp.getRcName());

                // On success the user profile, GUID and user id are stored before the heartbeat
                // and ranges loops start, since those loops send the stored GUID.
                if (servlet_resp.getRcName().equals("LOGIN_SUCCESS")) {
                    // if login success
                    login_status = AppConstants.LogginSucces;

                    // set first name last name and email
                    List<ProtoBuf_StringProperty> string_list = loginResp.getUserProp().getStrPropertiesList();

                    for (int i = 0; i < string_list.size(); i++) {
                        ProtoBuf_StringProperty property = string_list.get(i);

                        // Properties with ids other than the three listed are ignored.
                        if (property.getEnumId() == StringIdFirstName) {
                            local_pref.saveFirstName(property.getVal());
                        } else if (property.getEnumId() == StringIdSecondName) {
                            local_pref.saveLastName(property.getVal());
                        } else if (property.getEnumId() == StringIdEmail) {
                            local_pref.saveEmail(property.getVal());
                        }
                    }

                    String client_guide = servlet_resp.getClientGuid();
                    Long last_login_time = msg.getLoginResp().getLastLoginTime();
                    // The last login time is handed to ChooseCameraGroup through its static field.
                    ChooseCameraGroup.LastLoginTime = last_login_time;
                    local_pref.saveUserId(user_id);
                    local_pref.saveClientGuide(client_guide);

                    EyeCastApplication.startHeartBeatLoop();
                    EyeCastApplication.startCameraRangesLoop();

                } else if (servlet_resp.getRcName().equals("SERVER_REDIRECT")) {
                    String ServletURL = loginResp.getSrvrUrl();
                    String ClientGUide = servlet_resp.getClientGuid();

                    if (!ServletURL.isEmpty()) {
                        SERVER_REDIRECT_URL = ServletURL;
                        setAppURLS();
                        login_status = ping() ? login(user_id, password) : AppConstants.NoNetwork;
                    }

                } else if (servlet_resp.getRcName().equals("LOGIN_FAILED")) {
                    // if user name and password invalid
                    login_status = AppConstants.LOGIN_FAILED;
                } else {
                    // invalid login
                    login_status = AppConstants.LoggedInElsewhere;
                }
            }
        }

        return login_status;
    }

    /**
     * Sends CmdLogout only when a client GUID is stored; the reply and any exception are dropped,
     * and the stored GUID is left in LocalPref.
     */
    public void LogoutUser() {
        ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();

        if (local_pref.getClientGuide() != null) {
            try {
                pair_list.add(new SimplePair("clientGuid", local_pref.getClientGuide()));
                pair_list.add(new SimplePair("userId", local_pref.getUserId()));
                ByteArrayOutputStream osBytes = this.getParamBytes(pair_list);
                ProtoBuf_VmsNetMsg msg = this.getMSG(ServerUtil.SERVLET_BASEURL
                        + "CmdLogout", osBytes);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fetches the subscriber and the user preference buffer, stores the buffer raw for the group
     * editing methods, and returns the subscriber with the group lines; it returns null when there
     * is no reply or the subscriber rcName is not SUCCESS.
     */
    public CameraGroupData getUserGroups() {
        CameraGroupData _camera_gorup;
        ProtoBuf_Subscriber subcriber = null;
        ArrayList<String> camera_group_list = new ArrayList<String>();
        String Client_guide = local_pref.getClientGuide();
        SimplePair pair = new SimplePair("clientGuid", Client_guide);
        ByteArrayOutputStream osBytes = this.getParamBytes(pair);
        ProtoBuf_VmsNetMsg msg = this.getMSG(ServerUtil.SERVLET_BASEURL
                + "CmdGetSubscriberAndUserPref", osBytes);

        if (msg != null) {
            if (msg.getSub().getRcName().equals("SUCCESS")) {
                try {
                    subcriber = msg.getSub();
                    String buf_string = msg.getUserPref().getBuf();
                    local_pref.saveSubString(buf_string);
                    String[] arr = buf_string.split("\n");
                    local_pref.setCurrentVersion(arr[0]);
                    // The added comma lets a code at the end of the line match: "x,3" becomes
                    // "x,3," and contains ",3,". These flags are only ever set to true here.
                    String UserSettingsString = arr[1] + ",";

                    if (UserSettingsString.contains(",3,")) {
                        local_pref.PermisionChangeGroup(true);
                    }
                    if (UserSettingsString.contains(",8,")) {
                        local_pref.PermissionDisableUncategories(true);
                    }
                    // Splitting on "group" gives the text after each occurrence:
                    // "v\ns\ngroup,A,0,c1\ngroup,B,0,c2" yields ",A,0,c1\n" and ",B,0,c2", and
                    // piece 0, the text before the first group, is skipped.
                    String[] grou_array = buf_string.split("group");

                    for (int i = 1; i < grou_array.length; i++) {
                        camera_group_list.add(grou_array[i]);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                _camera_gorup = new CameraGroupData(camera_group_list,
                        subcriber);

            } else {
                _camera_gorup = null;
            }

        } else {
            _camera_gorup = null;
        }

        return _camera_gorup;
    }

    /**
     * Both passwords are hashed with the stored user id as salt and sent to the login endpoint;
     * the result is true only when the reply's servlet response is LOGIN_SUCCESS.
     */
    public boolean changePassword(String old_password, String new_passWord) {
        boolean status = false;
        ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();

        String enc_old = getEncryptedPassword(local_pref.getUserId(), old_password);
        String enc_new = getEncryptedPassword(local_pref.getUserId(), new_passWord);

        pair_list.add(new SimplePair("clientGuid", local_pref.getClientGuide()));
        pair_list.add(new SimplePair("userId", local_pref.getUserId()));
        pair_list.add(new SimplePair("userEncPw", enc_old));
        pair_list.add(new SimplePair("userEncNewPw", enc_new));

        ByteArrayOutputStream osBytes = this.getParamBytes(pair_list);

        ProtoBuf_VmsNetMsg msg = this.getMSG(LOGIN_URL, osBytes);

        if (msg != null && msg.getLoginResp().getServResp().getRcName().equals("LOGIN_SUCCESS")) {
            status = true;
        }

        return status;
    }

    /**
     * Sends nothing itself; it starts the heartbeat and ranges loops again, which use the GUID
     * already stored.
     */
    public void CreatePersistantConnection() {
        EyeCastApplication.startHeartBeatLoop();
        EyeCastApplication.startCameraRangesLoop();
    }

    /**
     * Never returns null: a missing reply gives an empty list.
     */
    public List<ProtoBuf_Archive> getArchieveList() {
        ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();
        pair_list.add(new SimplePair("clientGuid", local_pref.getClientGuide()));
        pair_list.add(new SimplePair("cmd", "get_list"));

        ByteArrayOutputStream osBytes = this.getParamBytes(pair_list);
        ProtoBuf_VmsNetMsg msg = this.getMSG(ServerUtil.SERVLET_BASEURL
                + "CmdArchive", osBytes);

        return msg == null ? new ArrayList<ProtoBuf_Archive>() : msg.getArchivesList();
    }

    // archive result proto buffer
    public void getArchiveCameraRanges() {
        ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();

        if (local_pref.getClientGuide() != null) {
            try {
                pair_list.add(new SimplePair("clientGuid", local_pref.getClientGuide()));

                ByteArrayOutputStream osBytes = this.getParamBytes(pair_list);
                ProtoBuf_VmsNetMsg msg = this.getMSG(ServerUtil.SERVLET_BASEURL
                        + "CmdGetArchiveCameraRanges", osBytes);
            } catch (Exception e) {
            }
        }
    }

    // remove camera from timeline

    public void removeCameraToWatch(String camera_id, String curruntCamera) {
        try {

            ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();

            pair_list.add(new SimplePair("clientGuid", local_pref.getClientGuide()));

            pair_list.add(new SimplePair("removed", removeSpaces(camera_id)));

            pair_list.add(new SimplePair("current", removeSpaces(curruntCamera)));

            pair_list.add(new SimplePair("vcrCursorMSec", "" + System.currentTimeMillis()));

            Log.wtf("removed", camera_id);

            Log.wtf("currunt", curruntCamera);

            ByteArrayOutputStream osBytes = this.getParamBytes(pair_list);
            ProtoBuf_VmsNetMsg msg = this.getMSG(ServerUtil.SERVLET_BASEURL + "CmdWatchedCameras", osBytes);
        } catch (Exception e) {
        }

    }

    // remove camera from timeline
    public void removeCameraToWatch(String camera_id) {
        try {

            ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();

            pair_list.add(new SimplePair("clientGuid", local_pref.getClientGuide()));

            pair_list.add(new SimplePair("removed", removeSpaces(camera_id)));
            Log.wtf("removed", camera_id);

            pair_list.add(new SimplePair("vcrCursorMSec", "" + System.currentTimeMillis()));

            ByteArrayOutputStream osBytes = this.getParamBytes(pair_list);
            ProtoBuf_VmsNetMsg msg = this.getMSG(ServerUtil.SERVLET_BASEURL + "CmdWatchedCameras", osBytes);

        } catch (Exception e) {

        }
    }

    /**
     * Adds cameras by posting the space-stripped id list as "added"; unlike the removals, no
     * cursor time is sent and exceptions are not caught here.
     */
    public void addCameraToWatch(String cam_list) {
        String camera_id = removeSpaces(cam_list);
        Log.i("ADD", "" + camera_id);

        ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();
        pair_list.add(new SimplePair("clientGuid", local_pref.getClientGuide()));
        pair_list.add(new SimplePair("added", removeSpaces(camera_id)));
        ByteArrayOutputStream osBytes = this.getParamBytes(pair_list);
        ProtoBuf_VmsNetMsg msg = this.getMSG(ServerUtil.SERVLET_BASEURL + "CmdWatchedCameras", osBytes);
    }

    /**
     * Plays from the given time at the fixed rate that setVideoPlayerState sends.
     */
    public void startStreamingAt(int context_id, long time) {
        setVideoPlayerState(context_id, "PLAY", time);
    }

    /**
     * Sends any state string with a fixed play rate of 1000, yet always sets the local state to
     * Resume. A null cursor time is sent as the text "null" by the string concatenation.
     */
    public void setVideoPlayerState(int context_id, String state, Long cursorTime) {
        CurruntVCRState = Resume;
        CLIENT_REQ_GUID++;
        ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();

        pair_list.add(new SimplePair("clientGuid", local_pref.getClientGuide()));
        pair_list.add(new SimplePair("ctxId", "" + context_id));
        pair_list.add(new SimplePair("vcrState", state));
        pair_list.add(new SimplePair("vcrCursorMSec", "" + cursorTime));
        pair_list.add(new SimplePair("vcrPlayRateMSec", "1000"));
        pair_list.add(new SimplePair("clientReqGuid", "" + CLIENT_REQ_GUID));

        ByteArrayOutputStream osBytes = this.getParamBytes(pair_list);
        ProtoBuf_VmsNetMsg msg = this.getMSG(ServerUtil.SERVLET_BASEURL
                + "CmdVideoPlayerState", osBytes);
    }

    /**
     * Always sends PLAY with the given rate, and records speed and cursor in the static fields
     * afterwards, whether or not the request got a reply.
     */
    public void setPlayerSpeed(int context_id, Long cursorTime, Long speed) {
        CurruntVCRState = Resume;
        CLIENT_REQ_GUID++;
        ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();

        pair_list.add(new SimplePair("clientGuid", local_pref.getClientGuide()));
        pair_list.add(new SimplePair("ctxId", "" + context_id));
        pair_list.add(new SimplePair("vcrState", "PLAY"));
        pair_list.add(new SimplePair("vcrCursorMSec", "" + cursorTime));
        pair_list.add(new SimplePair("vcrPlayRateMSec", "" + speed));
        pair_list.add(new SimplePair("clientReqGuid", "" + CLIENT_REQ_GUID));

        ByteArrayOutputStream osBytes = this.getParamBytes(pair_list);
        ProtoBuf_VmsNetMsg msg = this.getMSG(ServerUtil.SERVLET_BASEURL + "CmdVideoPlayerState", osBytes);
        MEDIA_PALYING_RATE = speed;
        CURSOR_SWITCHED_TO_TIME = cursorTime;
    }

    /**
     * Collects the cameras of every terminator of the subscriber into one list; the rcName is not
     * checked, and a missing reply gives an empty list.
     */
    public List<ProtoBuf_Camera> getAllCamerasList() {
        List<ProtoBuf_Camera> camera_list = new ArrayList<ProtoBuf_Camera>();
        String CmdGetSubscriberInfo = ServerUtil.SERVLET_BASEURL + "CmdGetSubscriberInfo";

        SimplePair pair = new SimplePair("clientGuid", local_pref.getClientGuide());
        ByteArrayOutputStream osBytes = this.getParamBytes(pair);
        ProtoBuf_VmsNetMsg msg = this.getMSG(CmdGetSubscriberInfo, osBytes);

        if (msg != null) {
            List<ProtoBuf_Terminator> list = msg.getSub().getTermsList();
            ProtoBuf_Terminator term = null;

            for (int i = 0; i < list.size(); i++) {
                term = list.get(i);
                camera_list.addAll(term.getCamsList());
            }
        }
        return camera_list;
    }

    /**
     * Appends a line "\ngroup,<name>,0,<ids>" to the stored preference buffer and posts the whole
     * buffer: names [c1, c2] and group Lobby add "\ngroup,Lobby,0,c1,c2". Spaces are stripped from
     * the whole buffer, group name included, and the stored buffer is not updated here.
     */
    public void saveNewCameraGroup(String Group_Name,
                                   ArrayList<String> camera_list) {
        String CmdSetUserPref = ServerUtil.SERVLET_BASEURL + "CmdSetUserPref";

        String come_list = ServerUtil.getStringFromList(camera_list);

        String newGroupString = "\ngroup," + Group_Name + ",0," + come_list;

        String request_string = local_pref.getSubString() + newGroupString;

        ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();
        pair_list.add(new SimplePair("clientGuid", local_pref.getClientGuide()));
        pair_list.add(new SimplePair("prefSettingsData", ServerUtil
                .removeSpaces(request_string)));

        ByteArrayOutputStream bos = this.getParamBytes(pair_list);
        ProtoBuf_VmsNetMsg msg = this.getMSG(CmdSetUserPref, bos);
    }

    /**
     * Rebuilds the buffer without the lines of the old group, then appends the group under its new
     * name and camera list.
     */
    public void saveEditCameraGroup(String Group_Title, String NewGroupName,
                                    ArrayList<String> camera_list) {
        String CmdSetUserPref = ServerUtil.SERVLET_BASEURL + "CmdSetUserPref";
        String[] mystring = (local_pref.getSubString()).split("\n");
        String Group_string = "";
        for (String group_string : mystring) {
            // The comma after the title keeps a group "Cam" from also removing "Cams".
            if (!group_string.startsWith("group," + Group_Title + ",")) {
                Group_string += group_string + "\n";
            }
        }
        String come_list = ServerUtil.getStringFromList(camera_list);

        String newGroupString = "\ngroup," + NewGroupName + ",0," + come_list;

        String request_string = Group_string + newGroupString;

        ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();
        pair_list.add(new SimplePair("clientGuid", local_pref.getClientGuide()));
        pair_list.add(new SimplePair("prefSettingsData", ServerUtil.removeSpaces(request_string)));

        ByteArrayOutputStream bos = this.getParamBytes(pair_list);
        ProtoBuf_VmsNetMsg msg = this.getMSG(CmdSetUserPref, bos);

        Log.e("save group", String.valueOf(msg));
    }

    /**
     * Drops every line of the named group and posts the rest; unlike the save methods, spaces are
     * not stripped here.
     */
    public void DeleteGroup(String Group_Name) {
        String CmdSetUserPref = ServerUtil.SERVLET_BASEURL + "CmdSetUserPref";
        String[] mystring = (local_pref.getSubString()).split("\n");
        String Group_string = "";

        for (String group_string : mystring) {
            if (!group_string.startsWith("group," + Group_Name + ",")) {
                Group_string += group_string + "\n";
            }
        }

        ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();
        pair_list.add(new SimplePair("clientGuid", local_pref.getClientGuide()));
        pair_list.add(new SimplePair("prefSettingsData", Group_string));

        ByteArrayOutputStream bos = this.getParamBytes(pair_list);
        ProtoBuf_VmsNetMsg msg = this.getMSG(CmdSetUserPref, bos);
    }

    /**
     * Stores the status as the current VCR state before sending it as cmd, so Pause posts "cmd=1".
     */
    public void setVideoStatus(int status) {
        CurruntVCRState = status;
        ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();

        pair_list.add(new SimplePair("clientGuid", local_pref.getClientGuide()));
        pair_list.add(new SimplePair("cmd", "" + status));
        ByteArrayOutputStream osBytes = this.getParamBytes(pair_list);
        ProtoBuf_VmsNetMsg msg = getMSG(ServerUtil.SERVLET_BASEURL + "CmdFlowControl", osBytes);
    }

    /**
     * Sends one heartbeat with the stored GUID; a reply other than SUCCESS is only logged, and any
     * exception is dropped.
     */
    public void HeartBeatLoop() {
        HttpURLConnection conn = this.getHttpConnection(ServerUtil.SERVLET_BASEURL + "CmdHeartbeat");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String Client_guide = local_pref.getClientGuide();
        SimplePair pair = new SimplePair("clientGuid", Client_guide);
        ByteArrayOutputStream osBytes = this.getParamBytes(pair);
        OutputStream os;

        try {
            os = new DataOutputStream(conn.getOutputStream());
            os.write(osBytes.toByteArray());
            os.flush();
            os.close();
            InputStream is = conn.getInputStream();
            byte[] bytes = IOUtils.toByteArray(is);
            bytes = Utility.filterMessage(bytes);
            ProtoBuf_VmsNetMsg msg = ProtoBuf_VmsNetMsg.parseFrom(bytes);
            String rcname = msg.getResp().getRcName();

            if (!rcname.equals("SUCCESS")) {
                Log.wtf("heart beat loop errr", rcname + "");
            }

        } catch (Exception e) {
        }
    }

    /**
     * Asks CmdExport for the given camera ids between the two millisecond times; the reply is
     * dropped.
     */
    public void ExportViewRequest(String cameraID, long startTime, long endTime, int overlay) {
        ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();

        pair_list.add(new SimplePair("clientGuid", local_pref.getClientGuide()));
        pair_list.add(new SimplePair("camIds", cameraID));
        pair_list.add(new SimplePair("startMSec", "" + startTime));
        pair_list.add(new SimplePair("endMsec", "" + endTime));
        pair_list.add(new SimplePair("Overlay", "" + overlay));

        Log.i("ex_time", "start: " + AppConstants.getFormatedTime(startTime));
        Log.i("ex_time", "end: " + AppConstants.getFormatedTime(endTime));

        ByteArrayOutputStream osBytes = this.getParamBytes(pair_list);
        ProtoBuf_VmsNetMsg msg = this.getMSG(ServerUtil.SERVLET_BASEURL + "CmdExport", osBytes);
    }

    /**
     * Posts cmd=delete with the space-stripped archive ids; the reply is only logged.
     */
    public void DeleteArchiveRequest(String RemovalString) {
        String url = ServerUtil.SERVLET_BASEURL + "CmdArchive";

        String archivesIDS = ServerUtil.removeSpaces(RemovalString);
        ArrayList<SimplePair> pair_list = new ArrayList<SimplePair>();
        pair_list.add(new SimplePair("clientGuid", local_pref.getClientGuide()));
        pair_list.add(new SimplePair("cmd", "delete"));
        pair_list.add(new SimplePair("id", archivesIDS));
        ByteArrayOutputStream osBytes = this.getParamBytes(pair_list);
        ProtoBuf_VmsNetMsg msg = this.getMSG(url, osBytes);
        Log.i("delete resp", String.valueOf(msg));
    }

    /**
     * Sends a copy of the archive with the new name, wrapped in an ARCHIVES message, as cmd=update
     * with the archive id.
     */
    public void updateArchive(String new_ArchiveName, ProtoBuf_Archive archive) {
        String url = ServerUtil.SERVLET_BASEURL + "CmdArchive";

        ProtoBuf_Archive.Builder pr_Archive = archive.toBuilder();
        pr_Archive.setName(new_ArchiveName);
        ByteArrayOutputStream osBytes = new ByteArrayOutputStream();
        ArrayList<ProtoBuf_Archive> archiveList = new ArrayList<ProtoBuf_Archive>();
        archiveList.add(pr_Archive.build());

        ProtoBuf_VmsNetMsg.Builder msg = ProtoBuf_VmsNetMsg.newBuilder();
        msg.setMsgType(MsgType.ARCHIVES);
        // Only logs; the message is sent whatever this reports.
        if (!msg.isInitialized()) {
            Log.wtf("Archives", "Create Archive message init failed !!!");
        }

        msg.addAllArchives(archiveList);
        try {
            // The body is written by hand: the GUID goes in without URL encoding, unlike
            // getParamBytes.
            osBytes.write("clientGuid".getBytes());
            osBytes.write(ServerUtil.EQUAL.getBytes());
            osBytes.write(local_pref.getClientGuide().getBytes());
            osBytes.write(ServerUtil.AND.getBytes());

            osBytes.write("cmd".getBytes());
            osBytes.write(ServerUtil.EQUAL.getBytes());
            osBytes.write("update".getBytes());
            osBytes.write(ServerUtil.AND.getBytes());

            osBytes.write("id".getBytes());
            osBytes.write(ServerUtil.EQUAL.getBytes());
            osBytes.write((archive.getId() + "").getBytes());
            osBytes.write(ServerUtil.AND.getBytes());

            osBytes.write("gpbData".getBytes());
            osBytes.write(ServerUtil.EQUAL.getBytes());

            // Protobuf bytes become upper-case hex: bytes 0x0a 0x03 give "0A03". Hex digits are
            // left unchanged by URLEncoder.
            String hex = new String(Hex.encodeHex(msg.build().toByteArray()));
            Log.i("update request", msg.build().toString());
            osBytes.write(URLEncoder.encode(hex.toUpperCase(), "UTF-8").getBytes());

            ProtoBuf_VmsNetMsg msg_resp = this.getMSG(url, osBytes);
            // Every exception is caught and dropped, so the caller gets no sign that the update
            // failed.
            Log.i("update response", msg_resp.toString());

        } catch (IOException e) {
        } catch (NullPointerException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new archive with id 0 and asks CmdArchive to validate it, returning "SUCCESS" only
     * when the reply is a SERVLET_RESP whose rcName is SUCCESS, and "" in every other case.
     */
    public String validateArchiveRequest(ArrayList<String> cams_names, String ArchiveName, String GroupName, long startTIME, long endTime) {
        String result = "";
        String url = ServerUtil.SERVLET_BASEURL + "CmdArchive";
        String cameraIDs = removeSpaces(local_pref.getCurruntCamsID());
        ArrayList<ProtoBuf_CameraRanges> pbCamList = getCameraRangesForArchive(cams_names);
        // The description holds a fixed header, the stored version line and a group line made of
        // the group name and the current camera ids.
        String desc = "[User Data]\nnone\n[Metadata]\n" + local_pref.getCurrentVersion() + "\ngroup,"
                + GroupName + ",0," + cameraIDs;

        ProtoBuf_Archive.Builder pr_Archive = ProtoBuf_Archive.newBuilder();

        try {
            pr_Archive.setId(0);
            pr_Archive.setName(ArchiveName);
            pr_Archive.setDesc(desc);
            // Times go from milliseconds to whole seconds, truncated: 90500 ms becomes 90.
            pr_Archive.setSTime((int) (startTIME / 1000));
            pr_Archive.setETime((int) (endTime / 1000));
            pr_Archive.setLoginId(local_pref.getUserId(true));
            pr_Archive.setRequestTime((int) (System.currentTimeMillis() / 1000));
            // Camera ranges come from the cached ranges reply, see getCameraRangesForArchive.
            pr_Archive.addAllCamRanges(pbCamList);

        } catch (Exception e) {
            Log.wtf("Descritpion Encoding Error", e.getMessage());
        }

        ArrayList<ProtoBuf_Archive> archiveList = new ArrayList<ProtoBuf_Archive>();
        archiveList.add(pr_Archive.build());

        ProtoBuf_VmsNetMsg.Builder msg = ProtoBuf_VmsNetMsg.newBuilder();
        msg.setMsgType(MsgType.ARCHIVES);

        if (!msg.isInitialized()) {
            Log.wtf("Archives", "Create Archive message init failed !!!");
        }

        msg.addAllArchives(archiveList);

        ByteArrayOutputStream osBytes = new ByteArrayOutputStream();

        // Body is clientGuid, cmd=validate and gpbData as URL-encoded upper-case hex of the
        // message.
        try {
            osBytes.write("clientGuid".getBytes());
            osBytes.write(ServerUtil.EQUAL.getBytes());
            osBytes.write(local_pref.getClientGuide().getBytes());
            osBytes.write(ServerUtil.AND.getBytes());

            osBytes.write("cmd".getBytes());
            osBytes.write(ServerUtil.EQUAL.getBytes());
            osBytes.write("validate".getBytes());
            osBytes.write(ServerUtil.AND.getBytes());

            osBytes.write("gpbData".getBytes());
            osBytes.write(ServerUtil.EQUAL.getBytes());
            String hex = new String(Hex.encodeHex(msg.build().toByteArray()));
            osBytes.write(URLEncoder.encode(hex.toUpperCase(), "UTF-8").getBytes());

        } catch (IOException e) {

        } catch (NullPointerException e) {

        } catch (Exception e) {

        }

        ProtoBuf_VmsNetMsg msg_resp = this.getMSG(url, osBytes);

        if (msg_resp != null) {
            if (msg_resp.getMsgType().equals(MsgType.SERVLET_RESP)) {
                ProtoBuf_ServletResp servlet_resp = msg_resp.getResp();

                if (servlet_resp.getRcName().equals("SUCCESS")) {
                    result = "SUCCESS";
                }

            } else {
                result = "";
            }

        }
        return result;
    }

    /**
     * Same archive and body as validateArchiveRequest, but with cmd=create and the login id from
     * getUserLogginId; the reply is not read.
     */
    public void CreateArchiveRequest(ArrayList<String> cams_names, String ArchiveName, String GroupName, long startTIME, long endTime) {
        String url = ServerUtil.SERVLET_BASEURL + "CmdArchive";
        String cameraIDs = removeSpaces(local_pref.getCurruntCamsID());
        ArrayList<ProtoBuf_CameraRanges> pbCamList = getCameraRangesForArchive(cams_names);
        String desc = "[User Data]\nnone\n[Metadata]\n" + local_pref.getCurrentVersion() + "\ngroup,"
                + GroupName + ",0," + cameraIDs;

        ProtoBuf_Archive.Builder pr_Archive = ProtoBuf_Archive.newBuilder();

        try {
            pr_Archive.setId(0);
            pr_Archive.setName(ArchiveName);
            pr_Archive.setDesc(desc);
            pr_Archive.setSTime((int) (startTIME / 1000));
            pr_Archive.setETime((int) (endTime / 1000));
            pr_Archive.setLoginId(local_pref.getUserLogginId());
            pr_Archive.setRequestTime((int) (System.currentTimeMillis() / 1000));
            pr_Archive.addAllCamRanges(pbCamList);

        } catch (Exception e) {
            Log.wtf("Descritpion Encoding Error", e.getMessage());
        }

        ArrayList<ProtoBuf_Archive> archiveList = new ArrayList<ProtoBuf_Archive>();
        archiveList.add(pr_Archive.build());

        ProtoBuf_VmsNetMsg.Builder msg = ProtoBuf_VmsNetMsg.newBuilder();
        msg.setMsgType(MsgType.ARCHIVES);

        if (!msg.isInitialized()) {
            Log.wtf("Archives", "Create Archive message init failed !!!");
        }

        msg.addAllArchives(archiveList);

        ByteArrayOutputStream osBytes = new ByteArrayOutputStream();

        try {
            osBytes.write("clientGuid".getBytes());
            osBytes.write(ServerUtil.EQUAL.getBytes());
            osBytes.write(local_pref.getClientGuide().getBytes());
            osBytes.write(ServerUtil.AND.getBytes());

            osBytes.write("cmd".getBytes());
            osBytes.write(ServerUtil.EQUAL.getBytes());
            osBytes.write("create".getBytes());
            osBytes.write(ServerUtil.AND.getBytes());

            osBytes.write("gpbData".getBytes());
            osBytes.write(ServerUtil.EQUAL.getBytes());
            String hex = new String(Hex.encodeHex(msg.build().toByteArray()));
            osBytes.write(URLEncoder.encode(hex.toUpperCase(), "UTF-8").getBytes());

        } catch (IOException e) {

        } catch (NullPointerException e) {

        } catch (Exception e) {

        }

        this.getMSG(url, osBytes);
    }

    /**
     * Runs one round of the range poll for the selected cameras, sending each one's previous
     * composite range, and does nothing when none are selected.
     */
    public void CameraRangesLoop() {
        String url = ServerUtil.SERVLET_BASEURL + "CmdGetCameraRanges";
        try {
            ArrayList<String> CameraIdArray = local_pref.getSelectedCamsList();
            if (CameraIdArray != null && CameraIdArray.size() != 0) {

                // Each camera gets one sub-range from the previous reply, or 0 to 0 when it had
                // none.
                List<ProtoBuf_CameraRanges> my_rangesList = getCameraRangesLists(CameraIdArray);

                ProtoBuf_VmsNetMsg.Builder msg = ProtoBuf_VmsNetMsg.newBuilder();
                msg.setMsgType(MsgType.CAMERA_RANGES);

                if (!msg.isInitialized()) {
                    Log.wtf("Msg init", "Camera Ranges message init failed !!!");
                }

                msg.addAllCamRanges(my_rangesList);

                ByteArrayOutputStream osBytes = new ByteArrayOutputStream();

                try {

                    osBytes.write("clientGuid".getBytes());
                    osBytes.write(ServerUtil.EQUAL.getBytes());
                    osBytes.write(local_pref.getClientGuide().getBytes());
                    osBytes.write(ServerUtil.AND.getBytes());

                    osBytes.write("gpbCompRanges".getBytes());
                    osBytes.write(ServerUtil.EQUAL.getBytes());
                    // The hex payload sits between the front and back signature bytes from
                    // AppConstants.
                    osBytes.write(AppConstants.MESSAGE_FRONT_SIGNATURE);

                    String hex = new String(Hex.encodeHex(msg.build().toByteArray()));
                    osBytes.write(URLEncoder.encode(hex.toUpperCase(), "UTF-8").getBytes());
                    osBytes.write(AppConstants.MESSAGE_BACK_SIGNATURE);
                } catch (Exception e) {

                }

                ProtoBuf_VmsNetMsg msg_resp = this.getMSG(url, osBytes);

                if (msg_resp != null) {
                    // Any reply replaces the cached ranges, even with an empty list, so the next
                    // round sends 0 to 0 for every camera; a broadcast goes out only when at least
                    // one camera has ranges.
                    oldRangesList = getRangesList(msg_resp);
                    if (oldRangesList.size() > 0) {
                        Intent inte = new Intent(ServerUtil.CameraRangesIntent);
                        inte.putExtra("range", oldRangesList);
                        // No receiver permission is given, so any registered receiver of the
                        // action gets the ranges.
                        mContext.sendBroadcast(inte, null);
                    }

                } else {
                    Log.wtf("error in ranges", "null return");
                }
            }

        } catch (Exception IO) {
            Log.wtf("IO Exception", IO.toString());
            IO.printStackTrace();
        }
    }

    /**
     * Writes one key=value pair: only the value is URL-encoded, so "a b&c" becomes "a+b%26c".
     */
    public ByteArrayOutputStream getParamBytes(SimplePair pair) {
        ByteArrayOutputStream osBytes = new ByteArrayOutputStream();

        try {
            osBytes.write(pair.getKEY().getBytes());
            osBytes.write(ServerUtil.EQUAL.getBytes());
            osBytes.write(URLEncoder.encode(pair.getStringValue(), "UTF-8").getBytes());
        } catch (Exception nl) {
            nl.printStackTrace();
        }

        return osBytes;
    }

    /**
     * Joins the pairs with "&", using the int value unless it equals -1, else the string value;
     * keys are written as they are. An exception stops the loop and the bytes written so far are
     * returned.
     */
    public ByteArrayOutputStream getParamBytes(ArrayList<SimplePair> pair_list) {
        ByteArrayOutputStream osBytes = new ByteArrayOutputStream();

        try {
            for (int i = 0; i < pair_list.size(); i++) {
                SimplePair pair = pair_list.get(i);
                if (i != 0) {
                    osBytes.write(ServerUtil.AND.getBytes());
                }
                osBytes.write(pair.getKEY().getBytes());
                osBytes.write(ServerUtil.EQUAL.getBytes());
                if (pair.getIntValue() == -1) {
                    osBytes.write(URLEncoder.encode(pair.getStringValue(), "UTF-8").getBytes());
                } else {
                    osBytes.write(URLEncoder.encode(
                            String.valueOf(pair.getIntValue()), "UTF-8")
                            .getBytes());
                }
            }
        } catch (Exception e) {
            Log.e("loop", e.toString());
        }

        return osBytes;
    }

    /**
     * Posts the bytes as a form body and parses the filtered reply. Any failure returns null:
     * parse errors, write or read errors, and HTTP error statuses, since getInputStream throws for
     * those.
     */
    private ProtoBuf_VmsNetMsg getMSG(String url, ByteArrayOutputStream osBytes) {
        ProtoBuf_VmsNetMsg msg = null;
        HttpURLConnection conn = this.getHttpConnection(url);
        conn.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
        InputStream is;

        OutputStream os;
        try {
            os = new DataOutputStream(conn.getOutputStream());
            os.write(osBytes.toByteArray());
            os.flush();
            os.close();
            is = conn.getInputStream();
            byte[] bytes = IOUtils.toByteArray(is);
            bytes = Utility.filterMessage(bytes);
            msg = ProtoBuf_VmsNetMsg.parseFrom(bytes);
            osBytes.close();

        } catch (InvalidProtocolBufferException e) {
            // an unparsable response yields null
        } catch (IOException io) {
            io.printStackTrace();
            Log.wtf("IOEX", (io.toString()));
        } catch (Exception e) {
            Log.wtf("prob timeout", e.toString());
        }

        return msg;
    }

    /**
     * Turns a list into comma-separated text without spaces: [a, b] prints as "[a, b]" and becomes
     * "a,b". Brackets and spaces inside the items are removed as well.
     */
    public static String getStringFromList(ArrayList<String> list) {
        String coma_separate_string = list.toString().replace("[", "")
                .replace("]", "");
        return removeSpaces(coma_separate_string);
    }

    /**
     * Removes only the space character; newlines stay, so the multi-line preference buffer keeps
     * its lines.
     */
    public static String removeSpaces(String str_withSpaces) {
        return (str_withSpaces.replace(" ", ""));
    }

    /**
     * The salt is "$1$" + id + "$", where the id is the part before ":" or "/" when present (":"
     * is checked first), else the whole user id: "admin1:user7" gives salt "$1$admin1$". An id
     * with a separator must have text after it, since index 1 is read.
     */
    private String getEncryptedPassword(String UserId, String Password) {
        String encryptedPassword;
        if (UserId.contains(":")) {
            String[] separattor = UserId.split(":");
            String adminId = separattor[0];
            String userId = separattor[1];

            encryptedPassword = MD5Crypt.crypt(Password, "$1$" + adminId + "$");

        } else if (UserId.contains("/")) {
            String[] separattor = UserId.split("/");
            String adminId = separattor[0];
            String userId = separattor[1];

            encryptedPassword = MD5Crypt.crypt(Password, "$1$" + adminId + "$");

        } else {
            encryptedPassword = MD5Crypt.crypt(Password, "$1$" + UserId + "$");
        }

        return encryptedPassword;
    }

    public static int getCurruntVCR_State() {
        return CurruntVCRState;
    }

    /**
     * Stores the whole reply list in mCameraRanges and maps each camera with ranges to the start
     * of its first sub-range and the end of its last: [100-200] and [300-450] give start "100" and
     * end "450".
     */
    private ArrayList<HashMap<String, String>> getRangesList(ProtoBuf_VmsNetMsg msg) {
        ArrayList<HashMap<String, String>> mapList = new ArrayList<HashMap<String, String>>();

        try {
            mCameraRanges = msg.getCamRangesList();
            for (ProtoBuf_CameraRanges range : mCameraRanges) {
                // Cameras without sub-ranges are left out of the map list but stay in
                // mCameraRanges.
                if (range.getSubRangeCount() == 0)
                    continue;

                HashMap<String, String> rangeMap = new HashMap<String, String>();

                rangeMap.put("camID", range.getCamIdStr());
                rangeMap.put("start", range.getSubRange(0).getStartMillisec() + "");

                int size = range.getSubRangeCount() - 1;
                rangeMap.put("end", range.getSubRange(size).getEndMillisec() + "");

                mapList.add(rangeMap);
            }
        } catch (NullPointerException nl) {
            nl.printStackTrace();
        }

        return mapList;
    }

    /**
     * Pairs each name with the selected camera id at the same index in LocalPref, so both lists
     * must be in the same order and the selected list at least as long; the sub-ranges are copied
     * from the cached reply for that id.
     */
    private ArrayList<ProtoBuf_CameraRanges> getCameraRangesForArchive(ArrayList<String> cameraNamesList) {
        ArrayList<ProtoBuf_CameraRanges> ranges_list = new ArrayList<ProtoBuf_CameraRanges>();

        for (int i = 0; i < cameraNamesList.size(); i++) {
            String camIDD = cameraNamesList.get(i);

            ProtoBuf_CameraRanges.Builder cameraBuilder = ProtoBuf_CameraRanges
                    .newBuilder();

            List<ProtoBuf_TimeRange> timeRangeList = getAllRangesFor(local_pref
                    .getSelectedCamsList().get(i));

            for (int j = 0; j < timeRangeList.size(); j++) {
                ProtoBuf_TimeRange.Builder trBldr = ProtoBuf_TimeRange
                        .newBuilder();
                ProtoBuf_TimeRange tr = timeRangeList.get(j);
                trBldr.setStartMillisec(tr.getStartMillisec());
                trBldr.setEndMillisec(tr.getEndMillisec());
                cameraBuilder.addSubRange(trBldr);

            }

            cameraBuilder.setCamIdStr(local_pref.getSelectedCamsList().get(i));
            cameraBuilder.setName(camIDD);
            ranges_list.add(cameraBuilder.build());
        }

        return ranges_list;
    }

    /**
     * Returns the sub-ranges of the last cached entry whose id matches, or an empty list when none
     * matches.
     */
    private List<ProtoBuf_TimeRange> getAllRangesFor(String cameraID) {
        List<ProtoBuf_TimeRange> timeRanges = new ArrayList<ProtoBuf_TimeRange>();

        for (ProtoBuf_CameraRanges range : mCameraRanges) {
            String mCameraID = range.getCamIdStr();

            if (mCameraID.equals(cameraID)) {
                timeRanges = range.getSubRangeList();
            }
        }

        return timeRanges;
    }

    /**
     * Builds one entry per camera holding a single sub-range; buildPartial builds the message
     * without the protobuf check for unset required fields.
     */
    private List<ProtoBuf_CameraRanges> getCameraRangesLists(ArrayList<String> camerasList) {
        List<ProtoBuf_CameraRanges> ranges_list = new ArrayList<ProtoBuf_CameraRanges>();

        for (String cameraID : camerasList) {
            ProtoBuf_CameraRanges.Builder cameraBuilder = ProtoBuf_CameraRanges.newBuilder();
            ProtoBuf_TimeRange.Builder trBldr;

            HashMap<String, String> result = getPreviosCompositeRanges(cameraID);

            if (result == null) {
                trBldr = ProtoBuf_TimeRange.newBuilder();
                trBldr.setStartMillisec(0);
                trBldr.setEndMillisec(0);

            } else {
                trBldr = ProtoBuf_TimeRange.newBuilder();
                trBldr.setStartMillisec(Long.parseLong(result.get("start")));
                trBldr.setEndMillisec(Long.parseLong(result.get("end")));

            }

            cameraBuilder.setCamIdStr(cameraID);
            cameraBuilder.addSubRange(trBldr);
            ranges_list.add(cameraBuilder.buildPartial());
        }

        return ranges_list;
    }

    /**
     * Returns the first cached map whose camID matches, or null when the cache is empty or no
     * camera matches.
     */
    private HashMap<String, String> getPreviosCompositeRanges(String cameraID) {
        HashMap<String, String> result = null;

        if (oldRangesList.size() != 0) {
            for (HashMap<String, String> maps : oldRangesList) {
                if (maps.get("camID").equals(cameraID)) {
                    result = maps;
                    break;
                }
            }
        } else {
            return null;
        }
        return result;
    }
}
