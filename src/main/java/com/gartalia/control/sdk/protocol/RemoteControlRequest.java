package com.gartalia.control.sdk.protocol;

import com.gartalia.control.sdk.DataTypesConvert;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Handle control data messages for specific purpose, incoming and outgoing packet.
 *
 */
public class RemoteControlRequest {

	/**
	 * The header is a 2-byte control type followed by a 2-byte payload length, so a message with
	 * an empty payload is exactly 4 bytes.
	 */
	public static final int MIN_MSG_LEN = 4;
	private int mLength = 0;

	private DatagramPacket mPacket = null;
	
	public InetAddress fromAddress;
	public int fromPort;

	public InetAddress toAddress;
	public int toPort;

	private byte[] mPayload = null;
	private boolean mIsValid = true;
	public int controlType = 0;
	
	/**
	 * Constructor for data need to send out.
	 * Subclasses should override the encodedPayload() method to pack data before send out. 
	 */
	public RemoteControlRequest() {
		
	}

	/**
	 * Constructor for data received from remote.
	 * Encapsulate raw packet to RemoteControlRequest object.
	 * Subclasses should override the decodePayload() method to unpack data.
	 * @param packet incoming message data
	 */
	public RemoteControlRequest(DatagramPacket packet) {
		this.mPacket = packet;
		this.fromAddress = packet.getAddress();
		this.fromPort = packet.getPort();
		decodeData(packet);
	}

	/**
	 * Decode raw data into control type, payload length and payload data.
	 * @param packet raw message data
	 */
	private void decodeData(DatagramPacket packet) {
		int length = packet.getLength();
		byte[] data = packet.getData();
		
		if (length >= MIN_MSG_LEN) {
			// The length field in bytes 2-3 must equal the number of bytes after the header; for
			// example, a 10-byte datagram must carry 6.
			this.mLength = DataTypesConvert.changeByteToInt(data, 2, 3);
		} else {
			this.mIsValid = false;
			return;
		}

		if (this.mLength != (length - MIN_MSG_LEN)) {
			this.mIsValid = false;
			return;
		}

		this.controlType = DataTypesConvert.changeByteToInt(data, 0, 1);
		if (length > MIN_MSG_LEN) {
			// The payload runs from byte 4 through the last byte, inclusive. With no payload,
			// mPayload stays null and decodePayload receives null.
			this.mPayload = fetchData(data, MIN_MSG_LEN, length - 1);
		}
		decodePayload(mPayload);
	}

	/**
	 * Encapsulating control type, payload length and payload data to a byte array.
	 * @return send byte array data
	 */
	public byte[] requestData(){
		// A null payload from the subclass means the message is header only.
		this.mPayload = encodedPayload();
		if(this.mPayload == null)
			this.mLength = 0;
		else
			this.mLength = this.mPayload.length;
		int dataLength = this.mLength + MIN_MSG_LEN;
		byte[] data = new byte[dataLength];

		byte[] tmp = DataTypesConvert.changeIntToByte(this.controlType, 2);
		
		data[0] = tmp[0];
		data[1] = tmp[1];
		tmp = DataTypesConvert.changeIntToByte(this.mLength, 2);
		data[2] = tmp[0];
		data[3] = tmp[1];
		// Copies the payload after the header; nothing is copied when mPayload is null.
		fillData(data, mPayload, MIN_MSG_LEN, dataLength - 1);
		return data;
	}

	/**
	 * fetch [start, end] bytes from data. Generate a new byte array.
	 * @return return the sub array of raw byte array data
	 */
	public byte[] fetchData(byte[] msg, int start, int end) {

		byte tData[] = null;
		// Both ends are inclusive: start 4 and end 9 give 6 bytes. When start is greater than end,
		// the result is null.
		if (start > end)
			return null;

		int i, j;

		tData = new byte[end - start + 1];
		for (i = start, j = 0; i <= end; i++, j++)
			tData[j] = msg[i];

		return tData;
	}

	/**
	 * Copies src into dst from start through end, inclusive. Copying stops early if src is
	 * shorter, and extra src bytes are ignored.
	 */
	public void fillData(byte []dst, byte []src, int start, int end){
		if(src == null || start > end){
			return;
		}
		
		int i, j;
		for(i = start, j = 0; i <= end && j < src.length; i++, j++)
			dst[i] = src[j];
	}
	
	protected void decodePayload(byte []payload){}
	/**
	 * The base class re-sends whatever payload it already holds.
	 */
	protected byte[] encodedPayload(){return this.mPayload;}
	
	public boolean isValid(){
		return this.mIsValid;
	}
	
	protected void setValid(boolean flag){
		this.mIsValid = flag;
	}
}
