package com.gartalia.common.util.modifiable;

/**
 * Modify by each project. The name of share prefrence of each project should
 * different
 */

public class SharePrefrenceKey {

    /**
     * Shared preferences file name. The keys below are stored inside this file.
     */
    public static final String PrefrenceName = "controller";

    public final static String LastCheckedControlVersion = "LastCheckedControlVersion";
    
    public final static String Vibrator = "vibrator";
}
