// Stand-in for an Apple TV (there is none on these machines), written from what the app sends and
// parses: it announces itself over mDNS, pairs with a remote that announces itself, logs remotes
// in, and records the commands they send. Runnable on its own (main) and startable from tests.
// Settings (system properties): appletv.address (127.0.0.1), appletv.port (3689),
// appletv.kind ("3": the older kind, DvTy "AppleTV", gzip-compressed answers; "4": DvTy
// "AppleTV5,3", plain answers), appletv.name (its CtlN name).
package appletv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class AppleTvStandIn {
    public static final String SERVICE_TYPE = "_touch-able._tcp.local.";
    public static final String REMOTE_SERVICE_TYPE = "_touch-remote._tcp.local.";
    private static final String MESSAGE_KEY_NAME = "kKeybMsgKey_SessionID";

    private final String address;
    private final int port;
    private final boolean olderKind;
    private final String name;
    private final String serviceName;
    private final Random random = new Random();
    private final Set<String> pairedGuids = Collections.synchronizedSet(new HashSet<>());
    private final Set<Integer> sessions = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> remotesSeen = Collections.synchronizedSet(new HashSet<>());
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final int messageKey = 1 + new Random().nextInt(1000);
    private final ExecutorService pairingExecutor = Executors.newSingleThreadExecutor();

    private volatile boolean userPicksRemotes = true;
    private volatile Integer nextSessionId;
    private HttpServer server;
    private JmDNS jmdns;

    public AppleTvStandIn(String address, int port, boolean olderKind, String name) {
        this.address = address;
        this.port = port;
        this.olderKind = olderKind;
        this.name = name;
        this.serviceName = String.format(Locale.US, "%016X", random.nextLong());
    }

    /** Reads the settings from system properties. */
    public static AppleTvStandIn fromSettings() {
        return new AppleTvStandIn(System.getProperty("appletv.address", "127.0.0.1"),
                Integer.parseInt(System.getProperty("appletv.port", "3689")),
                !"4".equals(System.getProperty("appletv.kind", "3")),
                System.getProperty("appletv.name", "Living Room"));
    }

    public static void main(String[] args) throws IOException {
        AppleTvStandIn tv = fromSettings();
        tv.start(true);
        System.out.println("Apple TV stand-in " + tv.getServiceName() + " on " + tv.address + ":" + tv.port);
    }

    /** Serves HTTP; with announce it also announces itself and pairs with remotes over mDNS. */
    public void start(boolean announce) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", this::handle);
        server.start();
        if (!announce)
            return;
        jmdns = JmDNS.create(InetAddress.getByName(address));
        Map<String, String> properties = new HashMap<>();
        properties.put("CtlN", name);
        properties.put("DvTy", olderKind ? "AppleTV" : "AppleTV5,3");
        properties.put("txtvers", "1");
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, serviceName, port, 0, 0, properties));
        jmdns.addServiceListener(REMOTE_SERVICE_TYPE, new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                remotesSeen.remove(event.getName());
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                ServiceInfo info = event.getInfo();
                if (userPicksRemotes && info.getInet4Addresses().length > 0 && remotesSeen.add(info.getName()))
                    pairingExecutor.execute(() -> pair(info));
            }
        });
    }

    public void stop() throws IOException {
        pairingExecutor.shutdownNow();
        if (jmdns != null) {
            jmdns.unregisterAllServices();
            jmdns.close();
        }
        if (server != null)
            server.stop(0);
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getPort() {
        return port;
    }

    /** The commands recorded so far, oldest first. */
    public List<String> getCommands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** Whether the TV's user picks each remote that appears, which starts pairing with it. */
    public void setUserPicksRemotes(boolean picks) {
        userPicksRemotes = picks;
    }

    /** Makes the next login give this session id; otherwise any 32-bit id is drawn. */
    public void setNextSessionId(int id) {
        nextSessionId = id;
    }

    /** Marks a remote's pairing guid (16 hex digits) as paired, as a finished pairing does. */
    public void pairGuid(String guid) {
        pairedGuids.add(guid.toUpperCase(Locale.US));
    }

    /**
     * As when the user picks the remote on the TV: asks it to pair and keeps the guid it sends. A
     * remote may announce itself before its pairing server listens, so a refusal is tried again.
     */
    private void pair(ServiceInfo remote) {
        for (int attempt = 0; attempt < 20 && !pairOnce(remote); attempt++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean pairOnce(ServiceInfo remote) {
        // A real Apple TV builds pairingcode from the passcode that the remote shows and the user
        // types on the TV. This stub asks for no passcode and sends 16 random hex digits instead.
        String code = String.format(Locale.US, "%016X", random.nextLong());
        String url = "http://" + remote.getInet4Addresses()[0].getHostAddress() + ":" + remote.getPort()
                + "/pair?pairingcode=" + code + "&servicename=" + serviceName;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            byte[] answer;
            try (InputStream in = connection.getInputStream()) {
                answer = in.readAllBytes();
            }
            Map<String, byte[]> fields = new HashMap<>();
            readDmap(answer, fields);
            byte[] guid = fields.get("cmpg");
            if (guid != null) {
                StringBuilder hex = new StringBuilder();
                for (byte b : guid)
                    hex.append(String.format(Locale.US, "%02X", b));
                pairGuid(hex.toString());
                record("paired " + hex);
            }
            return true;
        } catch (IOException e) {
            System.out.println("Apple TV stand-in: pairing with " + url + " failed: " + e);
            return false;
        }
    }

    private void record(String command) {
        System.out.println("Apple TV stand-in: " + command);
        commands.add(command);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] answer = new byte[0];

        if (path.equals("/login")) {
            String guid = query.getOrDefault("pairing-guid", "").replaceFirst("^0x", "").toUpperCase(Locale.US);
            if (pairedGuids.contains(guid)) {
                Integer given = nextSessionId;
                nextSessionId = null;
                int session = given != null ? given : random.nextInt();
                sessions.add(session);
                answer = compress(container("mlog", concat(intField("mstt", 200), intField("mlid", session))));
            } else {
                status = 503;
            }
        } else if (!sessions.contains(parseSession(query.get("session-id")))) {
            status = 403;
        } else if (path.equals("/ctrl-int/1/controlpromptentry")) {
            Map<String, byte[]> fields = new HashMap<>();
            readDmap(body, fields);
            String command = text(fields.get("cmbe"));
            if ("PromptUpdate".equals(command))
                command += " " + text(fields.get("cmte"));
            record(command);
        } else if (path.equals("/ctrl-int/1/controlpromptupdate")) {
            byte[] entry = concat(field("cmce", MESSAGE_KEY_NAME.getBytes(StandardCharsets.UTF_8)),
                    field("cmce", String.valueOf(messageKey).getBytes(StandardCharsets.UTF_8)));
            answer = compress(container("cmcp", container("mdcl", entry)));
        } else if (path.equals("/ctrl-int/1/playpause")) {
            record("playpause");
        } else {
            status = 404;
        }

        if (status != 200)
            answer = ("HTTP " + status).getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "application/x-dmap-tagged");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Session ids go in URLs as unsigned decimals. */
    private static int parseSession(String value) {
        try {
            return Integer.parseUnsignedInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    /** The older kind answers gzip-compressed, the newer one plain. */
    private byte[] compress(byte[] data) throws IOException {
        if (!olderKind)
            return data;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** DMAP: a 4-letter tag, a 4-byte big-endian length, then the value. */
    private static byte[] field(String tag, byte[] value) {
        return ByteBuffer.allocate(8 + value.length).put(tag.getBytes(StandardCharsets.US_ASCII))
                .putInt(value.length).put(value).array();
    }

    private static byte[] intField(String tag, int value) {
        return field(tag, ByteBuffer.allocate(4).putInt(value).array());
    }

    private static byte[] container(String tag, byte[] content) {
        return field(tag, content);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        return ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
    }

    /** Reads DMAP fields into fields, descending into the containers the app sends. */
    private static void readDmap(byte[] data, Map<String, byte[]> fields) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        while (in.available() >= 8) {
            byte[] tag = new byte[4];
            in.readFully(tag);
            byte[] value = new byte[in.readInt()];
            in.readFully(value);
            String name = new String(tag, StandardCharsets.US_ASCII);
            if (name.equals("cmpa") || name.equals("cmcl"))
                readDmap(value, fields);
            else
                fields.put(name, value);
        }
    }
}
