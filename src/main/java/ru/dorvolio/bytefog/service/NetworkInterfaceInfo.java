/*
 * Holds one interface's id string, integer type, IPv4 unicast addresses, integer network prefixes
 * and link speed, each set and read through package-private accessors with no checks. The list
 * getters return the stored lists themselves, so a caller that changes one changes this object. A
 * field never set reads as null, or as zero for the numbers.
 */
package ru.dorvolio.bytefog.service;

import java.net.Inet4Address;
import java.util.ArrayList;

/**
 * A network interface as NetworkUtils serializes it for the native service.
 */
class NetworkInterfaceInfo {

    private String id;
    private int type;
    private ArrayList<Inet4Address> unicastAddresses;
    private ArrayList<Integer> networkPrefixes;
    private long linkSpeed;

    String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    int getType() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    ArrayList<Inet4Address> getUnicastAddresses() {
        return unicastAddresses;
    }

    void setUnicastAddresses(ArrayList<Inet4Address> unicastAddresses) {
        this.unicastAddresses = unicastAddresses;
    }

    ArrayList<Integer> getNetworkPrefixes() {
        return networkPrefixes;
    }

    void setNetworkPrefixes(ArrayList<Integer> networkPrefixes) {
        this.networkPrefixes = networkPrefixes;
    }

    long getLinkSpeed() {
        return linkSpeed;
    }

    void setLinkSpeed(long linkSpeed) {
        this.linkSpeed = linkSpeed;
    }
}
