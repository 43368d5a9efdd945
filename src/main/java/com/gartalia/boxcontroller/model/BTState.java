/*
 * Bluetooth status report from the box, with scan and profile flags and the adapter state as text.
 */
package com.gartalia.boxcontroller.model;

public class BTState {
    public boolean isscanbtfinish;
    public boolean isProfileConnecting;
    public String btState;

    public static final String turningOn = "turningON";
    public static final String on = "stateOn";

    /**
     * Counts both turning-on and on as on; any other btState, including null, reads as off.
     */
    public boolean isBtOn() {
        return turningOn.equals(btState) || on.equals(btState);
    }

    @Override
    public String toString() {
        return "BTState [isscanbtfinish=" + isscanbtfinish
                + ", isProfileConnecting=" + isProfileConnecting + ", btState="
                + btState + "]";
    }
}
