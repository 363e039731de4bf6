package net.valnoria.mobilecabinet;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Keeps the device's Wi-Fi addresses. obtainMacAddress reads them from the device; the getters take
 * no Context and return what was read last.
 */
public class MACKeeper {
    /**
     * What Android reports when the MAC is hidden from apps; also the value until one is read.
     */
    private static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";
    private static final String WIFI_INTERFACE = "wlan0";

    private static volatile String sMacAddress = DEFAULT_MAC_ADDRESS;
    /**
     * The Wi-Fi IPv4 address, or null when Wi-Fi has none.
     */
    private static volatile String sIpAddress;
    private static volatile String sDefaultGateway = "0.0.0.0";
    private static volatile boolean s5GHzBandSupported;

    /**
     * Must run before getMacAddress, getIpAddress, getDefaultGateway and is5GHzBandSupported.
     */
    public static synchronized void obtainMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        String macAddress = null;
        String ipAddress = null;
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                macAddress = wifiInfo.getMacAddress();
                if (wifiInfo.getIpAddress() != 0) {
                    ipAddress = formatIpAddress(wifiInfo.getIpAddress());
                }
            }
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                sDefaultGateway = formatIpAddress(dhcpInfo.gateway);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                s5GHzBandSupported = wifiManager.is5GHzBandSupported();
            }
        }
        // From Android 6 WifiInfo hides the MAC; the interface still has the one the router sees.
        if (macAddress == null || DEFAULT_MAC_ADDRESS.equals(macAddress)) {
            macAddress = readInterfaceMacAddress();
        }
        if (macAddress != null) {
            sMacAddress = macAddress;
        }
        sIpAddress = ipAddress;
    }

    /**
     * xx:xx:xx:xx:xx:xx, never null.
     */
    public static String getMacAddress() {
        return sMacAddress;
    }

    /**
     * The dotted IPv4 address of Wi-Fi, else of the first other interface that is up, else the
     * loopback address. Never null.
     */
    public static String getIpAddress() {
        String ipAddress = sIpAddress;
        if (ipAddress != null) {
            return ipAddress;
        }
        ipAddress = readInterfaceIpAddress();
        return ipAddress != null ? ipAddress : "127.0.0.1";
    }

    /**
     * The dotted IPv4 gateway given by DHCP; 0.0.0.0 when there is none.
     */
    public static String getDefaultGateway() {
        return sDefaultGateway;
    }

    public static boolean is5GHzBandSupported() {
        return s5GHzBandSupported;
    }

    /**
     * Android keeps IPv4 addresses as ints with the first octet in the lowest byte.
     */
    private static String formatIpAddress(int address) {
        return (address & 0xff) + "." + ((address >> 8) & 0xff) + "."
                + ((address >> 16) & 0xff) + "." + ((address >>> 24) & 0xff);
    }

    private static String readInterfaceMacAddress() {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(WIFI_INTERFACE);
            if (networkInterface == null) {
                return null;
            }
            byte[] address = networkInterface.getHardwareAddress();
            if (address == null || address.length == 0) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : address) {
                if (builder.length() != 0) {
                    builder.append(':');
                }
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (SocketException e) {
            return null;
        }
    }

    private static String readInterfaceIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return null;
            }
            String found = null;
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        // The Wi-Fi interface wins over any other.
                        if (WIFI_INTERFACE.equals(networkInterface.getName())) {
                            return address.getHostAddress();
                        }
                        if (found == null) {
                            found = address.getHostAddress();
                        }
                    }
                }
            }
            return found;
        } catch (SocketException e) {
            return null;
        }
    }
}
