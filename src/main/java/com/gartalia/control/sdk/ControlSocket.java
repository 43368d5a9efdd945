package com.gartalia.control.sdk;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Wraps one UDP socket with two threads: a listen thread that passes each packet to the listener,
 * and a send thread that drains a queue, so send() never blocks on the network.
 */
public class ControlSocket implements Runnable {
    private static final String TAG = ControlSocket.class.getSimpleName();

	private boolean isListening = false;
	private Thread listenThread = null;
	private Thread mSendThread = null;
	private DatagramSocket udpSocket = null;
	private UDPListener mListener = null;
	/**
	 * Outgoing packets waiting for the send thread; every access is synchronized on this
	 * ControlSocket.
	 */
	private Queue<DatagramPacket> mPacketQueue = new LinkedList<DatagramPacket>();	

	/**
	 * Class Constructor
	 * 
	 * @param port
	 *            The port to bind to.
	 */
	public ControlSocket(int port) {
		this(port, false);
	}

	/**
	 * Class Constructor, but binds to a specific port and broadcast mode flag
	 * 
	 * @param port
	 *            Port number to bind to
	 * @param isBroadcast
	 *            Enable broadcast mode
	 */
	public ControlSocket(int port, boolean isBroadcast) {
		// If binding fails, udpSocket stays null and the exception is only logged.
		try {
			udpSocket = new DatagramSocket(port);
			udpSocket.setBroadcast(isBroadcast);
			Log.i(TAG, "UDP socket bind port " + udpSocket.getLocalPort()
					+ ", local host: " + udpSocket.getLocalAddress());
		} catch (SocketException e) {
			Log.e(TAG, "Socket Open Error:" + e);
		}

		// The send thread is created here but started only by startListening(). It checks the
		// queue every 10 ms while the queue is empty and pauses 1 ms after each send.
		mSendThread = new Thread(new Runnable() {
			@Override
			public void run() {
				DatagramPacket packet = null;
				while (!Thread.interrupted()) {
					// The lock covers only the poll, so callers of send() are not held while a
					// packet goes out.
					synchronized (ControlSocket.this) {
						packet = mPacketQueue.poll();
					}
					if (packet == null) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;// maybe some packet has been put into queue
					}
					try {
						udpSocket.send(packet);
						Thread.sleep(1);
					} catch (IOException | IllegalArgumentException e) {
						// IllegalArgumentException: an address other than the one connect() named.
						Log.d(TAG, "Udp Send Error");
						e.printStackTrace();
					} catch (InterruptedException e) {
						Log.d(TAG, "InterruptedException");
						e.printStackTrace();
					}
				}
			}
		}, "SendThread");
	}

	/**
	 * Send a UDP packet from this socket to the wire
	 * 
	 * @param packet
	 *            UDP packet to send
	 */
	public void send(DatagramPacket packet) {
		// This is the same lock the send thread takes for poll(); LinkedList itself is not
		// thread-safe.
		synchronized (this) {
			mPacketQueue.add(packet);
		}
	}

	/**
	 * Receive a UDP packet from the wire. This method call will block.
	 * 
	 * @return the received packet, or null on error
	 */
	private DatagramPacket receive() {
		Log.i("UDPSocket", "listening");
		// Datagrams longer than 1024 bytes are truncated to fit this buffer.
		byte[] buf = new byte[1024];
		DatagramPacket receivedPacket = new DatagramPacket(buf, buf.length);
		try {
			udpSocket.receive(receivedPacket);
			Log.i("UDPSocket", "received UDP packet from "
					+ receivedPacket.getAddress() + " : "
					+ receivedPacket.getPort() + " length: "
					+ receivedPacket.getLength());
		} catch (SocketException e) {
			// Socket closed from a different thread
			receivedPacket = null;
		} catch (Exception e) {
			Log.e("UDPSocket", "Socket Receive Data Error:" + e);
			receivedPacket = null;
		}
		return receivedPacket;
	}

	/**
	 * Sets the callback object to fire when a UDP packet is received
	 * 
	 * @param listener
	 *            Listener to register
	 */
	public void setListener(UDPListener listener) {
		this.mListener = listener;
	}

	/**
	 * Starts the listening thread and, if not yet running, the send thread.
	 */
	public void startListening() {
		this.isListening = true;
		// Each call replaces listenThread with a new thread; run() stops looping in any thread
		// that is no longer the current listenThread.
		this.listenThread = new Thread(this, "ListenThread");
		this.listenThread.start();
		// A Thread can be started only once, so the send thread starts on the first call and keeps
		// running after that.
		if(!mSendThread.isAlive())
			mSendThread.start();
	}

	public InetAddress getLocalAddress() {
		return this.udpSocket.getLocalAddress();
	}

	/**
	 * Terminates the listening thread.
	 */
	public void stopListening() {
		// The flag is checked only between packets, so this takes effect after a blocked receive()
		// returns.
		this.isListening = false;
	}

	/**
	 * Pass this call along
	 * 
	 * @param hostAddr
	 *            Server IP address
	 * @param port
	 *            Server port
	 * @see DatagramSocket#connect(InetAddress, int)
	 */
	public void connect(InetAddress hostAddr, int port) {
		this.udpSocket.connect(hostAddr, port);
	}

	/**
	 * Run the "wait-for-udp-packet" code
	 */
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
		Thread thisThread = Thread.currentThread();
		DatagramPacket packet = null;
		Log.i("UDPSocket", "run");
		// The identity check makes an older listen thread exit once startListening() has replaced
		// it.
		while (this.isListening && this.listenThread == thisThread) {
			Thread.yield();
			packet = this.receive();
			// Null after a receive error. Only a socket that is closed, or never opened, ends the
			// loop; a passing error, such as an unreachable port on a connected socket, does not.
			// Dropping out of listenThread when stopListening is called
			if (packet == null) {
				if (udpSocket == null || udpSocket.isClosed())
					break;
				continue;
			}
			// Listener callbacks run on the listen thread, one packet at a time.
			if (this.mListener != null) {
				this.mListener.packetReceived(packet);
			}
		}
	}

	/**
	 * Listener for incoming UDP packets
	 */
	public interface UDPListener {
		/**
		 * Called when packet received.
		 * 
		 * @param packet
		 *            The packet that was received.
		 */
		public void packetReceived(DatagramPacket packet);
	}
}
