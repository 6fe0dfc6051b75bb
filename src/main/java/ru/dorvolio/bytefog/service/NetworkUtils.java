/*
 * Finds connected networks through ConnectivityManager and matches each one, by interface name, to
 * a java.net NetworkInterface. For each match it collects the IPv4 addresses, their prefix lengths
 * and a numeric type into NetworkInterfaceInfo. It then packs the list into a little-endian byte
 * buffer for native code. calculateBufferSize and getNetworkInterfaceInfoSerialized must describe
 * the same layout, or the buffer will overflow or leave trailing zeros.
 */
package ru.dorvolio.bytefog.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NetworkUtils
{
    /**
     * Any exception is swallowed and yields null, which the caller treats as "skip this network".
     * That includes a missing hidden method, or a null LinkProperties for a type with no active
     * link.
     */
    private static String getInterfaceName(ConnectivityManager connectivityManager, int networkType)
    {
        Boolean hasLinkPropertiesMethod = false;

        // LinkProperties.getInterfaceName() is hidden, so it is reached via reflection
        try {
            Method getLinkProperties = ConnectivityManager.class.getMethod("getLinkProperties", int.class);
            Object networkLinkProperties = getLinkProperties.invoke(connectivityManager, networkType);

            Method getInterfaceName = networkLinkProperties.getClass().getMethod("getInterfaceName");
            return (String)getInterfaceName.invoke(networkLinkProperties);
        } catch (Exception ex) {}

        return null;
    }

    /**
     * Always returns an array, never null; it is empty when nothing is connected or when
     * enumerating interfaces throws SocketException.
     */
    public static NetworkInterfaceInfo[] getNetworkInterfaceInfo(Context context)
    {
        ArrayList<NetworkInterfaceInfo> networkInterfaceInfoList = new ArrayList<NetworkInterfaceInfo>();

        try {
            WifiManager wm = (WifiManager)context.getSystemService(context.WIFI_SERVICE);
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            Map<String, NetworkInterface> networkInterfaceMap = new HashMap<String, NetworkInterface>();

            while (networkInterfaceEnumeration.hasMoreElements())
            {
                NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                // Indexed by name so each connected network can be matched to its interface by the
                // name LinkProperties reports.
                networkInterfaceMap.put(networkInterface.getName(), networkInterface);
            }

            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo())
            {
                if (!networkInfo.isConnected())
                    continue;

                int type = networkInfo.getType();
                String interfaceName = getInterfaceName(connectivityManager, type);

                if (interfaceName == null)
                    continue;

                // Removing the entry means an interface already matched by one network type is not
                // reported a second time for another type.
                NetworkInterface currentInterface = networkInterfaceMap.remove(interfaceName);

                if (currentInterface == null)
                    continue;

                List<InterfaceAddress> interfaceAddressList = currentInterface.getInterfaceAddresses();

                if (interfaceAddressList == null || interfaceAddressList.isEmpty())
                    continue;

                ArrayList<Inet4Address> unicastAddresses = new ArrayList<Inet4Address>();
                ArrayList<Integer> networkPrefixes = new ArrayList<Integer>();

                for (InterfaceAddress interfaceAddress : interfaceAddressList)
                {
                    InetAddress inetAddress = interfaceAddress.getAddress();

                    // Only IPv4 is kept, and addresses and prefixes are appended in lock-step, so
                    // index i of both lists describes the same address.
                    if (inetAddress instanceof Inet4Address)
                    {
                        unicastAddresses.add((Inet4Address)inetAddress);
                        networkPrefixes.add((int)interfaceAddress.getNetworkPrefixLength());
                    }
                }

                NetworkInterfaceInfo networkInterfaceInfo = new NetworkInterfaceInfo();
                networkInterfaceInfo.setId(interfaceName);

                // Converts the platform network type into the numeric code written to the buffer;
                // any type other than mobile, Ethernet or Wi-Fi becomes 0.
                switch (type)
                {
                case ConnectivityManager.TYPE_MOBILE:
                    networkInterfaceInfo.setType(4);
                    break;

                case ConnectivityManager.TYPE_ETHERNET:
                    networkInterfaceInfo.setType(2);
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    networkInterfaceInfo.setType(3);
                    break;

                default:
                    networkInterfaceInfo.setType(0);
                }

                networkInterfaceInfo.setUnicastAddresses(unicastAddresses);
                networkInterfaceInfo.setNetworkPrefixes(networkPrefixes);

                // Only Wi-Fi gets a link speed; for example, a 72 Mbit/s link is stored as
                // 72000000. The long multiplier keeps the product from overflowing int.
                if (type == ConnectivityManager.TYPE_WIFI)
                {
                    WifiInfo wifiInfo = wm.getConnectionInfo();
                    // getLinkSpeed() returns link speed in mbit/s
                    networkInterfaceInfo.setLinkSpeed(wifiInfo.getLinkSpeed() * 1000000L);
                }

                networkInterfaceInfoList.add(networkInterfaceInfo);
            }

            int foundInterfaces = networkInterfaceInfoList.size();
        } catch (SocketException e) {}

        NetworkInterfaceInfo[] networkInterfaceInfoArray = new NetworkInterfaceInfo[networkInterfaceInfoList.size()];
        networkInterfaceInfoList.toArray(networkInterfaceInfoArray);

        return networkInterfaceInfoArray;
    }

    /**
     * Per interface this adds 4 + idLength + 4 + 4 + 8 per address + 8 bytes, plus a 4-byte total
     * count. For example, "wlan0" with one address gives 4 + (4 + 5 + 4 + 4 + 8 + 8) = 37 bytes.
     */
    private static int calculateBufferSize(NetworkInterfaceInfo[] networkInterfaces)
    {
        int requiredBytesCount;

        requiredBytesCount = 4; // count

        for (NetworkInterfaceInfo networkInterfaceInfo : networkInterfaces)
        {
            ArrayList<Inet4Address> unicastAddresses = networkInterfaceInfo.getUnicastAddresses();

            requiredBytesCount += 4; // id len
            requiredBytesCount += networkInterfaceInfo.getId().length();
            requiredBytesCount += 4; // type
            requiredBytesCount += 4; // uic addr list len
            requiredBytesCount += unicastAddresses.size() * 8; // every 4 bytes for address and every 4 bytes for prefix length
            requiredBytesCount += 8; // link speed
        }

        return requiredBytesCount;
    }

    /**
     * The layout is: int32 interface count. Then, for each interface: int32 id length, the id
     * bytes, int32 type, int32 address count, then for each address 4 raw address bytes and an
     * int32 prefix length, and finally an int64 link speed.
     */
    public static byte[] getNetworkInterfaceInfoSerialized(NetworkInterfaceInfo[] networkInterfaces)
    {
        int requiredBufferSize = calculateBufferSize(networkInterfaces);
        byte[] buffer = new byte[requiredBufferSize];
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        // Little-endian applies only to putInt and putLong; the raw bytes from getAddress keep
        // network byte order.
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.putInt(networkInterfaces.length);

        for (NetworkInterfaceInfo networkInterfaceInfo : networkInterfaces)
        {
            bb.putInt(networkInterfaceInfo.getId().length());
            // ISO-8859-1 encodes each char as one byte, so the byte count matches the length()
            // used for the size and the length prefix.
            bb.put(networkInterfaceInfo.getId().getBytes(Charset.forName("ISO-8859-1")));
            bb.putInt(networkInterfaceInfo.getType());

            ArrayList<Inet4Address> unicastAddresses = networkInterfaceInfo.getUnicastAddresses();
            ArrayList<Integer> networkPrefixes = networkInterfaceInfo.getNetworkPrefixes();

            bb.putInt(unicastAddresses.size());

            for (int i = 0; i < unicastAddresses.size(); i++)
            {
                Inet4Address inet4Address = unicastAddresses.get(i);
                bb.put(inet4Address.getAddress());
                // The lock-step lists let the same index fetch the prefix belonging to this
                // address.
                bb.putInt(networkPrefixes.get(i));
            }

            bb.putLong(networkInterfaceInfo.getLinkSpeed());
        }

        return buffer;
    }
}
