/*
 * Checks the UPnP path end to end against a local HTTP server that plays a TV. XmlDownloaderTask
 * fetches the device description and hands its callback a map of fields. Those fields then point
 * the VolleyConnector singleton at the server's RenderingControl URL. The server records each
 * request to /rc as its SOAPAction header plus body, and the test waits for four such records
 * before matching each volume and mute action. setUp starts a fresh server before each test and
 * tearDown stops it.
 */
package com.sylarix.cidertv;

import static com.sylarix.cidertv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sylarix.cidertv.utils.http.VolleyConnector;
import com.sylarix.cidertv.utils.xml.XmlDownloaderTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpnpVolumeTest {
    /**
     * Lists two services with control URLs /av and /rc; the test requires the parsed map to carry
     * /rc, the RenderingControl one.
     */
    private static final String DESCRIPTION = "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
            + "<specVersion><major>1</major></specVersion><device><friendlyName>Living Room TV</friendlyName>"
            + "<manufacturer>Maker</manufacturer><modelName>Model</modelName><modelNumber>42</modelNumber>"
            + "<UDN>uuid:1234</UDN><serviceList>"
            + "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>/av</controlURL></service>"
            + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><controlURL>/rc</controlURL></service>"
            + "</serviceList></device></root>";

    private HttpServer tv;
    /**
     * Written by the server's handler thread and read by the test thread in waitFor and called,
     * hence a thread-safe list.
     */
    private final List<String> soapCalls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress().getPort();
        // a backlog of 0 means the system default.
        tv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tv.createContext("/", exchange -> {
            byte[] body = DESCRIPTION.getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().equals("/rc")) {
                soapCalls.add(exchange.getRequestHeaders().getFirst("SOAPAction") + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = "<ok/>".getBytes(StandardCharsets.UTF_8);
            }
            // The body length is known up front, so it is sent as a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        tv.start();
    }

    @After
    public void tearDown() {
        tv.stop(0);
    }

    /**
     * A record such as "\"urn:schemas-upnp-org:service:RenderingControl:1#SetVolume\"
     * ...<DesiredVolume>30</DesiredVolume>..." matches called("SetVolume",
     * "<DesiredVolume>30</DesiredVolume>"); an unquoted SOAPAction header would not match.
     */
    private boolean called(String action, String value) {
        return soapCalls.stream().anyMatch(call ->
                call.startsWith("\"urn:schemas-upnp-org:service:RenderingControl:1#" + action + "\"") && call.contains(value));
    }

    @Test
    public void descriptionReachesTheCallbackAndVolumeCallsReachItsControlUrl() throws Exception {
        List<Map<String, String>> parsed = new CopyOnWriteArrayList<>();
        new XmlDownloaderTask(parsed::add).execute("http://127.0.0.1:" + tv.getAddress().getPort() + "/description.xml");
        waitFor("the description", () -> !parsed.isEmpty());
        Map<String, String> device = parsed.get(0);
        assertEquals("Living Room TV", device.get("friendlyName"));
        assertEquals("Maker", device.get("manufacturer"));
        assertEquals("Model", device.get("modelName"));
        assertEquals("42", device.get("modelNumber"));
        assertEquals("uuid:1234", device.get("UDN"));
        assertEquals("/rc", device.get("controlURL"));

        VolleyConnector connector = VolleyConnector.getInstance();
        connector.setTvHost("127.0.0.1");
        connector.setTvPort(tv.getAddress().getPort());
        connector.setTVControlPath(device.get("controlURL"));
        assertTrue(connector.isTVSet());
        // The four requests are fired without waiting on each other, so their arrival order is not
        // checked, only that each arrives with the right action and value.
        connector.getVolume(response -> { });
        connector.setVolume(30);
        connector.getMute(response -> { });
        connector.setMute(1);
        // Exactly four, because only requests to /rc are recorded.
        waitFor("the four SOAP calls", () -> soapCalls.size() == 4);
        assertTrue(called("GetVolume", "<Channel>Master</Channel>"));
        assertTrue(called("SetVolume", "<DesiredVolume>30</DesiredVolume>"));
        assertTrue(called("GetMute", "<Channel>Master</Channel>"));
        assertTrue(called("SetMute", "<DesiredMute>1</DesiredMute>"));
    }
}
