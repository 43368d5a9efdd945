/*
 * Header-only request: the null payload makes requestData write length 0.
 */
package com.gartalia.control.sdk.protocol;

public class DeviceCheckRequest extends RemoteControlRequest {

	public DeviceCheckRequest() {
		super();
		controlType = ControlType.DEVICECHECK.getValue();
	}

	@Override
	protected byte[] encodedPayload() {
		return null;
	}

}
