package com.gartalia.control.sdk.protocol;

import com.gartalia.control.sdk.DataTypesConvert;

/**
 * 
 * Long Press (1 Byte, 0) | Key Value (4 Bytes, 1~4) | Caps Lock (1 Byte, 5)
 *
 */
public class SoftKeyRequest extends RemoteControlRequest {
	
	/**
	 * The flags are read when requestData() runs, so set them after construction and before
	 * sending.
	 */
	public boolean isLongPress = false;
	public boolean isCapsOn = false;
	public int keyCode;
	
	// default is short press and caps is off
	public SoftKeyRequest(int keyCode) {
		super();
		controlType = ControlType.SOFTKEY.getValue();
		this.keyCode = keyCode;
	}

	@Override
	protected byte[] encodedPayload() {
		// Each flag takes one byte, 1 when set and 0 otherwise; with the header, the message is 10
		// bytes.
		byte[] data = new byte[6];
		
		data[0] = isLongPress? (byte)0x01 : 0x00;
		byte[] tmp = DataTypesConvert.int2byte(keyCode);
		super.fillData(data, tmp, 1, 4);
		data[5] = isCapsOn? (byte)0x01 : 0x00;
		
		return data;
	}

}
