package com.sylarix.cidertv.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Apple TV: id is its mDNS service name (empty for one added by address), name its CtlN
 * property and type its DvTy property.
 */
public class Device {

    private String id;
    private String name;
    private String type;
    private String ip;
    private int port;
    private boolean isOnline;

    public Device(String id, String name, String type, String ip, int port) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.ip = ip;
        this.port = port;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("type", type);
        json.put("ip", ip);
        json.put("port", port);
        return json;
    }

    /**
     * A repeated announcement of the same service at the same address is the same device.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Device))
            return false;
        Device other = (Device) o;
        return String.valueOf(id).equals(String.valueOf(other.id)) && String.valueOf(ip).equals(String.valueOf(other.ip));
    }

    @Override
    public int hashCode() {
        return String.valueOf(id).hashCode() * 31 + String.valueOf(ip).hashCode();
    }
}
