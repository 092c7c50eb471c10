/*
 * Finds other devices that advertise the DNS-SD type "_touch-able._tcp." and advertises this
 * device as "_touch-remote._tcp." through Android's NsdManager. A 16-character short GUID, taken
 * from the constructor's guid, is shared by all of this. It names the registered service, filters
 * this device out of discovery and resolve results, and fills the GUID field of the pairing body.
 * initializeNsd must run before discoverServices, registerService or setChosenService, because
 * those calls pass the listeners it creates. A service the caller picks is resolved asynchronously
 * and can then be read through getChosenServiceInfo. An inner NanoHTTPD subclass answers any
 * request with a DMAP-tagged pairing body.
 */
package com.sylarix.cidertv.utils;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

public class NsdHelper {

    public static final String SEARCH_SERVICE_TYPE = "_touch-able._tcp.";
    public static final String REG_SERVICE_TYPE = "_touch-remote._tcp.";
    public static final String SEARCH_INFO = "_device-info._tcp";
    public static final String TAG = "NsdHelper";
    private NsdManager.DiscoveryListener mNsdDiscoveryListener;
    private NsdManager mNsdManager;
    private NsdCallback mCallback;
    private NsdManager.RegistrationListener mRegistrationListener;
    private String shortGUID;
    private Context mContext;
    /**
     * The random UUID here is replaced by the constructor's guid, and onServiceRegistered replaces
     * it again with the registered service name.
     */
    private String mGUID = UUID.randomUUID().toString();
    /**
     * Name of the service most recently passed to setChosenService.
     */
    private String mChosenService;
    /**
     * Last resolved service whose name differs from shortGUID; it stays null until such a resolve
     * succeeds.
     */
    private NsdServiceInfo mService;
    private NsdManager.ResolveListener mResolveListener;
    private NanoHTTPD nanoServer;

    /**
     * guid must not be null and must keep at least 16 characters once its dashes are removed, or
     * indexOf or substring throws.
     */
    public NsdHelper(Context context, NsdCallback callback, String guid) {

        mContext = context;
        mCallback = callback;
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        mGUID = guid;
        shortGUID = mGUID;
        // Strip all dashes from the GUID, then keep the first 16 hex characters
        int i = -1;
        // indexOf searches from the start on each pass, and each pass cuts out one dash.
        while ((i=shortGUID.indexOf("-"))>-1){
            shortGUID = shortGUID.substring(0,i) + shortGUID.substring(i+1,shortGUID.length());
        }
        // Example: "01234567-89ab-cdef-0123-456789abcdef" becomes "0123456789abcdef".
        shortGUID = shortGUID.substring(0,16);

    }

    /**
     * All three listeners are created here, so calling discovery, registration or resolve before
     * this passes them a null listener.
     */
    public void initializeNsd() {
        initializeRegistrationListener();
        initializeResolveListener();
        initializeNsdDiscoveryListener();
    }

    private void initializeNsdDiscoveryListener() {

        mNsdDiscoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                // The framework may already have dropped the listener; stopping it again then throws.
                try {
                    mNsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {

                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                // The framework may already have dropped the listener; stopping it again then throws.
                try {
                    mNsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {

                }
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "Service discovery started");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo info) {
                // The type must match exactly, including the trailing dot. A service named with
                // this device's short GUID counts as this device and is not reported.
                if (!info.getServiceType().equals(SEARCH_SERVICE_TYPE)) {
                    Log.d(TAG, "Unknown Service Type: " + info.getServiceType());
                } else if (info.getServiceName().equals(shortGUID)) {
                    Log.d(TAG, "Same machine: " + shortGUID);
                } else {
                    mCallback.onNsdDeviceFound(info);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo info) {
                Log.e(TAG, "service lost" + info);
            }
        };
    }

    public void initializeResolveListener() {
        mResolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                Log.e(TAG, "Resolve failed" + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo info) {
                Log.e(TAG, "Resolve Succeeded. " + info.toString());
                // Device-info results are only logged, and this device's own entry only has its
                // TXT attributes logged. Every other resolved service becomes the value returned
                // by getChosenServiceInfo.
                if (info.getServiceType().contains(SEARCH_INFO)) {
                    Log.d(TAG, "Resolved with _device-info: " + info.toString());
                } else if (!shortGUID.equals(info.getServiceName())) {
                    mService = info;
                } else {
                    for (Map.Entry<String, byte[]> entry: info.getAttributes().entrySet()){
                        Log.d(TAG, entry.getKey() + " " + entry.getValue());
                    }
                }

            }
        };
    }

    public void initializeRegistrationListener() {
        mRegistrationListener = new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                // NsdManager reports the name it actually registered, which can differ from the
                // requested one after a name conflict. shortGUID is not changed here.
                mGUID = serviceInfo.getServiceName();
                Log.d(TAG, "RegisteredService: " + serviceInfo);
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo,
                                               int errorCode) {
            }

        };
    }

    public void discoverServices() {
        // Results arrive later on mNsdDiscoveryListener, and matching devices reach
        // mCallback.onNsdDeviceFound.
        mNsdManager.discoverServices(
                SEARCH_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mNsdDiscoveryListener);
    }

    public void stopDiscovery() {
        if (mNsdDiscoveryListener != null) {
            // Unlike the failure callbacks, this call catches no IllegalArgumentException, so
            // stopping discovery that is not running lets the exception reach the caller.
            mNsdManager.stopServiceDiscovery(mNsdDiscoveryListener);
        }
    }

    /**
     * The returned info is the requested one, sent before registration finishes. The final name
     * arrives in onServiceRegistered.
     */
    public NsdServiceInfo registerService(int port) {
        // Create the NsdServiceInfo object, and populate it.
        NsdServiceInfo serviceInfo = new NsdServiceInfo();

        serviceInfo.setPort(port);
        serviceInfo.setServiceName(shortGUID);
        serviceInfo.setServiceType(REG_SERVICE_TYPE);
        serviceInfo.setAttribute("DvNm", "CiderTV");
        serviceInfo.setAttribute("RemV", "3.2.3");
        serviceInfo.setAttribute("DvTy", "Android");
        serviceInfo.setAttribute("RemNm", "CiderTV - ");
        serviceInfo.setAttribute("txtvers", "1");
        serviceInfo.setAttribute("Pair", "00000001");
        mNsdManager.registerService(
                serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
        return serviceInfo;
    }

    public NsdServiceInfo getChosenServiceInfo() {
        return mService;
    }

    public void tearDown() {
        if (mRegistrationListener != null) {
            try {
                // Only the registration is undone here; discovery is stopped separately through
                // stopDiscovery. The catch covers a listener that was never registered.
                mNsdManager.unregisterService(mRegistrationListener);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    /**
     * info must not be null. Resolution is asynchronous, so getChosenServiceInfo keeps its old
     * value until onServiceResolved stores the new service.
     */
    public void setChosenService(NsdServiceInfo info) {
        mChosenService = info.getServiceName();
        mNsdManager.resolveService(info, mResolveListener);
    }

    public interface NsdCallback {
        /**
         * Called from the discovery listener for each found service that passes the type and
         * same-machine checks.
         */
        void onNsdDeviceFound(NsdServiceInfo info);
        void onNsdDevicePaired(NsdServiceInfo info);
    }

    /**
     * Returns the same pairing body for every request, whatever its URI or parameters.
     */
    private class MyHTTPD extends NanoHTTPD {

        public MyHTTPD(int port) throws IOException {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            Log.d(TAG, "Hey-hey, i caught smth on: " + getListeningPort() + " : ");
            Log.d(TAG, session.getUri());
            Log.d(TAG, "" + session.getQueryParameterString());
            for (Map.Entry<String, String> e : session.getHeaders().entrySet()) {
                Log.d(TAG, e.getKey() + " " + e.getValue());
            }
            byte[] bytes = generateResponseData();
            ByteArrayInputStream inStr = new ByteArrayInputStream(bytes);
            NanoHTTPD.Response resp = new Response(Response.Status.OK, "application/x-dmap-tagged", inStr);
            resp.addHeader("content-length",String.valueOf(bytes.length));
            resp.addHeader("content-type","application/x-dmap-tagged");
            // The Scanner reads the body stream only to log it. Without the reset below, the
            // client would receive an already exhausted stream.
            Scanner sc = new Scanner(resp.getData());
            String buff = "";
            for (byte b : bytes) {
                // Bytes are appended as signed decimal numbers with no separator.
                buff+=b;
            }
            Log.d(TAG, buff);
            while (sc.hasNext()) {
                Log.d(TAG, sc.nextLine());
            }
            try {
                // A ByteArrayInputStream resets to its start, because no mark was set, so the full
                // body is sent.
                resp.getData().reset();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            return resp;
        }

        // Builds the DMAP "cmpa" pairing response; written in reverse, then flipped at the end
        private byte[] generateResponseData() {
            ByteBuffer bb;
            byte[] typeTag = "cmty".getBytes();
            byte[] nameTag = "cmnm".getBytes();
            byte[] guidTag = "cmpg".getBytes();
            byte[] pairingTag = "cmpa".getBytes();

            // 16 hex characters give 8 bytes.
            byte[] guid = hexStringToByteArray(shortGUID);
            // ByteBuffer writes big-endian by default, so every length field is a 4-byte
            // big-endian int.
            byte[] guidSize = ByteBuffer.allocate(4).putInt(guid.length).array();

            byte[] deviceType = "Android".getBytes();
            byte[] typeSize = ByteBuffer.allocate(4).putInt(deviceType.length).array();

            byte[] deviceName = ("CiderTV - " + "Android").getBytes();
            byte[] nameSize = ByteBuffer.allocate(4).putInt(deviceName.length).array();

            // 28 fixed bytes (seven 4-byte tags and length fields) plus the three values. Example:
            // guid 8, deviceType 7, deviceName 17 gives 60 bytes.
            int bbSize = 4 + 4 + 4 + deviceName.length + 4 + 4 + 4 + 8 + deviceType.length + guid.length;
            // The four tags and four length fields take 32 bytes. With an 8-byte guid, 7-byte
            // "Android" and 17-byte "CiderTV - Android", bbSize is 64. The cmpa length leaves out
            // its own tag and length field: 64 - 8 = 56.
            byte[] pairingSize = ByteBuffer.allocate(4).putInt(bbSize - 8).array();
            bb = ByteBuffer.allocate(bbSize);
            // Pieces go in last-to-first, each reversed. Reversing the whole buffer then yields
            // pairingTag, length, guidTag, length, guid, nameTag, length, deviceName, typeTag,
            // length, deviceType, with each piece back in its original byte order and lengths
            // big-endian.
            bb.put(reverseByteArray(deviceType));
            bb.put(reverseByteArray(typeSize));
            bb.put(reverseByteArray(typeTag));
            bb.put(reverseByteArray(deviceName));
            bb.put(reverseByteArray(nameSize));
            bb.put(reverseByteArray(nameTag));
            bb.put(reverseByteArray(guid));
            bb.put(reverseByteArray(guidSize));
            bb.put(reverseByteArray(guidTag));
            bb.put(reverseByteArray(pairingSize));
            bb.put(reverseByteArray(pairingTag));

            return reverseByteArray(bb.array());
        }

        private byte[] reverseByteArray(byte[] bytes) {
            // Works on a copy, so the caller's array is left unchanged. For an odd length the
            // middle byte stays where it is.
            byte[] res = bytes.clone();
            for (int i = 0; i < res.length / 2; i++) {
                byte temp;
                temp = res[i];
                res[i] = res[res.length - 1 - i];
                res[res.length - 1 - i] = temp;
            }
            return res;
        }

        /**
         * Each pair of hex characters makes one byte: "0a" gives 10, and "ff" gives 255, cast to
         * -1. An odd-length string throws on charAt(i + 1).
         */
        private byte[] hexStringToByteArray(String s) {
            int len = s.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));
            }
            return data;
        }
    }
}
