/*
 * One game's entry in the config list, matched by packageName, with sensor flags and its control
 * layout.
 */
package com.gartalia.boxcontroller.model;

public class GameConfigInfo {
    public boolean accelerometerEnabled;
    public boolean gyroscopeEnabled;
    public boolean bluetoothEnabled;
    public String packageName;
    public GameConfigItem infoConfig;
}
