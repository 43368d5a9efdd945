/*
 * Packs parallel axis and value arrays into a MOTIONEVENT payload of six bytes per axis: a
 * two-byte axis id, then the float in four bytes. Null or unequal-length arrays give a null
 * payload, so only the header is sent; three axes give 18 bytes.
 */
package com.gartalia.control.sdk.protocol;

import com.gartalia.control.sdk.DataTypesConvert;

public class JoystickMotionRequest extends RemoteControlRequest {
	public int []axes;
	public float []values;
	
	public JoystickMotionRequest(int[] axes, float[] values) {
		super();
		controlType = ControlType.MOTIONEVENT.getValue();
		this.axes = axes;
		this.values = values;
	}

	@Override
	protected byte[] encodedPayload() {
		byte[] data = null;
		if(axes == null || values == null)
			return null;
		if(axes.length != values.length)
			return null;
		int length = axes.length;
		data = new byte[length*6];
		
		for(int i = 0; i < length; i++){
			byte[] tmp = DataTypesConvert.changeIntToByte(axes[i], 2); 
			super.fillData(data, tmp, i*6+0, i*6+1);// 0~1
			tmp = DataTypesConvert.floatToByte(values[i]);
			super.fillData(data, tmp, i*6+2, i*6+5);// 2~5
		}
		return data;
	}

}
