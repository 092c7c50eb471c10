/*
 * Remote-controls a networked player over HTTP, sending every request through the shared
 * VolleyConnector queue. Each request URL is formatted from the address, port, GUID, prompt id and
 * session id fields when the request is built, so the setters must run before the key, login or
 * text methods. Command bodies are built by RawDataGenerator from a parent container of tagged
 * packets. Text entry first fetches a prompt-update reply, parses its four-byte tags and
 * length-prefixed fields into a map to get a message key, then posts the text with that key.
 */
package com.sylarix.cidertv.drivers.atv;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.sylarix.cidertv.utils.RawDataGenerator;
import com.sylarix.cidertv.utils.http.VolleyConnector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class ATVDriver {

    /**
     * Format arguments in order: host, port, prompt id, session id.
     */
    private static final String ATVCMDFORMAT = "http://%s:%d/ctrl-int/1/controlpromptentry?prompt-id=%d&session-id=%d";
    /**
     * Carries no prompt id, so play/pause does not advance mPromptId.
     */
    private static final String ATVPLAYPAUSEFORMAT = "http://%s:%d/ctrl-int/1/playpause?session-id=%d";
    private static final String ATVUPDFORMAT = "http://%s:%d/ctrl-int/1/controlpromptupdate?prompt-id=%d&session-id=%d";
    private static ATVDriver mATVDriver;
    /**
     * The GUID is placed after a literal 0x, so mShortGUID should hold only the hex digits.
     */
    private static final String ATVLOGINFORMAT = "http://%s:%d/login?pairing-guid=0x%s";
    /**
     * Used by login and also by keyPlayPause.
     */
    private static Map<String, String> ATVLOGINHEADERS = new HashMap<>();
    private static Map<String, String> ATVCONTROLHEADERS = new HashMap<>();

    private VolleyConnector mVolleyConnector;
    private String mIpAddress;
    private int mPort;
    private String mShortGUID;
    /**
     * mPromptId goes into each command and prompt-update URL and is advanced after each one;
     * mMessageKey is filled from a prompt-update reply in sendText.
     */
    private int mMessageKey, mSessionId, mPromptId, mDeviceType;

    private ATVDriver() {
        mIpAddress = "";
        mPort = -1;
        mShortGUID = "";
        mSessionId = -1;
        mPromptId = 0;
        // Device type 3 makes sendText gunzip the prompt-update reply.
        mDeviceType = 3;
        mVolleyConnector = VolleyConnector.getInstance();
    }

    static {
        ATVLOGINHEADERS.put("Accept-Encoding", "gzip");
        ATVLOGINHEADERS.put("Accept-Language", "en-us");
        ATVLOGINHEADERS.put("Connection", "keep-alive");
        ATVLOGINHEADERS.put("Accept", "/");
        ATVLOGINHEADERS.put("Viewer-Only-Client", "1");
        ATVLOGINHEADERS.put("Client-DAAP-Version", "3.10");
    }

    static {
        ATVCONTROLHEADERS.put("Accept-Encoding", "gzip");
        ATVCONTROLHEADERS.put("Accept-Language", "en-us");
        ATVCONTROLHEADERS.put("User-Agent", "CiderTV - Android");
        ATVCONTROLHEADERS.put("Connection", "keep-alive");
        ATVCONTROLHEADERS.put("Accept", "/");
        ATVCONTROLHEADERS.put("Content-Type", "application/x-www-form-urlencoded");
        ATVCONTROLHEADERS.put("Viewer-Only-Client", "1");
        ATVCONTROLHEADERS.put("Client-DAAP-Version", "3.10");
        ATVCONTROLHEADERS.put("Client-ATV-Sharing-Version", "1.0");
    }

    public static ATVDriver getInstance() {
        if (mATVDriver == null) mATVDriver = new ATVDriver();
        return mATVDriver;
    }

    public void setDeviceType(int deviceType) {
        mDeviceType = deviceType;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public void setShortGUID(String GUID) {
        mShortGUID = GUID;
    }

    public void setSessionId(int sessionId) {
        mSessionId = sessionId;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public void setPromptId(int promptId) {
        mPromptId = promptId;
    }

    /**
     * Only fetches a prompt-update reply and hands the raw stream to the listener; it also
     * consumes one prompt id.
     */
    public void makeContact(Response.Listener<ByteArrayInputStream> listener) {
        getMsgKey(listener);
    }

    /**
     * Wraps two tagged packets in an untagged parent container and posts them to the prompt-entry
     * URL; the outcome is only logged, so callers get no result.
     */
    private void sendCommand(String command) {
        List<RawDataGenerator.RawDataContainer> packets = new ArrayList<>();

        packets.add(new RawDataGenerator.RawDataContainer("cmcc", "0", false, null));
        packets.add(new RawDataGenerator.RawDataContainer("cmbe", command, false, null));

        RawDataGenerator.RawDataContainer container = new RawDataGenerator.RawDataContainer(null, null, false, packets);

        byte[] body = RawDataGenerator.generateData(container);

        VolleyConnector.HighPriorityRequest request = new VolleyConnector.HighPriorityRequest(Request.Method.POST, String.format(Locale.US, ATVCMDFORMAT, mIpAddress, mPort, mPromptId, mSessionId),
                ATVCONTROLHEADERS, body, response -> Log.d("VDC", "Success with cmd: " + command), error -> Log.d("VDC", "Fail with cmd: " + command + ". " + error.toString()));
        mVolleyConnector.addRequestToQueue(request);
        // Advanced as soon as the request is queued, not on response, so consecutive commands get
        // distinct ids whatever order their replies come back in.
        ++mPromptId;
    }

    public void keyOk() {
        sendCommand("select");
    }

    public void keyMenu() {
        sendCommand("menu");
    }

    public void keyTopMenu() {
        sendCommand("topmenu");
    }

    public void keyContextMenu() {
        sendCommand("contextmenu");
    }

    public void keyPlayPause() {
        VolleyConnector.HighPriorityRequest request = new VolleyConnector.HighPriorityRequest(Request.Method.GET, String.format(Locale.US, ATVPLAYPAUSEFORMAT, mIpAddress, mPort, mSessionId),
                ATVLOGINHEADERS, new byte[0], response -> Log.d("VDC", "Success with cmd: Play/Pause"), error -> Log.d("VDC", "Fail with cmd: Play/Pause. " + error.toString()));
        mVolleyConnector.addRequestToQueue(request);
    }

    /**
     * Picks the dominant axis and replays a four-step swipe from (100,100) that ends 40 units
     * away, using four prompt ids. Example: x=0.6, y=-0.8 gives |y| larger and y negative, so the
     * up swipe to (100,60) is sent.
     */
    public void keyMove(double x, double y) {
        if (Math.abs(x) > Math.abs(y)) {
            if (x > 0) { //right
                sendCommand("touchDown&time=0&point=100, 100");
                sendCommand("touchMove&time=1&point=113, 100");
                sendCommand("touchMove&time=2&point=126, 100");
                sendCommand("touchUp&time=3&point=140, 100");
            } else { //left
                sendCommand("touchDown&time=0&point=100, 100");
                sendCommand("touchMove&time=1&point=87, 100");
                sendCommand("touchMove&time=2&point=74, 100");
                sendCommand("touchUp&time=3&point=60, 100");

            }
        } else {
            if (y > 0) { //down
                sendCommand("touchDown&time=0&point=100, 100");
                sendCommand("touchMove&time=1&point=100, 113");
                sendCommand("touchMove&time=2&point=100, 126");
                sendCommand("touchUp&time=3&point=100, 140");

            }
            else { //up
                sendCommand("touchDown&time=0&point=100, 100");
                sendCommand("touchMove&time=1&point=100, 87");
                sendCommand("touchMove&time=2&point=100, 74");
                sendCommand("touchUp&time=3&point=100, 60");

            }
        }
    }

    /**
     * Normalizing keeps only the direction, which is all the other keyMove compares. Example:
     * (10,10) to (40,50) gives (30,40), length 50, so (0.6,0.8), which is a down swipe.
     */
    public void keyMove(int startX, int startY, int endX, int endY) {
        double dirX = endX - startX;
        double dirY = endY - startY;
        double length = Math.sqrt(dirX * dirX + dirY * dirY);
        keyMove(dirX / length, dirY / length);
    }

    /**
     * The reply and any error go straight to the caller's listeners; nothing here parses the login
     * answer or sets the session id.
     */
    public void login(Response.Listener<ByteArrayInputStream> listener, Response.ErrorListener errorListener) {
        Log.d("VDC", String.format(Locale.US, ATVLOGINFORMAT, mIpAddress, mPort, mShortGUID));
        VolleyConnector.HighPriorityRequest request = new VolleyConnector.HighPriorityRequest(Request.Method.GET, String.format(Locale.US, ATVLOGINFORMAT, mIpAddress, mPort, mShortGUID),
                ATVLOGINHEADERS, new byte[0], listener, errorListener);
        mVolleyConnector.addRequestToQueue(request);
    }

    /**
     * Errors are only logged, so the listener is called only on success.
     */
    private void getMsgKey(Response.Listener<ByteArrayInputStream> responseListener) {
        VolleyConnector.HighPriorityRequest request = new VolleyConnector.HighPriorityRequest(Request.Method.GET,
                String.format(Locale.US, ATVUPDFORMAT, mIpAddress, mPort, mPromptId, mSessionId),
                ATVCONTROLHEADERS, new byte[0], responseListener, error -> Log.d("VDC", "" + error.toString()));
        mVolleyConnector.addRequestToQueue(request);
        ++mPromptId;
    }

    public void sendText(String text) {
        getMsgKey(response -> {
            try {
                Map<String, String> data = null;
                // device type 3 answers gzip-compressed, type 4 answers plain
                switch (mDeviceType) {
                    case 3:
                        InputStream stream = new GZIPInputStream(response);
                        data = parseMapAnswer(stream);
                        break;
                    case 4:
                        data = parseMapAnswer(response);
                        break;
                }
                if (data != null) {
                    String msgKeyStr = data.get("kKeybMsgKey_SessionID");
                    // A literal "null" string is treated as no key, leaving mMessageKey unchanged.
                    if (msgKeyStr != null && !msgKeyStr.equals("null")) mMessageKey = Integer.parseInt(msgKeyStr);
                }
                // A key parsed from an earlier reply is reused when this reply had none.
                if (mMessageKey > -1) {
                    List<RawDataGenerator.RawDataContainer> packets = new ArrayList<>();
                    packets.add(new RawDataGenerator.RawDataContainer("cmcc", "" + mMessageKey, false, null));
                    packets.add(new RawDataGenerator.RawDataContainer("cmbe", "PromptUpdate", false, null));
                    packets.add(new RawDataGenerator.RawDataContainer("cmte", text, false, null));

                    RawDataGenerator.RawDataContainer container = new RawDataGenerator.RawDataContainer(null, null, false, packets);

                    byte[] body = RawDataGenerator.generateData(container);
                    // mPromptId is read when the reply arrives, so ids used by requests sent in
                    // the meantime are already counted.
                    VolleyConnector.HighPriorityRequest request = new VolleyConnector.HighPriorityRequest(Request.Method.POST,
                            String.format(Locale.US, ATVCMDFORMAT, mIpAddress, mPort, mPromptId, mSessionId), ATVCONTROLHEADERS, body,
                            res -> Log.d("VDC", "Success"), error -> Log.d("VDC", "" + error.toString()));
                    mVolleyConnector.addRequestToQueue(request);
                    ++mPromptId;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Reads one tag at a time and keeps going only while it is one of four known tags. At end of
     * stream read() returns -1 for every byte, giving a tag that matches none, so the loop ends
     * there; an unknown tag also ends it early.
     */
    private Map<String, String> parseMapAnswer(InputStream stream) {
        Map<String, String> map = new HashMap<>();
        String tag = readOpening(stream);
        while (tag != null && (tag.equals("cmcp") ||
                        tag.equals("mstt") ||
                        tag.equals("miid") ||
                        tag.equals("mdcl"))) {
            if (tag.equals("cmcp")) {
                // The length is dropped without skipping the payload, so the next loop step reads
                // the fields nested inside it.
                readLength(stream);
            } else if (tag.equals("mstt") ||
                    tag.equals("miid")) {
                // These payloads are read only to move the stream past them.
                readData(stream, readLength(stream));
            } else if (tag.equals("mdcl")) {
                readLength(stream);
                // The tags in front of the key and the value are read and ignored; only their
                // order matters, and a repeated key overwrites the earlier value.
                readOpening(stream);
                String key = readData(stream, readLength(stream));
                readOpening(stream);
                String value = readData(stream, readLength(stream));
                map.put(key, value);
            }
            tag = readOpening(stream);
        }
        return map;
    }

    /**
     * Reads up to length bytes in chunks of at most 8 KiB, stopping early at end of stream, and
     * decodes whatever was read as UTF-8; a negative length yields null.
     */
    private String readData(InputStream stream, int length) {
        if (length < 0) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        try {
            int remaining = length;
            while (remaining > 0) {
                int n = stream.read(buffer, 0, Math.min(buffer.length, remaining));
                if (n < 0) break;
                out.write(buffer, 0, n);
                remaining -= n;
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private int readLength(InputStream stream) {
        byte[] bytes = new byte[4];
        try {
            // ByteBuffer reads big-endian by default, so bytes 00 00 00 0A give 10.
            for (int i = 0; i < 4; ++i) bytes[i] = (byte)stream.read();
            return ByteBuffer.wrap(bytes).getInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    private String readOpening(InputStream stream) {
        byte[] bytes = new byte[4];
        try {
            // Four raw bytes decoded as UTF-8 form the tag, which parseMapAnswer compares against
            // its known tags.
            for (int i = 0; i < 4; ++i) bytes[i] = (byte)stream.read();
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
