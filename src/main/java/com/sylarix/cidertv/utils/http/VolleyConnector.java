/*
 * Drives a networked media receiver and a UPnP TV over HTTP, and reports phone and device state to
 * a support backend, through one Volley RequestQueue that has a single network thread. Callers
 * first fill the shared target state through the setters: host, port, session id, the TV host,
 * port and control path, and the GUIDs. Each command method then formats a URL from those fields,
 * builds a request and enqueues it, so the setters must run before the commands that read them.
 * Receiver and TV calls go out as HighPriorityRequest, XML downloads as LowPriorityRequest and
 * backend calls as JsonObjectRequest. Replies reach caller listeners as raw byte streams or parsed
 * JSON, and parseMapAnswer decodes the tagged binary reply that sendMsg reads.
 */
package com.sylarix.cidertv.utils.http;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sylarix.cidertv.R;
import com.sylarix.cidertv.models.Device;
import com.sylarix.cidertv.utils.RawDataGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends remote control commands to an Apple TV, UPnP rendering commands to a TV
 * and state updates to the support server, all through a single serial request queue.
 */
public class VolleyConnector {

    /**
     * Application context from initialize or getInstance(Context); used for the cache directory,
     * string resources and the Wi-Fi service in updateState.
     */
    private Context mContext;

    /**
     * The %s after "0x" receives shortGUID exactly as given, so callers must store it already
     * written as hex text.
     */
    private static String ATVLOGINFORMAT = "http://%s:%d/login?pairing-guid=0x%s";
    /**
     * prompt-id comes from promptId and session-id from the unsigned 32-bit value of sessionId.
     */
    private static String ATVCMDFORMAT = "http://%s:%d/ctrl-int/1/controlpromptentry?prompt-id=%d&session-id=%d";
    /**
     * GET endpoint used by getMsgKey, and so by both makeContact and sendMsg.
     */
    private static String ATVUPDFORMAT = "http://%s:%d/ctrl-int/1/controlpromptupdate?prompt-id=%d&session-id=%d";
    /**
     * Takes only a session id, which is why keyPlayPause leaves promptId unchanged.
     */
    private static String ATVPLAYPAUSEFORMAT = "http://%s:%d/ctrl-int/1/playpause?session-id=%d";

    private static String TVCMDFORMAT = "http://%s:%d%s";

    /**
     * %s is the endpoint name, such as "update_state" or "screencast"; the body of these POSTs is
     * JSON.
     */
    private static String SUPPORTPOSTFORMAT = "https://support.example/api/v1/remote/%s";
    /**
     * GET form that carries rid and project_key in the query string instead of a body.
     */
    private static String SUPPORTGETFORMAT = "https://support.example/api/v1/remote/%s?rid=%s&project_key=%s";
    private static String SUPPORTDEVPOSTFORMAT = "https://support.example/api/v1/wormhole/jump";

    private static final String VALIDATION_ADDRESS = "http://validation.example/api/v1/google/validate";

    /**
     * Shared header templates filled once in the static block; HighPriorityRequest copies
     * whichever one it is given before pulling Content-Type out of the copy.
     */
    private static Map<String, String> ATVLOGINHEADERS = new HashMap<String, String>();
    private static Map<String, String> ATVCONTROLHEADERS = new HashMap<String, String>();
    private static Map<String, String> TVSOAPHEADERS = new HashMap<String, String>();

    /**
     * Owned by this instance and started in the constructor; every method here enqueues into it.
     */
    private RequestQueue requestQueue;
    /**
     * Process-wide instance: replaced by initialize, created on first use by getInstance(Context),
     * and null until one of the two has run.
     */
    private static VolleyConnector volleyConnector;

    private String host;
    private int port;

    private String tvHost;
    /**
     * -1 marks "no TV port set"; isTVSet tests for it.
     */
    private int tvPort = -1;
    private String controlPath;
    /**
     * Always formatted as sessionId & 0xFFFFFFFFL, so a negative id goes out unsigned: the default
     * -1 becomes 4294967295.
     */
    private int sessionId = -1;
    /**
     * Counter for the prompt-id parameter: sendCmd, sendMsg and getMsgKey put the current value in
     * their URL and then increment it.
     */
    private int promptId = 0;
    /**
     * Only the value 3 makes sendMsg gunzip the prompt update reply before parsing it.
     */
    private int devType = 3;
    /**
     * Last key parsed from a prompt update reply; stays -1 until a reply carries one, and sendMsg
     * sends no text while it is -1. A later reply without the key leaves the old value in place.
     */
    private int msgKey = -1;
    /**
     * Sent as "rid" in every support, push and screencast request.
     */
    private String mGUID;

    private String shortGUID;


    static {
        // ATVLOGINHEADERS has no Content-Type entry, so requests built from it report a null body
        // content type.
        ATVLOGINHEADERS.put("Accept-Encoding", "gzip");
        ATVLOGINHEADERS.put("Accept-Language", "en-us");
        ATVLOGINHEADERS.put("Connection", "keep-alive");
        ATVLOGINHEADERS.put("Accept", "/");
        ATVLOGINHEADERS.put("Viewer-Only-Client", "1");
        ATVLOGINHEADERS.put("Client-DAAP-Version", "3.10");
        ATVCONTROLHEADERS.put("Accept-Encoding", "gzip");
        ATVCONTROLHEADERS.put("Accept-Language", "en-us");
        ATVCONTROLHEADERS.put("User-Agent", "CiderTV - Android");
        ATVCONTROLHEADERS.put("Connection", "keep-alive");
        ATVCONTROLHEADERS.put("Accept", "/");
        // This entry is not sent as a plain header: HighPriorityRequest removes it from its copy
        // and reports it as the body content type.
        ATVCONTROLHEADERS.put("Content-Type", "application/x-www-form-urlencoded");
        ATVCONTROLHEADERS.put("Viewer-Only-Client", "1");
        ATVCONTROLHEADERS.put("Client-DAAP-Version", "3.10");
        ATVCONTROLHEADERS.put("Client-ATV-Sharing-Version", "1.0");
        // Handled like the control Content-Type above, so the quoted charset reaches Volley
        // through getBodyContentType.
        TVSOAPHEADERS.put("Content-Type", "text/xml;charset=\"utf-8\"");
        TVSOAPHEADERS.put("Accept-Language", "en-us");
        TVSOAPHEADERS.put("Accept-Encoding", "gzip, deflate");
        TVSOAPHEADERS.put("Accept", "*/*");
    }

    /**
     * One network dispatcher thread means requests run one at a time; Volley hands out waiting
     * requests by priority first and by arrival order within a priority, so receiver commands keep
     * the order they were queued in.
     */
    static int MAX_SERIAL_THREAD_POOL_SIZE = 1;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes of disk cache.
     */
    static final int MAX_CACHE_SIZE = 2 * 1024 * 1024;

    /**
     * Builds a queue with a disk cache in the app cache directory and a HurlStack-backed network;
     * the queue does nothing until start is called.
     */
    private static RequestQueue prepareSerialRequestQueue(Context context) {

        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), MAX_CACHE_SIZE);
        Network network = new BasicNetwork(new HurlStack());

        return new RequestQueue(cache, network, MAX_SERIAL_THREAD_POOL_SIZE);
    }

    /**
     * Private, so instances come only from initialize or getInstance(Context).
     */
    private VolleyConnector(Context context) {

        mContext = context;

        requestQueue = prepareSerialRequestQueue(context);
        // start launches the cache and network threads; without it enqueued requests would wait
        // forever.
        requestQueue.start();
    }

    /**
     * Lets other code put its own byte-stream requests into the same serial queue so they are
     * ordered together with the commands built here.
     */
    public void addRequestToQueue(Request<ByteArrayInputStream> request) {
        requestQueue.add(request);
    }

    /**
     * Always constructs a new instance and drops the reference to any earlier one; each
     * construction builds and starts its own queue. The application context is kept rather than
     * the caller's so no Activity is held.
     */
    public static void initialize(Context context) {
        volleyConnector = new VolleyConnector(context.getApplicationContext());
    }

    /**
     * Returns the existing instance once one exists, ignoring the context passed in; only the
     * first call, when none exists yet, uses it.
     */
    public static VolleyConnector getInstance(Context context) {

        if (volleyConnector == null) {
            volleyConnector = new VolleyConnector(context.getApplicationContext());
        }

        return volleyConnector;
    }

    /**
     * Returns null if neither initialize nor getInstance(Context) has run yet.
     */
    public static VolleyConnector getInstance() {
        return volleyConnector;
    }

    public void setShortGUID(String shortGUID) {
        this.shortGUID = shortGUID;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPromptId(int promptId) {
        this.promptId = promptId;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    /**
     * The path must start with "/"; it is one of the three values isTVSet checks.
     */
    public void setTVControlPath(String path) {this.controlPath = path;}

    public void setTvHost(String host) {
        this.tvHost = host;
    }

    public void setTvPort(int port) {
        this.tvPort = port;
    }

    public int getDevType() {
        return devType;
    }

    public void setmGUID(String guid) {
        this.mGUID = guid;
    }

    /**
     * POSTs a UPnP RenderingControl GetVolume SOAP call to the TV; the caller's listener receives
     * the raw reply bytes and must parse the volume itself, while errors are only logged. Needs
     * tvHost, tvPort and controlPath set first, which isTVSet reports.
     */
    public void getVolume(final Response.Listener<ByteArrayInputStream> listener) {
        Map<String, String> headers = new HashMap<>();
        headers.putAll(TVSOAPHEADERS);
        // The SOAPAction value, including its surrounding quotes, names the operation the control
        // endpoint should run.
        headers.put("SOAPAction", "\"urn:schemas-upnp-org:service:RenderingControl:1#GetVolume\"");
        Log.d("VDC", String.format(TVCMDFORMAT, tvHost, tvPort, controlPath));
        for (String key : headers.keySet()) {
            Log.d("VDC", key + " " + headers.get(key));
        }

        // getBytes("UTF-8") declares UnsupportedEncodingException, but UTF-8 is a charset every
        // Java platform must support, so the catch exists only to satisfy the compiler.
        try {
            HighPriorityRequest request = new HighPriorityRequest(Request.Method.POST,
                    String.format(Locale.US, TVCMDFORMAT, tvHost, tvPort, controlPath), headers,
                    ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:GetVolume xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\"><InstanceID>0</InstanceID><Channel>Master</Channel></u:GetVolume></s:Body></s:Envelope>").getBytes("UTF-8"), listener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d("VDC", "" + volleyError.toString());
                }
            });
            requestQueue.add(request);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request shape as getVolume but with the GetMute action; the raw reply goes to the
     * caller's listener.
     */
    public void getMute(final Response.Listener<ByteArrayInputStream> listener) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.putAll(TVSOAPHEADERS);
        headers.put("SOAPAction", "\"urn:schemas-upnp-org:service:RenderingControl:1#GetMute\"");

        try {
            HighPriorityRequest request = new HighPriorityRequest(Request.Method.POST,
                    String.format(Locale.US, TVCMDFORMAT, tvHost, tvPort, controlPath), headers,
                    ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:GetMute xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\"><InstanceID>0</InstanceID><Channel>Master</Channel></u:GetMute></s:Body></s:Envelope>").getBytes("UTF-8"), listener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d("VDC", "" + volleyError.toString());
                }
            });
            requestQueue.add(request);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The volume is inserted as a decimal, e.g. 25 gives <DesiredVolume>25</DesiredVolume>;
     * nothing here checks the range, so the TV decides what it accepts. The reply is only logged.
     */
    public void setVolume(int volume) {
        Map<String, String> headers = new HashMap<>();
        headers.putAll(TVSOAPHEADERS);
        headers.put("SOAPAction", "\"urn:schemas-upnp-org:service:RenderingControl:1#SetVolume\"");
        String content = String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:SetVolume xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\"><InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>%d</DesiredVolume></u:SetVolume></s:Body></s:Envelope>", volume);
        try {
            HighPriorityRequest request = new HighPriorityRequest(Request.Method.POST,
                    String.format(Locale.US, TVCMDFORMAT, tvHost, tvPort, controlPath), headers,
                    content.getBytes("UTF-8"), new Response.Listener<ByteArrayInputStream>() {
                @Override
                public void onResponse(ByteArrayInputStream byteArrayInputStream) {
                    Log.d("VDC", "Success");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d("VDC", "" + volleyError.toString());
                }
            });
            requestQueue.add(request);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The int goes straight into DesiredMute, e.g. 1 gives <DesiredMute>1</DesiredMute>; the reply
     * is only logged.
     */
    public void setMute(int mute) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.putAll(TVSOAPHEADERS);
        headers.put("SOAPAction", "\"urn:schemas-upnp-org:service:RenderingControl:1#SetMute\"");
        String content = String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:SetMute xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\"><InstanceID>0</InstanceID><Channel>Master</Channel><DesiredMute>%d</DesiredMute></u:SetMute></s:Body></s:Envelope>", mute);
        try {
            HighPriorityRequest request = new HighPriorityRequest(Request.Method.POST,
                    String.format(Locale.US, TVCMDFORMAT, tvHost, tvPort, controlPath), headers,
                    content.getBytes("UTF-8"), new Response.Listener<ByteArrayInputStream>() {
                @Override
                public void onResponse(ByteArrayInputStream byteArrayInputStream) {
                    Log.d("VDC", "Success");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d("VDC", "" + volleyError.toString());
                }
            });
            requestQueue.add(request);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only issues the prompt update GET and hands its reply to the listener; like every getMsgKey
     * call it advances promptId.
     */
    public void makeContact(Response.Listener<ByteArrayInputStream> listener) {
        getMsgKey(listener);
    }

    /**
     * Each key method sends one named command through sendCmd, so each uses and advances promptId
     * once.
     */
    public void keySelect() {
        sendCmd("select");
    }

    public void keyMenu() {
        sendCmd("menu");
    }

    public void keyTopMenu() {
        sendCmd("topmenu");
    }

    public void keyContextMenu() {
        sendCmd("contextmenu");
    }

    /**
     * GET with an empty body and the login header set; this endpoint takes no prompt-id, so
     * promptId is not advanced.
     */
    public void keyPlayPause() {
        HighPriorityRequest request = new HighPriorityRequest(Request.Method.GET,
                String.format(Locale.US, ATVPLAYPAUSEFORMAT, host, port, sessionId & 0xFFFFFFFFL),
                ATVLOGINHEADERS, new byte[0], new Response.Listener<ByteArrayInputStream>() {
            @Override
            public void onResponse(ByteArrayInputStream byteArrayInputStream) {
                Log.d("VDC", "Success");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("VDC", "" + volleyError.toString());
            }
        });
        requestQueue.add(request);
    }

    /**
     * Maps a drag to one of four fixed swipes that start at (100, 100) and move 40 units in steps
     * of 13, 13 and 14, e.g. right goes 113, 126, 140. The axis with the larger magnitude wins; a
     * tie such as (5, 5) takes the vertical branch, and zero counts as negative, so (0, 0) swipes
     * y toward 60. Each event is its own queued command with the next prompt-id.
     */
    public void keyMove(double xValue, double yValue) {
        if (Math.abs(xValue) > Math.abs(yValue)) {
            if (xValue > 0) {
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd("touchMove&time=1&point=113, 100");
                sendCmd("touchMove&time=2&point=126, 100");
                sendCmd("touchUp&time=3&point=140, 100");
            } else {
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd("touchMove&time=1&point=87, 100");
                sendCmd("touchMove&time=2&point=74, 100");
                sendCmd("touchUp&time=3&point=60, 100");
            }
        } else {
            if (yValue > 0) {
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd("touchMove&time=1&point=100, 113");
                sendCmd("touchMove&time=2&point=100, 126");
                sendCmd("touchUp&time=3&point=100, 140");
            } else {
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd("touchMove&time=1&point=100, 87");
                sendCmd("touchMove&time=2&point=100, 74");
                sendCmd("touchUp&time=3&point=100, 60");
            }
        }
    }

    /**
     * Dividing both components by the same positive length keeps their signs and which one is
     * larger, so the result matches comparing raw differences. Example: (10, 10) to (40, -30)
     * gives dx 30, dy -40, length 50, vector (0.6, -0.8), so the vertical branch sends y toward
     * 60. If start equals end the length is 0, both become NaN, every comparison is false, and
     * that same y-toward-60 swipe is sent.
     */
    public void keyMove(int xStart, int yStart, int xEnd, int yEnd) {
        double vecX = (xEnd - xStart);
        double vecY = (yEnd - yStart);
        double vecNorm = Math.sqrt(vecX * vecX + vecY * vecY);
        vecX /= vecNorm;
        vecY /= vecNorm;
        if (Math.abs(vecX) > Math.abs(vecY)) {
            if (vecX > 0) {
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd("touchMove&time=1&point=113, 100");
                sendCmd("touchMove&time=2&point=126, 100");
                sendCmd("touchUp&time=3&point=140, 100");
            } else {
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd("touchMove&time=1&point=87, 100");
                sendCmd("touchMove&time=2&point=74, 100");
                sendCmd("touchUp&time=3&point=60, 100");
            }
        } else {
            if (vecY > 0) {
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd("touchMove&time=1&point=100, 113");
                sendCmd("touchMove&time=2&point=100, 126");
                sendCmd("touchUp&time=3&point=100, 140");
            } else {
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd("touchMove&time=1&point=100, 87");
                sendCmd("touchMove&time=2&point=100, 74");
                sendCmd("touchUp&time=3&point=100, 60");
            }
        }
    }

    /**
     * Pairing GET built from host, port and shortGUID; both outcomes go to the caller's listeners.
     */
    public void login(Response.Listener<ByteArrayInputStream> listener, Response.ErrorListener errorListener) {
        Log.d("VDC", String.format(ATVLOGINFORMAT, host, port, shortGUID));
        HighPriorityRequest request = new HighPriorityRequest(Request.Method.GET,
                String.format(Locale.US, ATVLOGINFORMAT, host, port, shortGUID),
                ATVLOGINHEADERS, new byte[0], listener,
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Same request as the two-listener login, but errors are only logged and never reach the
     * caller.
     */
    public void login(Response.Listener<ByteArrayInputStream> listener) {
        Log.d("VDC", String.format(ATVLOGINFORMAT, host, port, shortGUID));
        HighPriorityRequest request = new HighPriorityRequest(Request.Method.GET,
                String.format(Locale.US, ATVLOGINFORMAT, host, port, shortGUID),
                ATVLOGINHEADERS, new byte[0], listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d("VDC", "" + volleyError.toString());
                    }
                });
        requestQueue.add(request);
    }

    /**
     * Builds an unnamed container holding "cmcc" set to "0" and "cmbe" set to the command, has
     * RawDataGenerator serialize it, and POSTs the bytes to the command endpoint with the control
     * headers.
     */
    private void sendCmd(String cmd) {
        Log.d("VDC", String.format(ATVCMDFORMAT, host, port, promptId, sessionId));
        Log.d("VDC", cmd);
        List<RawDataGenerator.RawDataContainer> containerList = new ArrayList<RawDataGenerator.RawDataContainer>();
        containerList.add(new RawDataGenerator.RawDataContainer("cmcc", "0", false, null));
        containerList.add(new RawDataGenerator.RawDataContainer("cmbe", cmd, false, null));
        RawDataGenerator.RawDataContainer cmcl = new RawDataGenerator.RawDataContainer(null, null, false, containerList);

        byte[] data = RawDataGenerator.generateData(cmcl);
        HighPriorityRequest request = new HighPriorityRequest(Request.Method.POST,
                String.format(Locale.US, ATVCMDFORMAT, host, port, promptId, sessionId & 0xFFFFFFFFL),
                ATVCONTROLHEADERS, data, new Response.Listener<ByteArrayInputStream>() {
            @Override
            public void onResponse(ByteArrayInputStream byteArrayInputStream) {
                Log.d("VDC", "Success");
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("VDC", "" + volleyError.toString());
            }
        });
        requestQueue.add(request);
        // Incremented only after the URL was formatted, so consecutive commands carry consecutive
        // ids, e.g. 5, 6, 7; the four events of a keyMove swipe therefore use four ids.
        promptId++;
        Log.d("VDC", "" + promptId);
    }

    /**
     * Two steps: getMsgKey fetches a prompt update, then its listener parses the reply, refreshes
     * msgKey and POSTs a "PromptUpdate" carrying the text under "cmte". The second URL reads
     * promptId only when that reply arrives, so commands queued in between also advance it.
     */
    public void sendMsg(String msg) {
        getMsgKey(new Response.Listener<ByteArrayInputStream>() {
            @Override
            public void onResponse(ByteArrayInputStream byteArrayInputStream) {
                try {
                    // GZIPInputStream reads the gzip header in its constructor and throws
                    // IOException on data that is not gzip, which the catch below logs.
                    Map<String, String> map = parseMapAnswer(devType == 3 ? new GZIPInputStream(byteArrayInputStream) : byteArrayInputStream);
                    if (map != null) {
                        String key = map.get("kKeybMsgKey_SessionID");
                        // The literal text "null" counts as missing, leaving msgKey at its
                        // previous value.
                        if (key != null && !key.equals("null")) {
                            msgKey = Integer.parseInt(key);
                        }
                    }
                    if (msgKey > -1) {
                        List<RawDataGenerator.RawDataContainer> containerList = new ArrayList<RawDataGenerator.RawDataContainer>();
                        // Unlike sendCmd, which always sends "0" here, this body carries the
                        // parsed msgKey.
                        containerList.add(new RawDataGenerator.RawDataContainer("cmcc", msgKey + "", false, null));
                        containerList.add(new RawDataGenerator.RawDataContainer("cmbe", "PromptUpdate", false, null));
                        containerList.add(new RawDataGenerator.RawDataContainer("cmte", msg, false, null));
                        RawDataGenerator.RawDataContainer cmcl = new RawDataGenerator.RawDataContainer(null, null, false, containerList);
                        byte[] data = RawDataGenerator.generateData(cmcl);
                        HighPriorityRequest request = new HighPriorityRequest(Request.Method.POST,
                                String.format(Locale.US, ATVCMDFORMAT, host, port, promptId, sessionId & 0xFFFFFFFFL),
                                ATVCONTROLHEADERS, data,
                                new Response.Listener<ByteArrayInputStream>() {
                                    @Override
                                    public void onResponse(ByteArrayInputStream response) {
                                        Log.d("VDC", "Success");
                                    }
                                }, new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError volleyError) {
                                Log.d("VDC", "" + volleyError.toString());
                            }
                        });
                        requestQueue.add(request);
                        promptId++;
                        Log.d("VDC", "" + promptId);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The listener gets the raw reply bytes; promptId advances after the request is queued, as in
     * sendCmd.
     */
    private void getMsgKey(Response.Listener<ByteArrayInputStream> listener) {
        HighPriorityRequest request = new HighPriorityRequest(Request.Method.GET,
                String.format(Locale.US, ATVUPDFORMAT, host, port, promptId, sessionId & 0xFFFFFFFFL),
                ATVCONTROLHEADERS, new byte[0], listener,
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d("VDC", "" + volleyError.toString());
                    }
                });
        requestQueue.add(request);
        promptId++;
        Log.d("VDC", "" + promptId);
    }

    /**
     * LOW priority, so it runs after any queued high or normal request; headers and body are
     * Volley's defaults for a plain GET.
     */
    public void downloadXml(String uri, Response.Listener<ByteArrayInputStream> listener) {
        LowPriorityRequest request = new LowPriorityRequest(Request.Method.GET, uri, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d("VDC", "" + volleyError.toString());
                    }
                });
        requestQueue.add(request);
    }

    /**
     * Builds {rid, project_key, state, devices} and POSTs it to the update_state endpoint; state
     * holds model, locale, platform, OS version and, when Wi-Fi is enabled, SSID, IP, netmask and
     * gateway. devices is left out for null and becomes [] for an empty list. The outcome is only
     * logged.
     */
    public void updateState(List<Device> devices) {
        try {
            JSONObject root = new JSONObject();
            root.put("rid", mGUID);
            root.put("project_key", mContext.getString(R.string.cider_project_key));
            JSONObject state = new JSONObject();
            state.put("device_model", android.os.Build.MODEL);
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            state.put("locale", Locale.getDefault().toString());
            state.put("platform", "Android");
            // When Wi-Fi is not enabled the ssid, ip, netmask and gateway fields are simply
            // absent.
            if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                state.put("ssid", wm.getConnectionInfo().getSSID());
                // The address comes in little-endian order; reverse it for InetAddress
                byte[] bytes = BigInteger.valueOf(wm.getConnectionInfo().getIpAddress()).toByteArray();
                // Swaps bytes from both ends toward the middle; for an odd length the middle byte
                // stays put.
                for (int i = 0; i < bytes.length / 2; i++) {
                    byte tmp = bytes[i];
                    bytes[i] = bytes[bytes.length - i - 1];
                    bytes[bytes.length - i - 1] = tmp;
                }
                String addr = "";
                try {
                    addr = InetAddress.getByAddress(bytes).getHostAddress();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                state.put("ip", addr);
                int nm = wm.getDhcpInfo().netmask;
                Log.d("UPDATE_STATE", wm.getDhcpInfo().toString());
                int gw = wm.getDhcpInfo().gateway;
                String netmask = String.format(Locale.US, "%d.%d.%d.%d", (nm & 0xff), (nm >> 8 & 0xff), (nm >> 16 & 0xff), (nm >> 24 & 0xff));
                String gateway = String.format(Locale.US, "%d.%d.%d.%d", (gw & 0xff), (gw >> 8 & 0xff), (gw >> 16 & 0xff), (gw >> 24 & 0xff));
                state.put("netmask", netmask);
                state.put("gateway", gateway);
            }
            // Release string, then " sdk ", then the numeric API level.
            state.put("OS version", Build.VERSION.RELEASE + " sdk " + Build.VERSION.SDK_INT);

            root.put("state", state);
            if (devices != null) {
                JSONArray devicesJson = new JSONArray();
                for (Device device : devices) {
                    devicesJson.put(device.toJson());
                }
                root.put("devices", devicesJson);
            }
            Log.d("VDC", "Update state with body: " + root.toString());
            // JsonObjectRequest keeps Volley's default NORMAL priority, so it waits behind queued
            // high-priority commands but runs before low-priority downloads.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, String.format(SUPPORTPOSTFORMAT, "update_state"), root, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // getString throws when "result" is missing, which the catch logs as a
                        // failure; the match ignores case, so "OK" also counts as success.
                        if (response.getString("result").equalsIgnoreCase("ok")) {
                            Log.d("VDC", "Update State: Success " + response.toString());
                        } else {
                            Log.d("VDC", "Update State: Failed " + response.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("VDC", "Update State: Failed\n" + e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("VDC", "Update State: Failed\n" + error.getMessage());
                }
            });
            requestQueue.add(request);
        } catch (JSONException e) {
            Log.d("VDC", "Update State: Failed\n" + e.getMessage());
        }
    }

    /**
     * The caller's listener gets the parsed JSON reply; errors are only logged.
     */
    public void getUnreadFromSupport(Response.Listener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, String.format(SUPPORTGETFORMAT, "unread_from_supp", mGUID, mContext.getString(R.string.cider_project_key)), null, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VDC", "" + error.getMessage());
            }
        });
        requestQueue.add(request);
    }

    /**
     * Posts the url with rid and project_key to the screencast endpoint; the reply and any error
     * are only logged.
     */
    public void sendScreencast(String url) {
        try {
            JSONObject json = new JSONObject();
            json.put("rid", mGUID);
            json.put("project_key", mContext.getString(R.string.cider_project_key));
            json.put("url", url);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, String.format(SUPPORTPOSTFORMAT, "screencast"), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("VDC", response.toString());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("VDC", "" + error.getMessage());
                }
            });
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the token with rid and project_key to the jump endpoint; both outcomes are only
     * logged.
     */
    public void sendPushToken(String token) {
        try {
            JSONObject json = new JSONObject();
            json.put("rid", mGUID);
            json.put("project_key", mContext.getString(R.string.cider_project_key));
            json.put("push_token", token);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, SUPPORTDEVPOSTFORMAT, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("VDC", "Successfully sent push token to " + SUPPORTDEVPOSTFORMAT + " for " + mGUID);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("VDC", "Failed to send push token to " + SUPPORTDEVPOSTFORMAT + " for " + mGUID);
                }
            });
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller builds the whole body; on failure only the "IN-APP" log line appears and the
     * caller's listener is not called.
     */
    public void sendValidation(JSONObject body, Response.Listener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, VALIDATION_ADDRESS,
                body, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("IN-APP", "Validation request failed: " + volleyError);
            }
        });
        requestQueue.add(request);
    }

    /**
     * True only after setTvHost, setTvPort and setTVControlPath have all stored usable values; the
     * SOAP methods read these three fields without checking them.
     */
    public boolean isTVSet() {
        return tvHost != null && tvPort != -1 && controlPath != null;
    }

    /**
     * Reads a stream of 4-byte tags, each followed by a 4-byte big-endian length. For "cmcp" only
     * the length is consumed, so its contents are read as the next tags; "mstt" and "miid"
     * payloads are skipped; "mdcl" holds a pair: skip inner tag, read key, skip inner tag, read
     * value. Any other tag ends the loop. A repeated key overwrites the earlier value, and the
     * result is never null.
     */
    private Map<String, String> parseMapAnswer(InputStream is) {
        Map<String, String> answer = new HashMap<String, String>();
        String answerKey = "";
        String opening = readOpening(is);
        // At end of stream each read returns -1, so the tag becomes four 0xFF bytes that match
        // none of these names and end the loop.
        while (opening != null && (opening.equals("cmcp")
                || opening.equals("mstt")
                || opening.equals("miid")
                || opening.equals("mdcl"))) {
            if (opening.equals("cmcp")) {
                readLength(is);
            } else if (opening.equals("mstt")) {
                int statusLen = readLength(is);
                readData(is, statusLen);
            } else if (opening.equals("miid")) {
                int itemIdLen = readLength(is);
                readData(is, itemIdLen);
            } else if (opening.equals("mdcl")) {
                readLength(is);
                readOpening(is);
                int keyLen = readLength(is);
                answerKey = readData(is, keyLen);
                readOpening(is);
                int valueLen = readLength(is);
                answer.put(answerKey, readData(is, valueLen));
            }
            opening = readOpening(is);
        }
        return answer;
    }

    /**
     * Reads up to length bytes one at a time and stops early at end of stream, so a short stream
     * yields a shorter string. A negative length, such as readLength's -1, returns null.
     */
    private String readData(InputStream is, int length) {
        if (length < 0) {
            return null;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < length; i++) {
                int b = is.read();
                if (b == -1) {
                    break;
                }
                buf.write(b);
            }
            return buf.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * ByteBuffer reads big-endian by default: bytes 00 00 00 0C give 12. At end of stream all four
     * reads give 0xFF, which decodes to -1, and readData turns that into null.
     */
    private int readLength(InputStream is) {
        byte[] buf = new byte[4];
        try {
            for (int i = 0; i < 4; i++) {
                buf[i] = (byte) is.read();
            }
            return ByteBuffer.wrap(buf).getInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the four bytes decoded as UTF-8; null only when the stream throws IOException.
     */
    private String readOpening(InputStream is) {
        byte[] buf = new byte[4];
        try {
            for (int i = 0; i < 4; i++) {
                buf[i] = (byte) is.read();
            }
            return new String(buf, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The receiver host that commands are currently sent to, as last passed to setHost.
     */
    public String getAssociatedHost() {
        return host;
    }

    /**
     * Request with caller-supplied headers and body at HIGH priority; being static, it holds no
     * reference to the connector.
     */
    public static class HighPriorityRequest extends Request<ByteArrayInputStream> {
        private Priority priority = Priority.HIGH;
        Response.Listener<ByteArrayInputStream> listener;
        Map<String, String> headers;
        byte[] body;
        String bodyContentType;

        public HighPriorityRequest(int method, String url, Map<String, String> headers,
                                   byte[] body, Response.Listener<ByteArrayInputStream> listener,
                                   Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.listener = listener;
            // Copy so the shared header maps keep their Content-Type for later requests
            this.headers = new HashMap<String, String>(headers);
            this.body = body;
            // remove both takes the entry out and returns it, or null when the template has none,
            // so the content type reaches Volley only through getBodyContentType.
            bodyContentType = this.headers.remove("Content-Type");
        }

        @Override
        public String getBodyContentType() {
            return bodyContentType;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return headers;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            return body;
        }

        @Override
        public Priority getPriority() {
            return priority;
        }

        @Override
        protected Response<ByteArrayInputStream> parseNetworkResponse(NetworkResponse response) {
            // Codes below 400 succeed with a null cache entry, so Volley writes nothing to the
            // disk cache for this reply; otherwise the error message is the bare status code, e.g.
            // "404".
            if (response.statusCode < 400) {
                return Response.success(new ByteArrayInputStream(response.data), null);
            } else {
                return Response.error(new VolleyError("" + response.statusCode));
            }
        }

        @Override
        protected void deliverResponse(ByteArrayInputStream response) {
            // Volley calls this on the main thread for a queue built with its default delivery, so
            // listener code may touch the UI.
            listener.onResponse(response);
        }
    }

    /**
     * Inner non-static class, so each instance holds a reference to the enclosing connector; it
     * runs at LOW priority and overrides neither headers nor body.
     */
    class LowPriorityRequest extends Request<ByteArrayInputStream> {
        private Priority priority = Priority.LOW;

        private Response.Listener<ByteArrayInputStream> listener;

        public LowPriorityRequest(int method, String url,
                                  Response.Listener<ByteArrayInputStream> listener,
                                  Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.listener = listener;
        }

        @Override
        protected Response<ByteArrayInputStream> parseNetworkResponse(NetworkResponse response) {
            if (response.statusCode < 400) {
                return Response.success(new ByteArrayInputStream(response.data), null);
            } else {
                // The message always starts with "Forbidden" followed by the code, whatever that
                // code is, e.g. "Forbidden 404".
                return Response.error(new VolleyError("Forbidden " + response.statusCode));
            }
        }

        @Override
        protected void deliverResponse(ByteArrayInputStream response) {
            listener.onResponse(response);
        }
    }
}
