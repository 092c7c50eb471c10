/*
 * Reads a UPnP device description from an XML stream into a flat map of strings, using a pull
 * parser. parse places the parser on the first element and hands it to readDescription, which
 * finds the first device element and delegates to readDevice. readDevice copies a few text fields
 * and, through readService, the control URL of a RenderingControl service. readDevice,
 * readService, readField and skip each start on their element's start tag and return with the
 * parser on that element's end tag, so the caller's next call to next moves past it.
 */
package com.sylarix.cidertv.utils.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlDescriptionParser {

    // We don't use namespaces
    private static final String ns = null;
    /**
     * Full serviceType strings, compared verbatim in readDevice; a service must equal
     * RENDERINGCONTROL to contribute its control URL.
     */
    private static final String RENDERINGCONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    /**
     * The stream is closed in every case, including when parsing throws. A null encoding lets the
     * parser detect it from the document. nextTag skips the prolog and whitespace so
     * readDescription starts on the first start tag. Returns null if the root element holds no
     * device.
     */
    public Map<String, String> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();

            return readDescription(parser);
        } finally {
            in.close();
        }
    }

    /**
     * Throws unless the first element is named root; a null namespace passed to require means the
     * namespace is not checked. Elements before the first device are skipped whole. The device map
     * is returned at once, so nothing after that device is read. Returns null when root closes
     * with no device child.
     */
    private Map<String, String> readDescription(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "root");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("device")) {
                return readDevice(parser);
            } else {
                skip(parser);
            }
        }
        return null;
    }

    /**
     * Builds a map keyed by element name: friendlyName, manufacturer, modelName, modelNumber and
     * UDN, plus controlURL from the service list. Only direct children of device are examined;
     * everything else, nested elements included, is skipped whole. A repeated field keeps its last
     * value.
     */
    private Map<String, String> readDevice(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "device");
        Map<String, String> device = new HashMap<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("friendlyName")) {
                device.put(name, readField(parser, name));
            } else if (name.equals("manufacturer")) {
                device.put(name, readField(parser, name));
            } else if (name.equals("modelName")) {
                device.put(name, readField(parser, name));
            } else if (name.equals("modelNumber")) {
                device.put(name, readField(parser, name));
            } else if (name.equals("UDN")) {
                device.put(name, readField(parser, name));
            } else if (name.equals("serviceList")) {
                // Walks the children of serviceList until its own end tag. Non-service children
                // are skipped so the loop stays at the list's depth.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (parser.getName().equals("service")) {
                        Map<String, String> service = readService(parser);
                        // A service without serviceType is passed over, so the comparison below
                        // never sees a null type.
                        if (!service.containsKey("serviceType")) {
                            continue;
                        }
                        // Only the RenderingControl service's control URL is kept
                        if (service.get("serviceType").equals(AVTRANSPORT) || !service.get("serviceType").equals(RENDERINGCONTROL) || !service.containsKey("controlURL")) {
                            continue;
                        }
                        // If several services qualify, the last one's URL is the one kept.
                        device.put("controlURL", service.get("controlURL"));
                    } else {
                        skip(parser);
                    }
                }
            } else {
                skip(parser);
            }
        }
        return device;
    }

    /**
     * Collects only serviceType and controlURL from one service element. A missing child leaves
     * its key absent, which readDevice checks with containsKey.
     */
    private Map<String, String> readService(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "service");
        Map<String, String> service = new HashMap<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("serviceType")) {
                service.put(name, readField(parser, name));
            } else if (name.equals("controlURL")) {
                service.put(name, readField(parser, name));
            } else {
                skip(parser);
            }
        }
        return service;
    }

    private String readServiceType(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "service");
        String result = "";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("serviceType")) {
                result = readField(parser, name);
            } else {
                skip(parser);
            }
        }
        return result;
    }

    /**
     * Requires the parser on the named start tag and, after readText, on the matching end tag, so
     * an element holding child elements makes require throw. Example: <UDN>uuid:1</UDN> yields
     * "uuid:1", and <UDN/> yields an empty string.
     */
    private String readField(XmlPullParser parser, String field) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, field);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, field);
        return result;
    }

    /**
     * Skips the current element with all its content by counting depth, and throws if not called
     * on a start tag. Example: for <a><b/></a>, depth goes to 2 at <b>, back to 1 at </b> and to 0
     * at </a>, leaving the parser on </a>.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    private String readManufacturer(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "manufacturer");
        String manufacturer = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "manufacturer");
        return manufacturer;
    }

    private String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "friendlyName");
        String friendlyName = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "friendlyName");
        return friendlyName;
    }

    /**
     * Returns the element's text, or an empty string when the next event is not text, as for an
     * empty element. After text, nextTag moves to the following tag, which readField then requires
     * to be the end tag.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

}
