package com.gartalia.control.sdk.protocol;

import java.nio.charset.Charset;

public class DeviceCheckRequest extends RemoteControlRequest {

	public DeviceCheckRequest() {
		super();
		controlType = ControlType.DEVICECHECK.getValue();
	}

	@Override
	protected byte[] encodedPayload() {
		// A check request has no payload, so requestData() sends only the 4-byte header.
		return null;
	}

	@Override
	protected void decodePayload(byte[] payload) {
		String hello =  new String(payload, Charset.defaultCharset());
	}

}
