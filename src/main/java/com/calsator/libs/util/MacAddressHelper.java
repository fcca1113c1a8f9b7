/*
 * Returns the device's Wi-Fi MAC address, either read from the wlan0 network interface or, on the
 * older path, taken from the WifiManager's current connection info.
 */
package com.calsator.libs.util;

import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.net.SocketException;

public class MacAddressHelper {

    /**
     * 从 wlan0 网卡取mac，格式 aa:bb:cc:dd:ee:ff，没有时返回""
     */
    public static String getMacAddress() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            if (wlan == null)
                return "";
            byte[] address = wlan.getHardwareAddress();
            // A missing interface, a missing hardware address and a SocketException all give an
            // empty string.
            if (address == null || address.length == 0)
                return "";
            StringBuilder sb = new StringBuilder();
            for (byte b : address) {
                if (sb.length() > 0)
                    sb.append(':');
                // Each byte becomes two lowercase hex digits; Formatter prints a negative Byte as
                // its unsigned value, so the byte 0xAB gives "ab", not a sign-extended form.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (SocketException e) {
            return "";
        }
    }

    /**
     * 旧系统从wifi连接信息取mac
     */
    public static String getMacAddress(WifiManager wifiManager) {
        return wifiManager.getConnectionInfo().getMacAddress();
    }
}
