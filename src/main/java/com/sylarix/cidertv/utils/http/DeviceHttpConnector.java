/*
 * Drives a remote-control session with a network media device over HTTP. login obtains a session
 * id. Key presses, swipes and typed text are then posted as tagged binary bodies to the device's
 * control-prompt endpoints. login chooses a gzip or plain reader by devType and resets promptId,
 * which every later request carries and raises once it succeeds. sendMsg first polls the update
 * endpoint through getMsgKey to learn msgKey, and sends text only once a key has been seen. Update
 * replies are walked by parseMapAnswer, a reader of 4-byte tags and 4-byte big-endian lengths
 * built on readOpening, readLength and readData, and every request blocks the calling thread.
 */
package com.sylarix.cidertv.utils.http;

import android.os.SystemClock;
import android.util.Log;

import com.sylarix.cidertv.utils.RawDataGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DeviceHttpConnector {

    private static String TAG = "DeviceHttpConnector";
    private String host;
    private int port;
    private String guid;
    /**
     * Holds -1 until a login gets a 200 reply; a login with any other status leaves the previous
     * value in place and returns it.
     */
    private int sessionId = -1;
    /**
     * Both URL templates take host, port, promptId and the session id, which callers pass masked
     * with 0xFFFFFFFFL so it prints unsigned: -1 becomes 4294967295 and -2147483648 becomes
     * 2147483648.
     */
    private String cmdFormat = "http://%s:%d/ctrl-int/1/controlpromptentry?prompt-id=%d&session-id=%d";
    private String updFormat = "http://%s:%d/ctrl-int/1/controlpromptupdate?prompt-id=%d&session-id=%d";
    /**
     * Stays -1 until getMsgKey reads a numeric kKeybMsgKey_SessionID from an update reply; sendMsg
     * sends nothing while it is -1, and nothing in this class sets it back.
     */
    public int msgKey = -1;
    /**
     * Set to 0 on each successful login and raised by one after each update, command or text
     * request that finishes without IOException, so a failed request leaves its id to be used
     * again by the next one.
     */
    private int promptId = 0;
    /**
     * The default 3 makes login and getMsgKey read response bodies through GZIPInputStream; any
     * other value reads them as sent.
     */
    private int devType = 3;

    public DeviceHttpConnector (String host, int port, String guid){
        this.host = host;
        this.port = port;
        this.guid = guid;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Changes the id used in every later URL without a login and without resetting promptId.
     */
    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns the session id; on a non-200 reply this is whatever sessionId already held, -1 if no
     * login has succeeded yet.
     */
    public int login() throws IOException {
        if (devType == 3)
            return login3();
        else return login4();
    }

    private int login4() throws IOException {
        // The guid is appended after a literal 0x prefix with no encoding.
        URL url = new URL("http://"+host+":"+port+"/login?pairing-guid=0x"+guid);
        Log.d(TAG, url.toString());
        // This system property is process-wide, so turning keep-alive off here also affects every
        // HttpURLConnection opened afterwards, not only this one.
        System.setProperty("http.keepAlive", "false");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setReadTimeout(15000);
        urlConnection.setConnectTimeout(20000);
        urlConnection.setRequestMethod("GET");
        urlConnection.addRequestProperty("Accept-Encoding", "gzip");
        urlConnection.addRequestProperty("Accept-Language", "en-us");
        urlConnection.addRequestProperty("Connection", "keep-alive");
        urlConnection.addRequestProperty("Accept", "/");
        urlConnection.addRequestProperty("Viewer-Only-Client", "1");
        urlConnection.addRequestProperty("Client-DAAP-Version", "3.10");
        urlConnection.setDoInput(true);
        urlConnection.connect();
        Log.d(TAG, urlConnection.getResponseCode()+ " " + urlConnection.getResponseMessage());
        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream inputStream = urlConnection.getInputStream();
            StringBuilder hs = new StringBuilder();
            int b;
            // Each byte becomes two lowercase hex digits, padded with a leading zero, so a 20-byte
            // body yields a 40-character string.
            while ((b = inputStream.read()) > -1) {
                String temp = Integer.toHexString(b);
                if (temp.length() < 2) temp = "0" + temp;
                hs.append(temp);
            }
            String answer = hs.toString();
            Log.d(TAG, answer);
            // Only the last four bytes count: a body ending 00 00 1f 40 gives session 8000, and one
            // from 80 00 00 00 up a negative int. A body shorter than four bytes makes substring
            // throw.
            sessionId = (int) Long.parseLong(answer.substring(answer.length() - 8), 16);
            // A new session starts prompt numbering again from zero.
            promptId = 0;
        }
        urlConnection.disconnect();
        return sessionId;
    }

    private int login3() throws IOException {
        URL url = new URL("http://"+host+":"+port+"/login?pairing-guid=0x"+guid);
        Log.d(TAG, url.toString());
        System.setProperty("http.keepAlive", "false");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setReadTimeout(15000);
        urlConnection.setConnectTimeout(20000);
        urlConnection.setRequestMethod("GET");
        urlConnection.addRequestProperty("Accept-Encoding", "gzip");
        urlConnection.addRequestProperty("Accept-Language", "en-us");
        urlConnection.addRequestProperty("Connection", "keep-alive");
        urlConnection.addRequestProperty("Accept", "/");
        urlConnection.addRequestProperty("Viewer-Only-Client", "1");
        urlConnection.addRequestProperty("Client-DAAP-Version", "3.10");
        urlConnection.setDoInput(true);
        urlConnection.connect();
        Log.d(TAG, urlConnection.getResponseCode()+ " " + urlConnection.getResponseMessage());
        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            // Unlike login4, devType 3 expects a gzip body; a body without a gzip header makes
            // GZIPInputStream throw an IOException out of login.
            GZIPInputStream inputStream = new GZIPInputStream(urlConnection.getInputStream());
            StringBuilder hs = new StringBuilder();
            int b;
            while ((b = inputStream.read()) > -1) {
                String temp = Integer.toHexString(b);
                if (temp.length() < 2) temp = "0" + temp;
                hs.append(temp);
            }
            String answer = hs.toString();
            Log.d(TAG, answer);
            // Same last-eight-hex-digits rule as login4, applied to the decompressed bytes.
            sessionId = (int) Long.parseLong(answer.substring(answer.length() - 8), 16);
            promptId = 0;
        }
        urlConnection.disconnect();
        return sessionId;
    }

    public void sendMsg(String name)  {
        // The update poll also raises promptId, so with promptId at 5 the poll goes out as 5, the
        // text entry as 6, and promptId ends at 7.
        getMsgKey();
        if (msgKey==-1) return;
        HttpURLConnection urlConnection = null;
        URL url;
        OutputStream os;
        // Built after getMsgKey so it picks up the promptId that the poll already advanced.
        String fullUrl = String.format(Locale.US, cmdFormat, host, port, promptId, sessionId & 0xFFFFFFFFL);
        try {
            url = new URL(fullUrl);
            System.setProperty("http.keepAlive", "false");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(1000);
            urlConnection.setRequestMethod("POST");
            urlConnection.addRequestProperty("Accept-Encoding", "gzip");
            urlConnection.addRequestProperty("User-Agent", "CiderTV - Android");
            urlConnection.addRequestProperty("Accept-Language", "en-us");
            urlConnection.addRequestProperty("Connection", "keep-alive");
            urlConnection.addRequestProperty("Accept", "/");
            urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.addRequestProperty("Viewer-Only-Client", "1");
            urlConnection.addRequestProperty("Client-DAAP-Version", "3.10");
            urlConnection.addRequestProperty("Client-ATV-Sharing-Version", "1.0");
            urlConnection.setDoOutput(true);
            List<RawDataGenerator.RawDataContainer> packets = new ArrayList<RawDataGenerator.RawDataContainer>();
            // msgKey travels as its decimal text, so 42 is sent as the two characters 42.
            String str = "" + msgKey;
            // Three tagged fields inside one unnamed container: the message key, the fixed word
            // PromptUpdate, and the text to enter.
            packets.add(new RawDataGenerator.RawDataContainer("cmcc", str, false, null));
            packets.add(new RawDataGenerator.RawDataContainer("cmbe", "PromptUpdate", false, null));
            packets.add(new RawDataGenerator.RawDataContainer("cmte", name, false, null));
            byte[] data = RawDataGenerator.generateData(new RawDataGenerator.RawDataContainer(null, null, false, packets));
            StringBuilder hs = new StringBuilder();
            for (int i=0; i<data.length; i++) {
                String temp = Integer.toHexString(data[i]);
                if (temp.length() < 2) temp = "0" + temp;
                hs.append(temp);
            }
            // Opening the output stream connects implicitly, so the later connect call does
            // nothing; getResponseCode waits for the reply, whose body is never read.
            os = urlConnection.getOutputStream();
            if (data != null)
                os.write(data);
            os.flush();
            os.close();
            urlConnection.connect();
            urlConnection.getResponseCode();
            urlConnection.disconnect();
            // Reached only when no IOException occurred, so a failed send does not advance the
            // prompt id.
            promptId++;
        } catch (IOException e) {
            e.printStackTrace();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    public void getMsgKey(){

        // Uses the current promptId, which is raised at the end only if the request succeeds.
        String updFormatString = String.format(Locale.US, updFormat, host, port, promptId, sessionId & 0xFFFFFFFFL);
        HttpURLConnection urlConnection = null;
        URL url;
        InputStream is;
        try {
            url = new URL(updFormatString);
            Log.d(TAG, url.toString());
            System.setProperty("http.keepAlive", "false");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(4000);
            urlConnection.setConnectTimeout(4000);
            urlConnection.setRequestMethod("GET");
            urlConnection.addRequestProperty("Accept-Encoding", "gzip");
            urlConnection.addRequestProperty("User-Agent", "CiderTV - Android");
            urlConnection.addRequestProperty("Accept-Language", "en-us");
            urlConnection.addRequestProperty("Connection", "keep-alive");
            urlConnection.addRequestProperty("Accept", "/");
            urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.addRequestProperty("Viewer-Only-Client", "1");
            urlConnection.addRequestProperty("Client-DAAP-Version", "3.10");
            urlConnection.addRequestProperty("Client-ATV-Sharing-Version", "1.0");
            urlConnection.setDoInput(true);
            // The first call performs the request; the second, inside the log line, returns the
            // code already received.
            urlConnection.getResponseCode();
            Log.d(TAG, urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
            Map<String, String> answer;
            // Mirrors the login choice: devType 3 decompresses, other types parse the raw stream.
            if (devType == 3) {
                is = new GZIPInputStream(urlConnection.getInputStream());
                answer = parseMapAnswer(is);
                is.close();
            }
            else {
                answer = parseMapAnswer(urlConnection.getInputStream());
            }
            if (answer != null) {
                String msgKeyStr = answer.get("kKeybMsgKey_SessionID");
                // A missing entry or the literal text null leaves msgKey at its earlier value.
                if (msgKeyStr != null)
                    if (!msgKeyStr.equals("null"))
                        msgKey = Integer.parseInt(msgKeyStr);
            }
            urlConnection.disconnect();
            promptId++;
        } catch (IOException e) {
            e.printStackTrace();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    public void sendCmd(String command) {
        // Every command reuses the current promptId and session id, so the session must come from
        // login or setSessionId first.
        String fullUrl = String.format(Locale.US, cmdFormat, host, port, promptId, sessionId & 0xFFFFFFFFL);
        HttpURLConnection urlConnection = null;
        URL url;
        OutputStream os;
        try {
            url = new URL(fullUrl);
            System.setProperty("http.keepAlive", "false");
            Log.d(TAG, url.toString());
            Log.d(TAG, command );
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(1000);
            urlConnection.setRequestMethod("POST");
            urlConnection.addRequestProperty("Accept-Encoding", "gzip");
            urlConnection.addRequestProperty("User-Agent", "CiderTV - Android");
            urlConnection.addRequestProperty("Accept-Language", "en-us");
            urlConnection.addRequestProperty("Connection", "keep-alive");
            urlConnection.addRequestProperty("Accept", "/");
            urlConnection.addRequestProperty("Content-Type","application/x-www-form-urlencoded");
            urlConnection.addRequestProperty("Viewer-Only-Client", "1");
            urlConnection.addRequestProperty("Client-DAAP-Version", "3.10");
            urlConnection.addRequestProperty("Client-ATV-Sharing-Version", "1.0");
            urlConnection.setDoOutput(true);
            List<RawDataGenerator.RawDataContainer> packets = new ArrayList<RawDataGenerator.RawDataContainer>();
            // cmcc is fixed at 0 here, whereas sendMsg sends msgKey in that field.
            packets.add(new RawDataGenerator.RawDataContainer("cmcc", "0", false, null));
            packets.add(new RawDataGenerator.RawDataContainer("cmbe", command, false, null));
            byte[] data = RawDataGenerator.generateData(new RawDataGenerator.RawDataContainer(null, null, false, packets));
            os = urlConnection.getOutputStream();
            if (data != null)
                os.write(data);
            os.flush();
            os.close();
            urlConnection.connect();
            // The timer starts after the body has been sent, so the logged duration covers only
            // the wait for the status line.
            long startTime = SystemClock.uptimeMillis();
            Log.d(TAG, urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
            Log.d(TAG + "Time", "" + (SystemClock.uptimeMillis() - startTime));
            urlConnection.disconnect();
            // Four sendCmd calls make one swipe, so a successful gesture advances promptId by
            // four.
            promptId++;
        } catch (IOException e) {
            e.printStackTrace();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Only polls the update endpoint, refreshing msgKey and advancing promptId without sending a
     * command.
     */
    public void makeContact() {
        getMsgKey();
    }

    public void keySelect(){
        sendCmd("select");
    }

    public void keyMenu(){
        sendCmd("menu");
    }

    public void keyTopMenu(){
        sendCmd("topmenu");
    }

    /**
     * Sends a four-step swipe from (100, 100) along the dominant axis of the src-to-dst vector,
     * stepping v units per step. For example, src (0, 0), dst (50, 10) and v 20 give x 120, 140,
     * 160 at y 100. Equal source and destination make baseDistance 0 and both ratios NaN, so every
     * comparison is false and the upward branch runs.
     */
    public void keyMoveCustomVelocity(int srcx, int srcy, int dstx, int dsty, int v){
        double dx = dstx - srcx;
        double dy = dsty - srcy;
        double baseDistance = Math.sqrt((dx * dx) + (dy * dy));
        double nx = dx / baseDistance;
        double ny = dy / baseDistance;
        // Both components are divided by the same positive length, so this is the plain |dx|
        // against |dy| test; a tie falls to the vertical branch.
        if (Math.abs(nx) > Math.abs(ny)) {
            if (nx > 0) {
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd(String.format(Locale.US, "touchMove&time=%d&point=%d, 100", 1, 100 + v));
                sendCmd(String.format(Locale.US, "touchMove&time=%d&point=%d, 100", 2, 100 + v * 2));
                sendCmd(String.format(Locale.US, "touchUp&time=%d&point=%d, 100", 3, 100 + v * 3));
            }
            else {
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd(String.format(Locale.US, "touchMove&time=%d&point=%d, 100", 1, 100 - v));
                sendCmd(String.format(Locale.US, "touchMove&time=%d&point=%d, 100", 2, 100 - v * 2));
                sendCmd(String.format(Locale.US, "touchUp&time=%d&point=%d, 100", 3, 100 - v * 3));
            }
        } else {
            if (ny > 0) {
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd(String.format(Locale.US, "touchMove&time=%d&point=100, %d", 1, 100 + v));
                sendCmd(String.format(Locale.US, "touchMove&time=%d&point=100, %d", 2, 100 + v * 2));
                sendCmd(String.format(Locale.US, "touchUp&time=%d&point=100, %d", 3, 100 + v * 3));
            }
            else {
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd(String.format(Locale.US, "touchMove&time=%d&point=100, %d", 1, 100 - v));
                sendCmd(String.format(Locale.US, "touchMove&time=%d&point=100, %d", 2, 100 - v * 2));
                sendCmd(String.format(Locale.US, "touchUp&time=%d&point=100, %d", 3, 100 - v * 3));
            }
        }
    }

    /**
     * Fixed swipe of 40 units from (100, 100) in steps 100, 113, 126, 140. A tie in magnitude goes
     * vertical, and dx = dy = 0 takes the last branch toward y 60.
     */
    public void keyMove(double dx, double dy) {
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0){
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd("touchMove&time=1&point=113, 100");
                sendCmd("touchMove&time=2&point=126, 100");
                sendCmd("touchUp&time=3&point=140, 100");
            } else{
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd("touchMove&time=1&point=87, 100");
                sendCmd("touchMove&time=2&point=74, 100");
                sendCmd("touchUp&time=3&point=60, 100");
            }
        } else{
            if (dy > 0) {
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd("touchMove&time=1&point=100, 113");
                sendCmd("touchMove&time=2&point=100, 126");
                sendCmd("touchUp&time=3&point=100, 140");
            }
            else {
                sendCmd("touchDown&time=0&point=100, 100");
                sendCmd("touchMove&time=1&point=100, 87");
                sendCmd("touchMove&time=2&point=100, 74");
                sendCmd("touchUp&time=3&point=100, 60");
            }
        }
    }

    /**
     * Same direction choice as keyMoveCustomVelocity, but with the fixed 13-unit steps of
     * keyMove(double, double). A zero-length move yields NaN and ends in the upward branch.
     */
    public void keyMove(int srcx, int srcy, int dstx, int dsty) {
        double dx = dstx - srcx;
        double dy = dsty - srcy;
        double baseDistance = Math.sqrt((dx * dx) + (dy * dy));
        double nx = dx / baseDistance;
        double ny = dy / baseDistance;
        if (Math.abs(nx) > Math.abs(ny)) {
            if (nx > 0){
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
            if (ny > 0) {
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
     * Walks a tag-length-value stream and keeps only the key/value pairs found in mdcl records.
     */
    private Map<String, String> parseMapAnswer(InputStream inputStream) {
        Map<String, String> answer = new HashMap<String, String>();
        String chunk = readOpening(inputStream);
        // Parsing stops at the first tag outside these four. At end of stream each read gives -1,
        // cast to byte 0xFF, and that tag never matches, so the loop ends there too.
        while (chunk != null && (chunk.equals("cmcp") || chunk.equals("mstt") || chunk.equals("miid")|| chunk.equals("mdcl"))) {
            if (chunk.equals("cmcp")) {
                // Only the length is consumed, so the loop steps into cmcp's children instead of
                // skipping over them.
                readLength(inputStream);
            } else if (chunk.equals("mstt")) {
                // mstt and miid payloads are read only to skip past them.
                int len = readLength(inputStream);
                readData(inputStream, len);
            } else if (chunk.equals("miid")) {
                int len = readLength(inputStream);
                readData(inputStream, len);
            } else if (chunk.equals("mdcl")) {      //  контейнер содержит две записи
                // Both inner tags are read and ignored, and the first value becomes the key:
                // kKeybMsgKey_SessionID mapped to 42, for example. A repeated key overwrites the
                // earlier value.
                readLength(inputStream);
                readOpening(inputStream);
                int valLen1 = readLength(inputStream);
                String val1 = readData(inputStream, valLen1);
                readOpening(inputStream);
                int valLen2 = readLength(inputStream);
                String val2 = readData(inputStream, valLen2);
                answer.put(val1, val2);
            }
            chunk = readOpening(inputStream);
        }
        // Always a map, never null; a reply with no mdcl records yields an empty one.
        return answer;
    }

    /**
     * Returns null for a negative length, which is what readLength reports after an IOException.
     */
    private String readData(InputStream is, int len) {
        if (len < 0) return null;
        // The initial capacity is capped at 4096 so a large declared length does not allocate that
        // much up front; the buffer still grows as bytes arrive.
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(len, 4096));
        try {
            for (int i=0; i<len; i++) {
                int b = is.read();
                // An early end of stream returns the bytes read so far rather than failing.
                if (b < 0) break;
                data.write(b);
            }
            return new String(data.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads four bytes in ByteBuffer's default big-endian order, so 00 00 01 02 gives 258; an
     * IOException yields -1.
     */
    private int readLength(InputStream is) {
        byte[] lengthBytes = new byte[4];
        try {
            for (int i=0; i<4; i++) lengthBytes[i] = (byte)is.read();
            return ByteBuffer.wrap(lengthBytes).getInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reads four raw bytes and decodes them as UTF-8 to form the tag compared in parseMapAnswer;
     * an IOException yields null, which ends that loop.
     */
    private String readOpening(InputStream is) {
        byte[] tagBytes = new byte[4];
        try {
            for (int i=0; i<4; i++) tagBytes[i] = (byte)is.read();
            return new String(tagBytes, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
