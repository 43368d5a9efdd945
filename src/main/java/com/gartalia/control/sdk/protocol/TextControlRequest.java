/*
 * Carries a string under the TEXT code, encoded and decoded with the platform default charset. A
 * null text is sent as an empty payload, so the header carries length 0.
 */
package com.gartalia.control.sdk.protocol;

import java.nio.charset.Charset;

public class TextControlRequest extends RemoteControlRequest {
	public String text;
	
	public TextControlRequest() {
		super();
		controlType = ControlType.TEXT.getValue();
	}
	
	public TextControlRequest(String text) {
		this();
		this.text = text;
	}

	@Override
	protected void decodePayload(byte[] payload) {
		this.text = new String(payload, Charset.defaultCharset());
	}
	
	@Override
	protected byte[] encodedPayload() {
		return text != null? text.getBytes(Charset.defaultCharset()) : new byte[0];
	}

}
