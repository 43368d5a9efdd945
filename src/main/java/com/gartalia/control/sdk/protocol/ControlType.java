/*
 * Lists the message kinds with the codes that RemoteControlRequest writes into, and reads from,
 * the first two header bytes.
 */
package com.gartalia.control.sdk.protocol;

public enum ControlType {
	DEVICESEARCH 			(0x701),
	DEVICECHECK 			(0x601),
    SOFTKEY 				(0x301),
    KEYEVENT 				(0xB01),
    MOTIONEVENT 			(0xA01),	// joystick motion
    TOUCHEVENT 				(0x201),
    TEXT 					(0x901),
    SENSOR 					(0x101),
    ACCELEROMETER_ENABLED 	(0x102),
    ACCELEROMETER_DISABLED 	(0x103),
    GYROSCOPE_ENABLED 		(0x104),
    GYROSCOPE_DISABLED 		(0x105);

    private int typeCode;
	
    ControlType(int type){
    	typeCode = type;
    }

    public int getValue(){
    	return typeCode;
    }
}
