/*
 * Top level of the config JSON that Gson fills; config is the array searched by packageName.
 */
package com.gartalia.boxcontroller.model;

public class GameConfigBaseObject {
    public int version;
    public int errCode;
    public String errMsg;
    public GameConfigInfo[] config;
}
