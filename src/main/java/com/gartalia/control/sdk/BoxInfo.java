/*
 * Holds an address and a name that never change after construction. isSameAs compares addresses
 * only, while equals and hashCode use both fields. Either field may be null, and every comparison
 * allows for that.
 */
package com.gartalia.control.sdk;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * A box found by a search: the address its reply came from and the name it gave. It travels
 * between screens as a Serializable Intent extra, so equality is by value.
 */
public class BoxInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final InetAddress hostAddress;

    private final String boxName;

    public BoxInfo(InetAddress hostAddress, String boxName) {
        this.hostAddress = hostAddress;
        this.boxName = boxName;
    }

    public String getBoxName() {
        return boxName;
    }

    public InetAddress getHostAddress() {
        return hostAddress;
    }

    /**
     * The address as text, e.g. "10.77.0.2", for the box's HTTP API.
     */
    public String getIp() {
        // Null when the box was built without an address.
        return hostAddress == null ? null : hostAddress.getHostAddress();
    }

    /**
     * A box answering from the same address is the same box, whatever name it gives.
     */
    public boolean isSameAs(BoxInfo other) {
        // A box without an address matches no other box, not even one that also has none.
        return other != null && hostAddress != null && hostAddress.equals(other.hostAddress);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof BoxInfo))
            return false;
        BoxInfo other = (BoxInfo) obj;
        // Two boxes at the same address with different names count as the same box yet are not
        // equal, so equal objects always share both address and name.
        return isSameAs(other)
                && (boxName == null ? other.boxName == null : boxName.equals(other.boxName));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal boxes always hash alike; a null field adds
        // 0.
        return 31 * (hostAddress == null ? 0 : hostAddress.hashCode())
                + (boxName == null ? 0 : boxName.hashCode());
    }

    @Override
    public String toString() {
        return "BoxInfo [boxName=" + boxName + ", host=" + getIp() + "]";
    }
}
