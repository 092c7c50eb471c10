/*
 * Finds remote devices over multicast DNS on the Wi-Fi network, keeps their stored address records
 * current, and advertises this app as a service backed by a small HTTP server that answers pairing
 * requests. start waits for Wi-Fi, takes a multicast lock, creates one shared JmDNS instance bound
 * to the Wi-Fi IPv4 address and attaches the listener chosen by the search mode. Resolved services
 * are filtered, checked against the SQLite device store and reported through JmDNSCallback.
 * register needs the JmDNS instance and the address set by start, and calls start when the
 * instance is absent; stop removes listeners, registrations, the instance, the server and the lock
 * in that order.
 */
package com.sylarix.cidertv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.sylarix.cidertv.R;
import com.sylarix.cidertv.models.Device;
import com.sylarix.cidertv.utils.sqlite.SQLDBHelper;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class JmdnsHelper {
    /**
     * Type this app advertises itself under in register and unregister; unlike the search types it
     * has no trailing dot.
     */
    public static final String REG_SERVICE_TYPE = "_touch-remote._tcp.local";
    public static final String SEARCH_SERVICE_TYPE = "_touch-able._tcp.local.";
    public static final String SEARCH_TIVO_SERVICE_TYPE = "_tivo-videos._tcp.local.";

    /**
     * Modes passed to start; any other value only creates the JmDNS instance without a listener,
     * which register relies on by passing -1.
     */
    public static final int SEARCH_NEW = 0;
    public static final int SEARCH_OLD = 1;
    public static final int SEARCH_FULL = 2;

    /**
     * Keeps Wi-Fi delivering multicast packets between start and stop; it is reference-counted, so
     * each acquire needs its own release.
     */
    private WifiManager.MulticastLock lock;
    private String TAG = "JmdnsHelper";
    /**
     * Non-null and alive means register has already run, and it will not start a second server.
     */
    private MyHTTPD httpd = null;
    private JmDNSCallback mCallback;
    private JmDNS jmDNS = null;
    private ServiceListener serviceListenerNew = null;
    private ServiceListener serviceListenerEx = null;
    private ServiceInfo mRegisterServiceInfo;

    /**
     * Wi-Fi IPv4 address found by start; register binds the HTTP server to it.
     */
    private InetAddress address;
    private String mGUID;
    private Context mContext;
    /**
     * Compared against each resolved service name so the app ignores its own advertisement; also
     * used by unregister and sent back in the pairing reply.
     */
    private String shortGUID;

    /**
     * When guid is null the id is read from the app's preferences under "GUID", falling back to
     * the literal "null", and every dash is removed, so "ab-cd-ef" becomes "abcdef"; a non-null
     * guid is kept as given.
     */
    public JmdnsHelper(Context context, String guid, JmDNSCallback callback) {
        mContext = context;
        mCallback = callback;
        if (guid == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context
                    .getString(R.string.s_p_constants), Context.MODE_PRIVATE);
            guid = sharedPreferences.getString("GUID", "null");
            // Strip all dashes from the stored GUID
            while (guid.indexOf("-") > -1) {
                guid = guid.substring(0, guid.indexOf("-")) + guid.substring(guid.indexOf("-") + 1, guid
                        .length());
            }
        }
        shortGUID = guid;
        Log.d(TAG, guid);
    }

    /**
     * Blocks the calling thread, polling once a second, until Wi-Fi is enabled and has a non-zero
     * IP, so a main-thread caller would stall. An interrupt restores the interrupt flag and
     * returns before the lock or JmDNS are touched.
     */
    public void start(int type) {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        while (wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED ||
                wifi.getConnectionInfo().getIpAddress() == 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
        }
        Log.d(TAG, wifi.getConnectionInfo().toString());
        // A new lock is created and acquired on every call; stop releases the one held in this
        // field.
        lock = wifi.createMulticastLock(this.getClass().getName());
        lock.setReferenceCounted(true);
        lock.acquire();

        // WifiManager packs the first octet into the low byte, so octets are taken lowest byte
        // first: 0x0101A8C0 gives 192.168.1.1.
        int ipAddress = wifi.getConnectionInfo().getIpAddress();
        String hostAddress = String.format(Locale.US, "%d.%d.%d.%d", (ipAddress & 0xff),
                ((ipAddress >> 8) & 0xff), ((ipAddress >> 16) & 0xff), (ipAddress >> 24) & 0xff);
        try {
            address = InetAddress.getByName(hostAddress);
            // Reused across calls, so a later start adds its listener to the same instance rather
            // than creating another.
            if (jmDNS == null) {
                jmDNS = JmDNS.create(address);
            }
            switch (type) {
                case SEARCH_NEW:
                    initializeSearch();
                    break;
                case SEARCH_OLD:
                    initializeExSearch();
                    break;
                case SEARCH_FULL:
                    initializeFullSearch();
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes stored devices whose address, port or id changed and reports them via
     * onNsdDeviceExFound; serviceAdded here does not request resolution.
     */
    private void initializeExSearch() {
        jmDNS.addServiceListener(SEARCH_SERVICE_TYPE, serviceListenerEx = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {

            }

            @Override
            public void serviceRemoved(ServiceEvent event) {

            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                if (event.getName().equals(shortGUID))
                    return;
                ServiceInfo info = event.getInfo();
                // Only records whose DvTy TXT value contains the marker pass; a record without
                // DvTy would make contains throw a NullPointerException.
                if (!(info.getPropertyString("DvTy").contains("AppleTV")))
                    return;
                SQLDBHelper dbHelper = new SQLDBHelper(mContext);
                // Devices are first matched by taking the service name as the stored device id.
                Device device = dbHelper.getDeviceByDevId(info.getName());
                dbHelper.close();
                if (device != null) {

                    // An update happens only when the port or the first IPv4 address differs;
                    // index 0 assumes the service resolved with at least one IPv4 address.
                    if (!(device.getPort() == info.getPort() &&
                            device.getIp().equals(info.getInet4Addresses()[0].getHostAddress()))) {
                        device.setIp(info.getInet4Addresses()[0].getHostAddress());
                        device.setPort(info.getPort());
                        device.setIsOnline(true);

                        // The database write runs on a background thread, and the callback below
                        // fires at once with the updated object without waiting for it.
                        new AsyncTask<Device, Void, Void>() {
                            @Override
                            protected Void doInBackground(Device... params) {
                                SQLDBHelper dbHelper = new SQLDBHelper(mContext);
                                dbHelper.updateDeviceById(params[0]);
                                dbHelper.close();
                                return null;
                            }
                        }.execute(device);

                        mCallback.onNsdDeviceExFound(device);
                    } else {
                        Log.d(TAG, "Device " + device.getId() + " info is up-to-date");
                    }
                } else {
                    // Fallback for a stored device whose id differs from the service name: match
                    // by IP, then correct id and port and persist keyed on host address.
                    dbHelper = new SQLDBHelper(mContext);
                    device = dbHelper.getDeviceByHostAddress(info.getInet4Addresses()[0].getHostAddress());
                    dbHelper.close();
                    if (device != null) {
                        if (!(device.getId().equals(info.getName()) && device.getPort() == info.getPort())) {
                            device.setId(info.getName());
                            device.setPort(info.getPort());
                            device.setIsOnline(true);

                            new AsyncTask<Device, Void, Void>() {
                                @Override
                                protected Void doInBackground(Device... params) {
                                    SQLDBHelper dbHelper = new SQLDBHelper(mContext);
                                    dbHelper.updateDeviceByHostAddress(params[0]);
                                    dbHelper.close();
                                    return null;
                                }
                            }.execute(device);

                            mCallback.onNsdDeviceExFound(device);
                        } else {
                            Log.d(TAG, "Device " + device.getId() + " info is up-to-date");
                        }
                    }
                    Log.d(TAG, "Device Was Not Added");
                }

            }
        });
    }

    /**
     * Reports only marker devices that the store knows neither by service name nor by IP address.
     */
    private void initializeSearch() {
        jmDNS.addServiceListener(SEARCH_SERVICE_TYPE, serviceListenerNew = new ServiceListener() {

            @Override
            public void serviceAdded(ServiceEvent event) {
                Log.d(TAG, "Service Added: " + event.getName() + " " + event.getType());
                // Asks JmDNS to resolve each new service, with a timeout of 1, so that
                // serviceResolved follows with address and TXT data.
                jmDNS.requestServiceInfo(event.getType(), event.getName(), 1);
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                Log.d(TAG, "Service removed: " + event.getName());
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                if (event.getName().equals(shortGUID))
                    return;
                ServiceInfo info = event.getInfo();
                Log.d(TAG, "Device type: " + info.getPropertyString("DvTy") + " " +
                        info.getPropertyString("DvTy").equals("AppleTV"));
                if (info.getPropertyString("DvTy").contains("AppleTV")) {
                    Log.d(TAG, "Going on with resolve");
                    SQLDBHelper dbHelper = new SQLDBHelper(mContext);
                    Device device = dbHelper.getDeviceByDevId(info.getName());
                    dbHelper.close();
                    // Already stored under this id: no update and no callback.
                    if (device != null) {
                        Log.d(TAG, "Quiting resolve: Device already added: " + device.getName());
                    } else {
                        dbHelper = new SQLDBHelper(mContext);
                        device = dbHelper.getDeviceByHostAddress(info.getInet4Addresses()[0].getHostAddress());
                        dbHelper.close();
                        // Known by address under another id or port: the record is corrected and
                        // saved, but no callback fires.
                        if (device != null) {
                            if (!(device.getId().equals(info.getName()) && device.getPort() == info.getPort())) {
                                device.setId(info.getName());
                                device.setPort(info.getPort());
                                device.setIsOnline(true);

                                new AsyncTask<Device, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Device... params) {
                                        SQLDBHelper dbHelper = new SQLDBHelper(mContext);
                                        dbHelper.updateDeviceByHostAddress(params[0]);
                                        dbHelper.close();
                                        return null;
                                    }
                                }.execute(device);
                            }
                        } else {
                            Log.d(TAG, "Going on with resolve");

                            // Only devices unknown to the store reach the callback, with the raw
                            // ServiceInfo.
                            mCallback.onNsdDeviceFound(info);
                        }
                    }
                }
            }
        });
    }

    /**
     * No device-type or store filtering: every resolved service of either search type except this
     * device's own name goes to onNsdDeviceFound.
     */
    private void initializeFullSearch() {
        jmDNS.addServiceListener(SEARCH_SERVICE_TYPE, serviceListenerNew = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                Log.d(TAG, "Service Added: " + event.getName() + " " + event.getType());
                jmDNS.requestServiceInfo(event.getType(), event.getName(), 1);
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                Log.d(TAG, "Service removed: " + event.getName());
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                if (event.getName().equals(shortGUID))
                    return;
                ServiceInfo info = event.getInfo();
                Log.d(TAG, "Device type: " + info.getPropertyString("DvTy"));
                Log.d(TAG, "Going on with resolve");

                mCallback.onNsdDeviceFound(info);
            }
        });
        // The same listener instance also watches the second type; stop removes it only under
        // SEARCH_SERVICE_TYPE before closing JmDNS.
        jmDNS.addServiceListener(SEARCH_TIVO_SERVICE_TYPE, serviceListenerNew);
    }

    /**
     * Advertises this device under guid and starts the pairing server on the advertised port; the
     * whole body is skipped while the server is alive.
     */
    public void register(String guid) {
        if (httpd == null || !httpd.isAlive()) {
            try {
                Log.d(TAG, guid);
                Map<String, String> ourParams = new HashMap<>();
                ourParams.put("DvNm", "CiderTV - " + Build.MODEL);
                ourParams.put("RemV", "3.2.3");
                ourParams.put("DvTy", "Android");
                ourParams.put("RemNm", "CiderTV - " + Build.MODEL);
                ourParams.put("txtvers", "1");
                ourParams.put("Pair", "00000001");

                Random random = new Random();
                // nextInt(1000) yields 0..999, so the port falls in 50000..50999.
                int port = 50000 + random.nextInt(1000);
                // Weight and priority 0, not persistent, with the map above as the TXT record.
                ServiceInfo info = ServiceInfo.create(REG_SERVICE_TYPE, guid, port, 0, 0, false, ourParams);

                if (jmDNS == null) {
                    // -1 matches no mode, so start only waits for Wi-Fi, takes the lock and
                    // creates jmDNS, blocking as start does.
                    start(-1);
                }
                if (jmDNS == null)
                    return;
                jmDNS.registerService(info);
                // Re-reads the registered record to use the port JmDNS holds, falling back to the
                // random port if the lookup returns null.
                info = jmDNS.getServiceInfo(REG_SERVICE_TYPE, guid);

                // Binds to the Wi-Fi address only; if httpd.start throws IOException it is caught
                // below, leaving httpd set but not alive, so a later register tries again.
                httpd = new MyHTTPD(address.getHostAddress(), info != null ? info.getPort() : port);
                httpd.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up by shortGUID, so the single removal finds the record only when register was given
     * that same name; unregisterAllServices then clears every service this instance advertised.
     */
    public void unregister() {
        if (jmDNS != null) {
            ServiceInfo info = jmDNS.getServiceInfo(REG_SERVICE_TYPE, shortGUID);
            if (info != null) {
                jmDNS.unregisterService(info);
            }
            jmDNS.unregisterAllServices();
        }
    }

    /**
     * Listeners are removed before close, and jmDNS and httpd are nulled so the next start and
     * register create fresh ones.
     */
    public void stop() {
        Log.d(TAG, "Stopping JMDNS");

        if (jmDNS != null) {
            if (serviceListenerNew != null) {
                jmDNS.removeServiceListener(SEARCH_SERVICE_TYPE, serviceListenerNew);
                serviceListenerNew = null;
            }

            if (serviceListenerEx != null) {
                jmDNS.removeServiceListener(SEARCH_SERVICE_TYPE, serviceListenerEx);
                serviceListenerEx = null;
            }

            jmDNS.unregisterAllServices();

            try {
                jmDNS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            jmDNS = null;
        }

        if (httpd != null) {
            httpd.stop();
            httpd = null;
        }

        // Releases one hold of the lock from start; the field is not cleared.
        if (lock != null) {
            lock.release();
        }
    }

    /**
     * onNsdDeviceFound gets new or unfiltered services, onNsdDeviceExFound a stored device whose
     * details changed, onNsdDevicePaired the service named in a pairing request; none is invoked
     * on the main thread by this code.
     */
    public interface JmDNSCallback {
        void onNsdDeviceFound(ServiceInfo info);

        void onNsdDeviceExFound(Device device);

        void onNsdDevicePaired(ServiceInfo info);
    }

    /**
     * Answers every request, whatever its path, with the same tagged binary block identifying this
     * device.
     */
    private class MyHTTPD extends NanoHTTPD {

        /**
         * Binds all interfaces; register uses the hostname form instead.
         */
        public MyHTTPD(int port) throws IOException {
            super(port);
        }

        public MyHTTPD(String hostname, int port) {
            super(hostname, port);
        }

        @Override
        public Response serve(final IHTTPSession session) {
            Log.d(TAG, "Hey-hey, i caught smth on: " + getListeningPort() + " : ");
            Log.d(TAG, session.getUri());
            Log.d(TAG, "" + session.getQueryParameterString());
            for (Map.Entry<String, String> h : session.getHeaders().entrySet()) {
                Log.d(TAG, h.getKey() + " " + h.getValue());
            }
            // One cmpa container with three children; the first carries shortGUID and is the only
            // one built with the flag true.
            List<RawDataGenerator.RawDataContainer> list = new ArrayList<>();
            list.add(new RawDataGenerator.RawDataContainer("cmpg", shortGUID, true, null));
            list.add(new RawDataGenerator.RawDataContainer("cmnm", "CiderTV - " + Build.MODEL, false, null));
            list.add(new RawDataGenerator.RawDataContainer("cmty", "Android", false, null));

            RawDataGenerator.RawDataContainer container = new RawDataGenerator.RawDataContainer("cmpa", null, false, list);

            byte[] data = RawDataGenerator.generateData(container);
            final ByteArrayInputStream stream = new ByteArrayInputStream(data);

            Response resp = new Response(Response.Status.OK, "application/x-dmap-tagged", stream);
            resp.addHeader("content-length", String.valueOf(data.length));
            resp.addHeader("content-type", "application/x-dmap-tagged");

            // The Scanner reads the response stream for logging, moving it to its end.
            Scanner scanner = new Scanner(resp.getData());
            String dataString = "";
            // Bytes are appended as signed decimals with no separator, so {1, -2} logs as "1-2".
            for (byte aData : data) {
                dataString += aData;
            }
            Log.d(TAG, dataString);
            while (scanner.hasNext()) {
                Log.d(TAG, scanner.nextLine());
            }
            try {
                // ByteArrayInputStream.reset returns to its mark, position 0 by default; without
                // it the client would receive an empty body.
                resp.getData().reset();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Pairing runs in the background so the response returns at once; the callback may
            // fire after the reply is sent.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    String query = session.getQueryParameterString();
                    // A missing query or one without servicename= ends with no callback.
                    int s = query != null ? query.indexOf("servicename=") : -1;
                    if (s < 0)
                        return null;
                    // 12 is the length of "servicename=", so "pairingcode=1&servicename=ABC" gives
                    // "ABC"; the value runs to the end of the query, so any parameter after it
                    // stays in the name.
                    String serviceName = query.substring(s + 12);
                    // A null result for that name means no callback.
                    ServiceInfo info = jmDNS.getServiceInfo(SEARCH_SERVICE_TYPE, serviceName);
                    if (info != null) {
                        mCallback.onNsdDevicePaired(info);
                    }
                    return null;
                }
            }.execute();

            return resp;
        }
    }
}
