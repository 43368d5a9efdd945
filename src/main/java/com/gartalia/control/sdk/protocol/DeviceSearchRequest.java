package com.gartalia.control.sdk.protocol;

import android.util.Log;

import java.net.DatagramPacket;
import java.nio.charset.Charset;

public class DeviceSearchRequest extends RemoteControlRequest {

	private String mRemoteMessage;
	private String mDeviceAddress;
	private String mDeviceName;
	
	public DeviceSearchRequest(String msg) {
		super();
		mRemoteMessage = msg;
		controlType = ControlType.DEVICESEARCH.getValue();
	}

	public DeviceSearchRequest(DatagramPacket packet) {
		super(packet);
	}

	/**
	 * Address and name are set only when the payload splits on "@#@" into 2 or 4 parts; any other
	 * count, or no payload, marks the request invalid.
	 */
	@Override
	protected void decodePayload(byte[] payload) {
		// A header with no payload names no box.
		if (payload == null) {
			setValid(false);
			return;
		}
		String dstMsg =  new String(payload, Charset.defaultCharset());
		String []split = dstMsg.split("@#@");
		Log.i("Device Search", "decode payload string: " + dstMsg + " split " + split.length);
		if(split.length == 0){
			setValid(false);
		}else if(split.length == 2){
			this.mDeviceAddress = split[0];
			this.mDeviceName = split[1];
		}else if(split.length ==4){
			this.mDeviceAddress = split[0];
			this.mDeviceName = split[1];
		}else
			setValid(false);
	}
	
	@Override
	protected byte[] encodedPayload() {
		// mRemoteMessage is set only by the String constructor; the packet constructor leaves it
		// null.
		return mRemoteMessage.getBytes(Charset.defaultCharset());
	}

	public String getDeviceAddress() {
		return mDeviceAddress;
	}

	public String getDeviceName(){
		return mDeviceName;
	}
}
