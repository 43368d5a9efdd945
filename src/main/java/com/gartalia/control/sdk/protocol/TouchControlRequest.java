/*
 * Builds a TOUCHEVENT payload from pointer arrays, given directly or copied out of an Android
 * MotionEvent. The payload has an eight-byte head, made of the mouse flag, pointer count, action,
 * screen width and screen height, followed by nine bytes for each pointer: a one-byte id and two
 * four-byte floats.
 */
package com.gartalia.control.sdk.protocol;

import android.view.MotionEvent;

import com.gartalia.control.sdk.DataTypesConvert;

/**
 * 
 * Mouse/Touch (1 byte, 0) | Pointer Count (1 Byte, 1)  
 * Action (2 Bytes, 2~3) | Screen Width (2 Bytes, 4~5) | Screen Height (2 Bytes, 6~7)
 * Pointer ID (1 Byte) | X offset (4 Bytes) | Y Offset (4 Bytes)     
 *
 */
public class TouchControlRequest extends RemoteControlRequest {

	public int pointerCount;
	public boolean isMouse;
	public int[] pointerIds;
	public float[] xPositions;
	public float[] yPositions;
	public int actionCode;
	public int screenWidth;
    public int screenHeight;
	
	/**
	 * Sets only the control type; both public constructors start here through this().
	 */
	TouchControlRequest() {
		super();
		controlType = ControlType.TOUCHEVENT.getValue();
	}
	
	public TouchControlRequest(boolean isMouse, int toucherCount, int []pointerIds, 
			float []xPositions, float []yPositions, int actionCode, int screenWidth, int screenHeight) {
		this();
		this.isMouse = isMouse;
		this.pointerCount = toucherCount;
		this.pointerIds = pointerIds;
		this.xPositions = xPositions;
		this.yPositions = yPositions;
		this.actionCode = actionCode;
		this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
	}

	public TouchControlRequest(boolean isMouse, MotionEvent event, int screenWidth, int screenHeight){
		this();
		// Copies each pointer's id and coordinates into new arrays, so the request does not keep
		// the event itself.
		int touchCount = event.getPointerCount();
		int []pointerIds = new int[touchCount];
		float []xPositions = new float[touchCount];
		float []yPositions = new float[touchCount];
		for(int i = 0; i < touchCount; i++){
			pointerIds[i] = event.getPointerId(i);
			xPositions[i] = event.getX(i);
			yPositions[i] = event.getY(i);
		}
		this.isMouse = isMouse;
		this.pointerCount = touchCount;
		this.pointerIds = pointerIds;
		this.xPositions = xPositions;
		this.yPositions = yPositions;
		// getAction keeps the pointer index bits along with the action, and the whole value goes
		// into two bytes.
		this.actionCode = event.getAction();
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}
	
	@Override
	protected byte[] encodedPayload() {
		// Two pointers need 8 + 2*9 = 26 bytes; pointer 1 has its id at byte 17, x at 18 to 21 and
		// y at 22 to 25.
		byte data[] = new byte[9*pointerCount + 8];
		
		// The flag is 0 for mouse and 1 for touch, the reverse of the boolean.
		data[0] = isMouse? (byte)0x00 : 0x01;
		// Only the low 8 bits of the count travel, and each array must hold at least pointerCount
		// entries for the loop below.
		data[1] = (byte)pointerCount;
		byte []tmp = DataTypesConvert.changeIntToByte(actionCode, 2); // 2~3
		super.fillData(data, tmp, 2, 3);
		
		tmp = DataTypesConvert.changeIntToByte(screenWidth, 2);			 // 4~5 : for transform
		super.fillData(data, tmp, 4, 5);
		
		tmp = DataTypesConvert.changeIntToByte(screenHeight, 2);			 // 6~7 : for transform
		super.fillData(data, tmp, 6, 7);
		
		for(int i = 0; i < pointerCount; i++){
			data[8+i*9] = (byte)pointerIds[i];								// 8
			tmp = DataTypesConvert.floatToByte(xPositions[i]);				// 9~12
			super.fillData(data, tmp, 9+i*9, 12+i*9);
			tmp = DataTypesConvert.floatToByte(yPositions[i]);				// 13~16
			super.fillData(data, tmp, 13+i*9, 16+i*9);
		}
		return data;
	}
}
