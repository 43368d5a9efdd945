/*
 * A Wi-Fi network in a list; it equals another node when the SSIDs match, and nodes sort by
 * operate, then by SSID.
 */
package com.gartalia.boxcontroller.model;

public class WifiNode implements Comparable<WifiNode> {

    public String ssid;
    public String networkId;
    public int encryption;
    public int rssi;

    public int operate;
    public String bssid;

    /**
     * Values for operate; compareTo puts lower values first, so default nodes come before saved,
     * connected and connecting ones.
     */
    public static final int OTYPE_DEFAULT = 0;
    public static final int OTYPE_SAVED = 1;
    public static final int OTYPE_CONNECTED = 2;
    public static final int OTYPE_CONNECTING = 3;

    /**
     * Maps dBm to 0..3 in 15 dB steps from -100: -70 gives 30/15 = 2, -40 gives 4 clamped to 3,
     * and -110 gives -10/15 = 0 through integer division.
     */
    public int getRssiLevel() {
        int level = (rssi + 100) / 15;
        return Math.min(Math.max(0, level), 3);
    }

    /**
     * Only ssid feeds hash and equality, so one network seen through several access points with
     * different bssid counts as one.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((ssid == null) ? 0 : ssid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WifiNode other = (WifiNode) obj;
        if (ssid == null) {
            if (other.ssid != null)
                return false;
        } else if (!ssid.equals(other.ssid))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "WifiNode [ssid=" + ssid + ", networkId=" + networkId
                + "]";
    }

    @Override
    public int compareTo(WifiNode another) {
        int lev = operate - another.operate;
        if (lev == 0) {
            lev = ssid.compareTo(another.ssid);
        }
        return lev;
    }
}
