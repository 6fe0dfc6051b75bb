/*
 * Holds the UDP proxy address, port and enabled flag, loaded from Preferences when constructed;
 * the fluent setters change only this object until save writes the values back.
 */
package ru.cn.tw.settings;

import android.content.Context;

public class UDPProxySettings {
    private String address;
    private int port;
    private boolean enabled;

    /**
     * With nothing stored, address is null, port is 0 and enabled is false, the last taken from
     * the defaults map.
     */
    public UDPProxySettings(Context context) {
        address = Preferences.getString(context, "udp_proxy_address");
        port = Preferences.getInt(context, "udp_proxy_port");
        enabled = Preferences.getBoolean(context, "udp_proxy_enabled");
    }

    public UDPProxySettings address(String address) {
        this.address = address;
        return this;
    }

    public UDPProxySettings enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public UDPProxySettings port(int port) {
        this.port = port;
        return this;
    }

    public void save(Context context) {
        // A null address or a port of 0 or below is not written, leaving any stored value in
        // place; the enabled flag is written every time.
        if (address != null) {
            Preferences.setString(context, "udp_proxy_address", address);
        }

        if (port > 0) {
            Preferences.setInt(context, "udp_proxy_port", port);
        }

        Preferences.setBoolean(context, "udp_proxy_enabled", enabled);
    }
}
