/*
 * Wi-Fi status of the box: the overall and connection states as ints, plus the current access
 * point with its IP settings.
 */
package com.gartalia.boxcontroller.model;

public class WifiState {

    /**
     * Failure reason codes; no field of this class stores them.
     */
    public static final int REASON_WIFI_CONNECT_FAIL = 1;
    public static final int REASON_WIFI_CONNECT_FAIL_AUTH = 2;
    public static final int REASON_WIFI_CONNECT_FAIL_TIMEOUT = 3;
    /**
     * Scan details, plus the address, route, DNS servers and subnet mask of the active link, all
     * held as strings.
     */
    public static class AccessPoint {
        public String ssid;
        public String bssid;
        public int rssi;
        public String networkId;
        public int encryption;

        public String ip;
        public String route;
        public String dns1;
        public String dns2;
        public String subnetMask;
        public boolean hiddenSSID;
    }
    public int wifiState;
    public int connectState;
    public AccessPoint accessPoint;


}
