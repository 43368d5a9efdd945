/*
 * Encodes a key event as a six-byte KEYEVENT payload: the action code in two bytes, then the key
 * code from int2byte in bytes 2 to 5.
 */
package com.gartalia.control.sdk.protocol;

import com.gartalia.control.sdk.DataTypesConvert;

/**
 * 
 * 
 * Key Action (2 Bytes) | Key Value (4 Bytes, Use Android KeyCode)
 *
 */
public class KeyEventRequest extends RemoteControlRequest {
	
	public int actionCode;
	public int keyCode;
	
	public KeyEventRequest(int actionCode, int keyCode) {
		super();
		controlType = ControlType.KEYEVENT.getValue();
		this.actionCode = actionCode;
		this.keyCode = keyCode;
	}

	@Override
	protected byte[] encodedPayload() {
		byte[] data = new byte[6];
		byte[] tmp = DataTypesConvert.changeIntToByte(actionCode, 2);	// 0~1
		// fillData copies only up to each range end, so a longer converted array is cut.
		super.fillData(data, tmp, 0, 1);
		tmp = DataTypesConvert.int2byte(keyCode);						// 2~5
		super.fillData(data, tmp, 2, 5);
		return data;
	}

}
