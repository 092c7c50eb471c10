/*
 * Reports this device's model, locale, OS version and, when Wi-Fi is on, its SSID and IP to a
 * remote endpoint, and separately asks a second endpoint for an unread count. Both URLs come from
 * string resources of the supplied Context. Each request carries the guid and project key given to
 * the constructor. Both methods block the calling thread and print IO and JSON failures instead of
 * throwing them.
 */
package com.sylarix.cidertv.utils.http;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.sylarix.cidertv.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportHttpConnector {

    private String mGUID;
    private String projectKey;
    private Context mContext;

    public SupportHttpConnector(String guid, String projectKey, Context context) {
        mGUID = guid;
        this.projectKey = projectKey;
        mContext = context;
    }

    public void updateState() {
        try {
            HttpURLConnection urlConnection;
            // The connection opens before the JSON is built; the body is written afterwards
            // through getOutputStream.
            URL url = new URL(mContext.getString(R.string.update_state_post_url));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type","application/json");
            urlConnection.connect();
            JSONObject packetForSend = new JSONObject();
            packetForSend.put("rid", mGUID);
            packetForSend.put("project_key", projectKey);
            JSONObject stateData = new JSONObject();
            stateData.put("device_model", Build.MODEL);
            WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            stateData.put("locale", Locale.getDefault().toString());
            stateData.put("platform", "Android");
            // ssid and ip are added only while Wi-Fi is enabled; otherwise the state object omits
            // both keys.
            if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                stateData.put("ssid", wifiMgr.getConnectionInfo().getSSID());
                // getIpAddress packs the address low octet first, so the bytes are reversed:
                // 0x0101A8C0 gives 01 01 A8 C0, reversed to C0 A8 01 01, which is 192.168.1.1.
                // When toByteArray returns other than four bytes, getByAddress throws and ip is
                // sent as an empty string.
                byte[] ipByte = BigInteger.valueOf(wifiMgr.getConnectionInfo().getIpAddress()).toByteArray();
                for (int i = 0; i < ipByte.length / 2; i++) {
                    byte c = ipByte[i];
                    ipByte[i] = ipByte[ipByte.length - i - 1];
                    ipByte[ipByte.length - i - 1] = c;
                }
                String ip = "";
                try {
                    ip = InetAddress.getByAddress(ipByte).getHostAddress();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                stateData.put("ip", ip);
            }
            // The key contains a space, so the receiving side must read it exactly as OS version.
            stateData.put("OS version", Build.VERSION.RELEASE + " sdk " + Build.VERSION.SDK_INT);
            packetForSend.put("state", stateData);
            try (DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream())) {
                os.write(packetForSend.toString().getBytes("UTF-8"));
                os.flush();
            }
            // Reading the status completes the request; the reply body is ignored.
            urlConnection.getResponseCode();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns cnt only for a 200 reply whose result equals ok in any letter case; any other status
     * or result, a missing field, or a failure returns 0.
     */
    public int getUnreadFromSupport() {
        HttpURLConnection urlConnection;
        try {
            // The resource format receives the guid first and the project key second.
            String urlForRequest = String.format(mContext.getString(R.string.unread_get_url_format), mGUID, projectKey);
            URL url = new URL(urlForRequest);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            int status = urlConnection.getResponseCode();
            StringBuilder answer = new StringBuilder();
            if (status == HttpURLConnection.HTTP_OK){
                // Lines are rejoined with newlines, which JSONObject treats as whitespace.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"))) {
                    String line;
                    while ( (line = in.readLine()) != null) answer.append(line).append("\n");
                }
                JSONObject answerJson = new JSONObject(answer.toString());
                if (answerJson.getString("result").equalsIgnoreCase("ok"))
                    return answerJson.getInt("cnt");
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
