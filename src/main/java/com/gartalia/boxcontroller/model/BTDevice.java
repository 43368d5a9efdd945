/*
 * Holds a Bluetooth device's name, MAC address and connection flags, with identity defined by the
 * MAC alone.
 */
package com.gartalia.boxcontroller.model;

public class BTDevice implements Cloneable {

    /**
     * Values for operate; this class only stores them.
     */
    public static final int OTYPE_DEFAULT = 0;
    public static final int OTYPE_CONNECTING = 1;

    public String name;
    public String mac;
    public boolean isProfileConnecting;
    public int operate;
    
    /**
     * Builds a new object field by field rather than calling super.clone, so no
     * CloneNotSupportedException can arise; the strings are shared, which is harmless since they
     * are immutable.
     */
    @Override
    public BTDevice clone() {
    	BTDevice bd = new BTDevice();
    	bd.name = name;
    	bd.mac = mac;
    	bd.isProfileConnecting = isProfileConnecting;
    	bd.operate = operate;
    	return bd;
    }

    /**
     * Hash and equality use only mac, so entries for one device with different names or states
     * collapse into one set element or map key.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mac == null) ? 0 : mac.hashCode());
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
        BTDevice other = (BTDevice) obj;
        // Two devices whose MAC is null compare equal.
        if (mac == null) {
            if (other.mac != null)
                return false;
        } else if (!mac.equals(other.mac))
            return false;
        return true;
    }

	@Override
	public String toString() {
		return "BTDevice{" +
				"name='" + name + '\'' +
				", mac='" + mac + '\'' +
				", isProfileConnecting=" + isProfileConnecting +
				", operate=" + operate +
				'}';
	}
}
