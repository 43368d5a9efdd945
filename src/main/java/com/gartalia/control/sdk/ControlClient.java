/*
 * Owns the UDP socket on port 53456 that box search, control requests and heartbeats share. All
 * outgoing packets go through sendPacket. searchBox sends a search request, and sendRequest aims
 * at the connected box when one is set. Incoming packets arrive in packetReceived, which drops
 * invalid packets and those from this device's own addresses. It reports DEVICESEARCH replies as
 * found boxes and passes the rest to the single request listener.
 */
package com.gartalia.control.sdk;

import com.gartalia.boxcontroller.util.BoxLog;
import com.gartalia.control.sdk.protocol.ControlType;
import com.gartalia.control.sdk.protocol.DeviceSearchRequest;
import com.gartalia.control.sdk.protocol.RemoteControlRequest;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class ControlClient implements ControlSocket.UDPListener {

    public static final int DefaultPort = 53456;

    /**
     * Created when the class loads, so the socket opens and starts listening as soon as the class
     * is first used.
     */
    private static ControlClient ourInstance = new ControlClient();

    private ControlSocket controlSocket;

    private DeviceSearchListener mDeviceListener;

    /**
     * Only one listener of each kind is kept; setting one replaces the previous one.
     */
    private ControlRequestListener mRequestListener;

    /**
     * Set and cleared by BoxConnectionManager; while it is set, sendRequest ignores each request's
     * own address.
     */
    public InetAddress connectedAddress;
    /**
     * Zero means DefaultPort is used.
     */
    public int connectedPort = 0;

    public static ControlClient getInstance() {
        return ourInstance;
    }

    private ControlClient() {
        controlSocket = new ControlSocket(DefaultPort, true);
        controlSocket.setListener(this);
        controlSocket.startListening();
    }

    /**
     * Broadcast to the local network, or to the address the "box.search.address" system property
     * names. Boxes that answer with DEVICESEARCH are reported through onBoxFound.
     */
    public void searchBox() throws UnknownHostException {
        DeviceSearchRequest searchRequest = new DeviceSearchRequest("Android");
        DatagramPacket searchPacket = new DatagramPacket(
                searchRequest.requestData(),
                searchRequest.requestData().length,
                InetAddress.getByName(System.getProperty("box.search.address", "255.255.255.255")),
                DefaultPort);
        sendPacket(searchPacket);
    }

    public void setDeviceListener(DeviceSearchListener deviceListener) {
        mDeviceListener = deviceListener;
    }

    public void setRequestListener(ControlRequestListener requestListener) {
        mRequestListener = requestListener;
    }

    /**
     * Returns false only for a null address; otherwise it hands the address and DefaultPort to the
     * socket's connect.
     */
    public boolean connectToHost(InetAddress hostAddress) {
        if (hostAddress == null)
            return false;
        controlSocket.connect(hostAddress, DefaultPort);
        return true;
    }

    /**
     * The destination is connectedAddress if set, else request.toAddress; the port is
     * connectedPort if non-zero, else 53456. With no connected box and port 0, a request addressed
     * to X goes to X:53456. With neither address, the request is dropped silently.
     */
    public void sendRequest(RemoteControlRequest request) {
        if (controlSocket == null)
            return;
        InetAddress dstAddress;
        if (connectedAddress != null) {
            dstAddress = connectedAddress;
        } else {
            dstAddress = request.toAddress;
        }
        if (dstAddress == null)
            return;
        int dstPort;
        if (connectedPort != 0)
            dstPort = connectedPort;
        else
            dstPort = DefaultPort;
        DatagramPacket packet = new DatagramPacket(request.requestData(), request.requestData().length, dstAddress, dstPort);
        sendPacket(packet);
    }

    public void sendPacket(DatagramPacket packet) {
        controlSocket.send(packet);
        // Logs every byte of the packet's buffer together with the destination.
        BoxLog.i("ControlSocket", "send a packet data " + Arrays.toString(packet.getData()) + " address " + packet.getAddress() + " port " + packet.getPort());
    }

    @Override
    public void packetReceived(DatagramPacket packet) {
        // Skips packets from this device's own addresses, such as its own broadcast. The socket is
        // bound to all addresses, so its own local address names none of them.
        try {
            if (NetworkInterface.getByInetAddress(packet.getAddress()) != null)
                return;
        } catch (SocketException e) {
            BoxLog.e("ControlSocket", "no interface lookup for " + packet.getAddress() + ": " + e);
        }
        RemoteControlRequest request = new RemoteControlRequest(packet);
        if (!request.isValid())
            return;
        // A search reply is parsed again as a DeviceSearchRequest to get the device name, and the
        // box is built from the sender's address.
        if (request.controlType == ControlType.DEVICESEARCH.getValue()) {
            DeviceSearchRequest searchRequest = new DeviceSearchRequest(packet);
            if (searchRequest.isValid() && mDeviceListener != null) {
                mDeviceListener.onBoxFound(new BoxInfo(packet.getAddress(), searchRequest.getDeviceName()));
            }
        } else if (mRequestListener != null) {
            mRequestListener.onRequestReceived(request);
        }
    }

    public interface DeviceSearchListener {
        void onBoxFound(BoxInfo box);
    }

    public interface ControlRequestListener {
        void onRequestReceived(RemoteControlRequest request);
    }

}
