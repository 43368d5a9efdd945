/*
 * Layout and behaviour of one on-screen control as read from JSON; the Boolean fields stay null
 * when their key is absent.
 */
package com.gartalia.boxcontroller.model;

public class GameConfigComponent {
    public Boolean sound;
    public Boolean show;
    public float centerX;
    public float centerY;
    public float sizeW;
    public float sizeH;
    public float alpha;
    public String normollStr;
    public String HeightStr;

    
}
