/*
 * Stand-in VMS server (stubs/vms-server): a small working replacement for the video management
 * server that the app talks to, written from the app's own calls. It serves on this machine only:
 * HTTP on the app's port, HTTPS for CmdAuth, and the frame stream of CmdConnect. Not the real
 * server; see the README.
 */
package vmsserver;

import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Archive;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Camera;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_CameraRanges;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_LoginResp;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_ServletResp;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_StringProperty;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Subscriber;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Terminator;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_TimeRange;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_UserPref;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_UserProp;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_VmsNetMsg;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_VmsNetMsg.MsgType;
import com.ocp.vms.app.protobuf.MD5Crypt;

import org.apache.commons.codec.binary.Hex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class VmsServer {
    static final byte[] FRONT = "OpticalC".getBytes(StandardCharsets.ISO_8859_1);
    static final byte[] BACK = "rimeInc.".getBytes(StandardCharsets.ISO_8859_1);

    /** A user of the subscriber. */
    public static class User {
        public final String loginId, first, last, email;
        public volatile String passwordHash, pref;
        public volatile long lastLogin;
        public final List<ProtoBuf_Archive> archives = new CopyOnWriteArrayList<>();

        User(String loginId, String password, String first, String last, String email, long lastLogin, String pref) {
            this.loginId = loginId;
            this.passwordHash = hash(loginId, password);
            this.first = first;
            this.last = last;
            this.email = email;
            this.lastLogin = lastLogin;
            this.pref = pref;
        }
    }

    /** What the client asked for: ids given in CmdExport. */
    public static class Export {
        public final String user, camIds;
        public final long start, end;
        public final int overlay;

        Export(String user, String camIds, long start, long end, int overlay) {
            this.user = user;
            this.camIds = camIds;
            this.start = start;
            this.end = end;
            this.overlay = overlay;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<ProtoBuf_Terminator> terminators = new ArrayList<>();
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public final List<Export> exports = new CopyOnWriteArrayList<>();
    /** The name of every command received, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    final String appName;
    private int nextArchiveId = 1;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private ExecutorService executor;

    public VmsServer(Properties seed, String appName) {
        this.appName = appName;
        for (String id : seed.getProperty("users").split(",")) {
            String p = "user." + id + ".";
            users.put(id, new User(id, seed.getProperty(p + "password"), seed.getProperty(p + "first"),
                    seed.getProperty(p + "last"), seed.getProperty(p + "email"),
                    Long.parseLong(seed.getProperty(p + "lastLogin")), seed.getProperty(p + "pref")));
        }
        for (String term : seed.getProperty("terminators").split(",")) {
            ProtoBuf_Terminator.Builder t = ProtoBuf_Terminator.newBuilder().setName(term);
            for (String cam : seed.getProperty("terminator." + term + ".cams").split(",")) {
                String[] f = seed.getProperty("camera." + cam).split(",");
                t.addCams(ProtoBuf_Camera.newBuilder().setCamIdStr(cam).setName(f[0])
                        .setFrate(Integer.parseInt(f[1])).setFrateUnit(Integer.parseInt(f[2]))
                        .setRetentionPeriodSec(Integer.parseInt(f[3])));
            }
            terminators.add(t.build());
        }
    }

    public static Properties loadSeed(InputStream in) throws IOException {
        Properties p = new Properties();
        p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        return p;
    }

    /** The stored form of a password: MD5-crypt salted with the user id (before ':' or '/'). */
    static String hash(String loginId, String password) {
        return MD5Crypt.crypt(password, "$1$" + loginId.split("[:/]")[0] + "$");
    }

    public ProtoBuf_Camera camera(String camId) {
        for (ProtoBuf_Terminator t : terminators)
            for (ProtoBuf_Camera c : t.getCamsList())
                if (c.getCamIdStr().equals(camId))
                    return c;
        return null;
    }

    /** Starts HTTP on httpPort and HTTPS on httpsPort, on the loopback address only. */
    public void start(int httpPort, int httpsPort, KeyStore keyStore, char[] keyPassword) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, keyPassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        executor = Executors.newCachedThreadPool();
        listeners.add(new ServerSocket(httpPort, 50, loopback));
        listeners.add((SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(httpsPort, 50, loopback));
        for (ServerSocket listener : listeners)
            executor.execute(() -> accept(listener));
    }

    public void stop() {
        for (Session s : sessions.values())
            s.close();
        sessions.clear();
        for (ServerSocket listener : listeners) {
            try {
                listener.close();
            } catch (IOException e) {
            }
        }
        if (executor != null)
            executor.shutdownNow();
    }

    private void accept(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                executor.execute(() -> serve(socket));
            } catch (Exception e) {
                return;
            }
        }
    }

    /** One request a connection: the request line, the headers, then Content-Length bytes. */
    private void serve(Socket socket) {
        try (Socket sock = socket) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String requestLine = line(in);
            int length = 0;
            for (String header = line(in); !header.isEmpty(); header = line(in))
                if (header.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(header.substring(15).trim());
            byte[] body = in.readNBytes(length);
            String path = requestLine.split(" ")[1];
            String cmd = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> p = params(body);
            commands.add(cmd);
            OutputStream os = sock.getOutputStream();
            if (!path.startsWith("/" + appName + "/")) {
                os.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
            } else if (cmd.equals("CmdConnect")) {
                connect(os, p);
            } else {
                ProtoBuf_VmsNetMsg answer;
                try {
                    answer = answer(cmd, p);
                } catch (Exception e) {
                    answer = resp("BAD_REQUEST");
                }
                byte[] bytes = frame(answer);
                os.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                        + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes());
                os.write(bytes);
            }
            os.flush();
        } catch (Exception e) {
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r')
                out.write(c);
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    static Map<String, String> params(byte[] body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static ProtoBuf_VmsNetMsg parseHex(String hex) throws Exception {
        return ProtoBuf_VmsNetMsg.parseFrom(Hex.decodeHex(hex));
    }

    /** The message between the front and the back signature. */
    static byte[] frame(ProtoBuf_VmsNetMsg msg) {
        byte[] body = msg.toByteArray();
        byte[] out = Arrays.copyOf(FRONT, FRONT.length + body.length + BACK.length);
        System.arraycopy(body, 0, out, FRONT.length, body.length);
        System.arraycopy(BACK, 0, out, FRONT.length + body.length, BACK.length);
        return out;
    }

    static ProtoBuf_VmsNetMsg resp(String rcName) {
        return ProtoBuf_VmsNetMsg.newBuilder().setMsgType(MsgType.SERVLET_RESP)
                .setResp(ProtoBuf_ServletResp.newBuilder().setRcName(rcName)).build();
    }

    /**
     * Keeps the connection open as one of the session's frame streams: no length, so the body runs
     * until the connection closes.
     */
    private void connect(OutputStream os, Map<String, String> p) throws IOException {
        os.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes());
        os.flush();
        Session s = sessions.get(String.valueOf(p.get("clientGuid")));
        if (s == null) {
            os.write(frame(resp("INVALID_CLIENT_GUID")));
            return;
        }
        s.addStream(os);
        s.awaitStreamEnd(os);
    }

    synchronized ProtoBuf_VmsNetMsg answer(String cmd, Map<String, String> p) throws Exception {
        if (cmd.equals("CmdPing"))
            return resp("SUCCESS");
        if (cmd.equals("CmdAuth"))
            return auth(p);
        Session s = sessions.get(String.valueOf(p.get("clientGuid")));
        if (s == null)
            return cmd.equals("CmdGetSubscriberAndUserPref") || cmd.equals("CmdGetSubscriberInfo")
                    ? ProtoBuf_VmsNetMsg.newBuilder().setMsgType(MsgType.SERVLET_RESP)
                            .setSub(ProtoBuf_Subscriber.newBuilder().setRcName("INVALID_CLIENT_GUID")).build()
                    : resp("INVALID_CLIENT_GUID");
        User u = s.user;
        switch (cmd) {
        case "CmdHeartbeat":
            s.heartbeats++;
            return resp("SUCCESS");
        case "CmdLogout":
            sessions.remove(s.guid);
            s.close();
            return resp("SUCCESS");
        case "CmdGetSubscriberAndUserPref":
            return ProtoBuf_VmsNetMsg.newBuilder().setMsgType(MsgType.SERVLET_RESP).setSub(subscriber())
                    .setUserPref(ProtoBuf_UserPref.newBuilder().setBuf(u.pref)).build();
        case "CmdGetSubscriberInfo":
            return ProtoBuf_VmsNetMsg.newBuilder().setMsgType(MsgType.SERVLET_RESP).setSub(subscriber()).build();
        case "CmdSetUserPref":
            u.pref = p.get("prefSettingsData");
            return resp("SUCCESS");
        case "CmdWatchedCameras":
            s.watch(split(p.get("added")), split(p.get("removed")));
            return resp("SUCCESS");
        case "CmdVideoPlayerState":
            int ctx = Integer.parseInt(p.get("ctxId"));
            long[] range = ctx == 0 ? null : archiveRange(u, ctx);
            s.setPlayerState(ctx, range, p.get("vcrState"), Long.parseLong(p.get("vcrCursorMSec")),
                    Long.parseLong(p.get("vcrPlayRateMSec")), Integer.parseInt(p.get("clientReqGuid")));
            return resp("SUCCESS");
        case "CmdFlowControl":
            s.setPaused("1".equals(p.get("cmd")));
            return resp("SUCCESS");
        case "CmdGetCameraRanges":
            return cameraRanges(p.get("gpbCompRanges"));
        case "CmdArchive":
            return archive(s, p);
        case "CmdExport":
            exports.add(new Export(u.loginId, p.get("camIds"), Long.parseLong(p.get("startMSec")),
                    Long.parseLong(p.get("endMsec")), Integer.parseInt(p.get("Overlay"))));
            return resp("SUCCESS");
        default:
            return resp("UNKNOWN_COMMAND");
        }
    }

    static List<String> split(String ids) {
        return ids == null || ids.isEmpty() ? new ArrayList<>() : Arrays.asList(ids.split(","));
    }

    private ProtoBuf_Subscriber subscriber() {
        return ProtoBuf_Subscriber.newBuilder().setRcName("SUCCESS").addAllTerms(terminators).build();
    }

    private ProtoBuf_VmsNetMsg auth(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        String rc = u != null && u.passwordHash.equals(p.get("userEncPw")) ? "LOGIN_SUCCESS" : "LOGIN_FAILED";
        ProtoBuf_LoginResp.Builder login = ProtoBuf_LoginResp.newBuilder();
        ProtoBuf_ServletResp.Builder servResp = ProtoBuf_ServletResp.newBuilder().setRcName(rc);
        if (rc.equals("LOGIN_SUCCESS") && p.containsKey("userEncNewPw")) {
            u.passwordHash = p.get("userEncNewPw");
        } else if (rc.equals("LOGIN_SUCCESS")) {
            Session s = new Session(this, UUID.randomUUID().toString(), u);
            sessions.put(s.guid, s);
            servResp.setClientGuid(s.guid);
            login.setLastLoginTime(u.lastLogin).setUserProp(ProtoBuf_UserProp.newBuilder()
                    .addStrProperties(ProtoBuf_StringProperty.newBuilder().setEnumId(36).setVal(u.first))
                    .addStrProperties(ProtoBuf_StringProperty.newBuilder().setEnumId(37).setVal(u.last))
                    .addStrProperties(ProtoBuf_StringProperty.newBuilder().setEnumId(41).setVal(u.email)));
            u.lastLogin = System.currentTimeMillis();
        }
        return ProtoBuf_VmsNetMsg.newBuilder().setMsgType(MsgType.SERVLET_RESP)
                .setLoginResp(login.setServResp(servResp)).build();
    }

    /** Each asked camera is recorded from now less its retention period up to now. */
    private ProtoBuf_VmsNetMsg cameraRanges(String framed) throws Exception {
        String hex = framed.substring(FRONT.length, framed.length() - BACK.length);
        ProtoBuf_VmsNetMsg.Builder out = ProtoBuf_VmsNetMsg.newBuilder().setMsgType(MsgType.CAMERA_RANGES);
        long now = System.currentTimeMillis();
        for (ProtoBuf_CameraRanges asked : parseHex(hex).getCamRangesList()) {
            ProtoBuf_Camera cam = camera(asked.getCamIdStr());
            if (cam == null)
                continue;
            out.addCamRanges(ProtoBuf_CameraRanges.newBuilder().setCamIdStr(cam.getCamIdStr()).setName(cam.getName())
                    .addSubRange(ProtoBuf_TimeRange.newBuilder()
                            .setStartMillisec(now - cam.getRetentionPeriodSec() * 1000L).setEndMillisec(now)));
        }
        return out.build();
    }

    long[] archiveRange(User u, int id) {
        for (ProtoBuf_Archive a : u.archives)
            if (a.getId() == id)
                return new long[] { a.getSTime() * 1000L, a.getETime() * 1000L };
        return new long[] { 0, 0 };
    }

    /** Why the archive cannot be made, or null when it can. */
    private String archiveError(User u, ProtoBuf_Archive a) {
        if (a.getName().trim().isEmpty())
            return "ARCHIVE_NAME_EMPTY";
        if (a.getETime() <= a.getSTime())
            return "ARCHIVE_INVALID_RANGE";
        if (a.getCamRangesCount() == 0)
            return "ARCHIVE_NO_CAMERAS";
        for (ProtoBuf_Archive old : u.archives)
            if (old.getName().equals(a.getName()))
                return "ARCHIVE_NAME_EXISTS";
        return null;
    }

    private ProtoBuf_VmsNetMsg archive(Session s, Map<String, String> p) throws Exception {
        User u = s.user;
        switch (p.get("cmd")) {
        case "get_list":
            s.push(ProtoBuf_VmsNetMsg.newBuilder().setMsgType(MsgType.ARCHIVES).addAllArchives(u.archives).build());
            return resp("SUCCESS");
        case "validate":
        case "create": {
            ProtoBuf_Archive a = parseHex(p.get("gpbData")).getArchives(0);
            String error = archiveError(u, a);
            if (p.get("cmd").equals("validate"))
                return resp(error == null ? "SUCCESS" : error);
            if (error == null)
                u.archives.add(a.toBuilder().setId(nextArchiveId++).setRcName("SUCCESS").build());
            s.push(ProtoBuf_VmsNetMsg.newBuilder().setMsgType(MsgType.ARCHIVES).addArchives(ProtoBuf_Archive
                    .newBuilder().setId(0).setRcName(error == null ? "SUCCESS" : error)).build());
            return resp(error == null ? "SUCCESS" : error);
        }
        case "update": {
            int id = Integer.parseInt(p.get("id"));
            String name = parseHex(p.get("gpbData")).getArchives(0).getName();
            for (int i = 0; i < u.archives.size(); i++)
                if (u.archives.get(i).getId() == id)
                    u.archives.set(i, u.archives.get(i).toBuilder().setName(name).build());
            return resp("SUCCESS");
        }
        case "delete":
            for (String id : split(p.get("id")))
                u.archives.removeIf(a -> a.getId() == Integer.parseInt(id));
            return resp("SUCCESS");
        default:
            return resp("UNKNOWN_COMMAND");
        }
    }

    /**
     * Runs the stand-in for a person trying the app: java vmsserver.VmsServer [httpPort] [httpsPort]
     * [appName]. The HTTPS key is made at start (keytool) with its certificate for localhost.
     */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        String app = args.length > 2 ? args[2] : "vms";
        String dir = System.getProperty("vms.dir", "stubs/vms-server");
        java.io.File store = new java.io.File(System.getProperty("java.io.tmpdir"), "vms-server.p12");
        char[] pass = "changeit".toCharArray();
        if (!store.exists())
            makeKeyStore(store, pass);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        VmsServer server;
        try (InputStream in = new FileInputStream(dir + "/seed.properties")) {
            server = new VmsServer(loadSeed(in), app);
        }
        server.start(httpPort, httpsPort, ks, pass);
        System.out.println("VMS stand-in on 127.0.0.1: http " + httpPort + ", https " + httpsPort + ", app " + app
                + "; trust store " + store);
    }

    /** A self-signed key for localhost, made with the JDK's keytool. */
    public static void makeKeyStore(java.io.File store, char[] pass) throws Exception {
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "vms", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(pass))
                .inheritIO().start();
        if (p.waitFor() != 0)
            throw new IOException("keytool failed");
    }
}
