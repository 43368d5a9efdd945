/*
 * Layout of each on-screen control for one game, covering the pad, two left buttons and the
 * lettered buttons. Gson maps each control from the JSON key of the same name and leaves it null
 * when that key is absent.
 */
package com.gartalia.boxcontroller.model;

public class GameConfigItem {
    public GameConfigComponent padControll;
    public GameConfigComponent leftOneBt;
    public GameConfigComponent leftTwoBt;
    public GameConfigComponent aBt;
    public GameConfigComponent bBt;
    public GameConfigComponent cBt;
    public GameConfigComponent dBt;
    public GameConfigComponent eBt;
    public GameConfigComponent fBt;
    public GameConfigComponent gBt;
    public GameConfigComponent hBt;
    public GameConfigComponent iBt;
    public GameConfigComponent jBt;
    public GameConfigComponent kBt;
    public GameConfigComponent lBt;
    public GameConfigComponent mBt;
    public GameConfigComponent nBt;
    public GameConfigComponent oBt;
    public GameConfigComponent pBt;
    public GameConfigComponent xBt;
    public GameConfigComponent yBt;
}
