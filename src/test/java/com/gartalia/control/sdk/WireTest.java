/*
 * Pins the J24 byte layouts and receiving rules. Each request is a 4-byte header (type byte, 0x01,
 * then the payload length as a big-endian 16-bit number) plus its payload. A received packet is
 * accepted only when that length matches, and search replies are split on "@#@". A packet is also
 * fed through ControlClient into DeviceManager's cache, and ControlSocket is run on real loopback
 * sockets after failed sends.
 */
package com.gartalia.control.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gartalia.control.sdk.protocol.DeviceCheckRequest;
import com.gartalia.control.sdk.protocol.DeviceSearchRequest;
import com.gartalia.control.sdk.protocol.JoystickMotionRequest;
import com.gartalia.control.sdk.protocol.KeyEventRequest;
import com.gartalia.control.sdk.protocol.RemoteControlRequest;
import com.gartalia.control.sdk.protocol.SoftKeyRequest;
import com.gartalia.control.sdk.protocol.TextControlRequest;
import com.gartalia.control.sdk.protocol.TouchControlRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J24: each request's bytes on the wire, and how received messages are judged. */
@RunWith(RobolectricTestRunner.class)
public class WireTest {

	/**
	 * Takes ints so values above 0x7F such as 0xBF can be written; the cast keeps the low byte.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	private static DatagramPacket packet(byte[] data) {
		return new DatagramPacket(data, data.length);
	}

	@Test
	public void requestsEncodeAsTheirCommentsSay() {
		assertArrayEquals(bytes(0x06, 0x01, 0, 0), new DeviceCheckRequest().requestData());
		assertArrayEquals(bytes(0x07, 0x01, 0, 7, 'A', 'n', 'd', 'r', 'o', 'i', 'd'), new DeviceSearchRequest("Android").requestData());
		SoftKeyRequest key = new SoftKeyRequest(23);
		// The six payload bytes are the long-press flag, the key code in four bytes, then the caps
		// flag; the next assert sets both flags to 1.
		assertArrayEquals(bytes(0x03, 0x01, 0, 6, 0, 0, 0, 0, 23, 0), key.requestData());
		key.isLongPress = true;
		key.isCapsOn = true;
		assertArrayEquals(bytes(0x03, 0x01, 0, 6, 1, 0, 0, 0, 23, 1), key.requestData());
		// The first argument takes two bytes and the second four.
		assertArrayEquals(bytes(0x0B, 0x01, 0, 6, 0, 1, 0, 0, 0, 96), new KeyEventRequest(1, 96).requestData());
		// Each axis is a two-byte id then its value as a big-endian IEEE float: 0.5 is 3F000000
		// and -1 is BF800000, 6 bytes per axis, 12 in all.
		assertArrayEquals(bytes(0x0A, 0x01, 0, 12, 0, 0, 0x3F, 0, 0, 0, 0, 15, 0xBF, 0x80, 0, 0),
				new JoystickMotionRequest(new int[] { 0, 15 }, new float[] { 0.5f, -1f }).requestData());
		// Ids and values of different lengths give length 0 and no payload.
		assertArrayEquals(bytes(0x0A, 0x01, 0, 0), new JoystickMotionRequest(new int[] { 0 }, new float[] { 1, 2 }).requestData());
		assertArrayEquals(bytes(0x09, 0x01, 0, 2, 'o', 'k'), new TextControlRequest("ok").requestData());
		assertArrayEquals(bytes(0x09, 0x01, 0, 0), new TextControlRequest().requestData());
		byte[] touch = new TouchControlRequest(true, 2, new int[] { 0, 1 }, new float[] { 1f, 2f }, new float[] { -1f, 0.5f },
				2, 320, 470).requestData();
		// 320 and 470 appear as 0x0140 and 0x01D6; each pointer is a one-byte id then x and y as
		// floats (1 is 3F800000, 2 is 40000000), and 26 is 8 bytes before the pointers plus 9 per
		// pointer.
		assertArrayEquals(bytes(0x02, 0x01, 0, 26, 0, 2, 0, 2, 0x01, 0x40, 0x01, 0xD6, 0,
				0x3F, 0x80, 0, 0, 0xBF, 0x80, 0, 0, 1, 0x40, 0, 0, 0, 0x3F, 0, 0, 0), touch);
		// 0xABCD's high byte is above 0x7F, so the round trip passes only if bytes are read back
		// unsigned; 0 and 1 are the first and last index read.
		assertEquals(0xABCD, DataTypesConvert.changeByteToInt(DataTypesConvert.changeIntToByte(0xABCD, 2), 0, 1));
	}

	@Test
	public void receivedLengthMustMatchAndSearchRepliesHaveTwoOrFourParts() {
		assertTrue(new RemoteControlRequest(packet(bytes(0x06, 0x01, 0, 0))).isValid());
		// The header claims 5 payload bytes but only 3 follow.
		assertFalse(new RemoteControlRequest(packet(bytes(0x03, 0x01, 0, 5, 1, 2, 3))).isValid());
		// Shorter than a header.
		assertFalse(new RemoteControlRequest(packet(bytes(0x06, 0x01, 0))).isValid());
		RemoteControlRequest key = new RemoteControlRequest(packet(new SoftKeyRequest(4).requestData()));
		// controlType is the first two header bytes read as one number: 0x03 and 0x01 give 0x301.
		assertEquals(0x301, key.controlType);

		// Each pair is a payload and the name expected from it, null meaning rejected: two or four
		// parts are accepted with the second as the name, one or three are not.
		String[][] replies = { { "10.77.0.2@#@Box", "Box" }, { "10.77.0.2@#@Box@#@x@#@y", "Box" },
				{ "10.77.0.2@#@Box@#@x", null }, { "Box", null } };
		for (String[] reply : replies) {
			byte[] payload = reply[0].getBytes();
			byte[] data = new byte[payload.length + 4];
			System.arraycopy(bytes(0x07, 0x01, 0, payload.length), 0, data, 0, 4);
			System.arraycopy(payload, 0, data, 4, payload.length);
			DeviceSearchRequest search = new DeviceSearchRequest(packet(data));
			assertEquals(reply[0], reply[1] != null, search.isValid());
			if (reply[1] != null)
				assertEquals(reply[1], search.getDeviceName());
			else
				assertNull(search.getDeviceName());
		}
		// a search header with no payload
		assertFalse(new DeviceSearchRequest(packet(bytes(0x07, 0x01, 0, 0))).isValid());

		// this phone's own search reply, as from its own address, is no box
		byte[] own = "127.0.0.1@#@ThisPhone".getBytes();
		byte[] data = new byte[own.length + 4];
		System.arraycopy(bytes(0x07, 0x01, 0, own.length), 0, data, 0, 4);
		System.arraycopy(own, 0, data, 4, own.length);
		DeviceManager devices = DeviceManager.getInstance();
		// This payload passes the two-part rule, so what keeps it out of the cache must be where
		// it comes from; the loop also passes on an empty cache.
		ControlClient.getInstance().packetReceived(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), ControlClient.DefaultPort));
		for (BoxInfo box : devices.getDevicesCache())
			assertFalse(box.toString(), "ThisPhone".equals(box.getBoxName()));
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick an unused port; the socket closes at once so the test can
		// bind it.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** A socket connected to one host keeps sending and listening after a packet it can't send or an unreachable port. */
	@Test
	public void connectedSocketOutlivesSendAndReceiveErrors() throws Exception {
		InetAddress local = InetAddress.getLoopbackAddress();
		int port = freePort(), hostPort = freePort();
		List<String> received = new CopyOnWriteArrayList<>();
		ControlSocket socket = new ControlSocket(port);
		socket.setListener(p -> received.add(new String(p.getData(), 0, p.getLength())));
		socket.connect(local, hostPort);
		socket.startListening();
		byte[] data = "hello".getBytes();
		// to another address than the connected one, then to the closed host port
		socket.send(new DatagramPacket(data, data.length, local, freePort()));
		socket.send(new DatagramPacket(data, data.length, local, hostPort));
		Thread.sleep(500);
		try (DatagramSocket host = new DatagramSocket(hostPort, local)) {
			host.setSoTimeout(3000);
			socket.send(new DatagramPacket(data, data.length, local, hostPort));
			DatagramPacket got = new DatagramPacket(new byte[16], 16);
			host.receive(got);
			assertEquals("hello", new String(got.getData(), 0, got.getLength()));
			host.send(new DatagramPacket("back".getBytes(), 4, local, port));
			// Polls up to 2 seconds (100 x 20 ms); received must hold only "back", so the failed
			// sends added nothing.
			for (int i = 0; i < 100 && received.isEmpty(); i++)
				Thread.sleep(20);
		}
		assertEquals("[back]", received.toString());
	}
}
