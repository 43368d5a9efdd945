/*
 * Update progress report that inherits the package info and adds state, rate and percent, all kept
 * as strings.
 */
package com.gartalia.boxcontroller.model;

public class OTAState extends OTAPkgInfo {
    public String state;
    public String rate;
    public String percent;

    /**
     * Known values for state, compared as strings.
     */
    public static final String NoUpdate = "NoUpdate";
    public static final String checking_pgk = "checking_pgk";
    public static final String Update = "Update";
    public static final String Loading = "Loading";
    public static final String Loaded = "Loaded";
    public static final String Stopped = "Stopped";
    public static final String Disconnect = "Disconnect";
}
