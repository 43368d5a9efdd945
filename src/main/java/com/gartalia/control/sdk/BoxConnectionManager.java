/*
 * Keeps one UDP connection to a box alive by heartbeat. connect records a target and starts a
 * background thread that sends a DeviceCheckRequest every 3 seconds, to the target or to the
 * connected box. Replies reach onRequestReceived through ControlClient, which turns the target
 * into the connected box and stamps lastHeartBeatReceived. The thread fails the attempt when
 * replies lag sends by over 10 seconds and disconnects when they lag by over 30. A Wi-Fi broadcast
 * receiver drops the connection when Wi-Fi turns off or the SSID changes. init must run before
 * anything notifies, because listeners are called through the main-looper Handler it creates.
 */
package com.gartalia.control.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import com.gartalia.boxcontroller.util.BoxLog;
import com.gartalia.control.sdk.protocol.ControlType;
import com.gartalia.control.sdk.protocol.DeviceCheckRequest;
import com.gartalia.control.sdk.protocol.RemoteControlRequest;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;

public class BoxConnectionManager implements Runnable, ControlClient.ControlRequestListener {

    /**
     * Created when the class loads. The constructor makes this object ControlClient's single
     * request listener, replacing any set before.
     */
    private static BoxConnectionManager ourInstance = new BoxConnectionManager();

    String TAG = BoxConnectionManager.class.getSimpleName();

    public interface BoxConnectionChangeListener {
        void onBoxConnected(BoxInfo info, boolean isOldConnected);

        void onBoxConnectFailed();

        void onBoxDisconnected(DisconnectType type);
    }

    public enum DisconnectType {
        Normal, WifiOff, WifiChange, Manual
    }

    /**
     * Iterated on the main thread inside posted runnables; addConnectionListener refuses
     * duplicates.
     */
    private ArrayList<BoxConnectionChangeListener> mListeners = new ArrayList<BoxConnectionChangeListener>();

    public static BoxConnectionManager getInstance() {
        return ourInstance;
    }

    /**
     * Volatile because the heartbeat thread and socket callbacks read these while other threads
     * set or clear them.
     */
    private volatile BoxInfo connectedBox;

    private volatile BoxInfo connectToBox;

    /**
     * The box that was connected when connect was last called; used only to tell listeners whether
     * a new connection is to the same box.
     */
    private BoxInfo previousConnectedBox;

    private boolean isConnecting = false;

    private boolean isHeartBeating = false;

    /**
     * Zero means unset. startHeartBeating fills them with the current time and stopHeartBeating
     * resets both to zero.
     */
    private long lastHeartBeatSent = 0, lastHeartBeatReceived = 0;

    private Context mContext;

    private String mCurrentWifiSSid;

    private BoxConnectionManager() {
        ControlClient.getInstance().setRequestListener(this);
    }

    private Thread connectionThread;

    private Handler mHandler = null;

    /**
     * Each call registers one more Wi-Fi receiver, while the Handler is created only on the first
     * call.
     */
    public void init(Context ctx) {
        mContext = ctx;
        if (mHandler == null)
            mHandler = new Handler(ctx.getMainLooper());
        initWifiReceiver();
    }

    private void initWifiReceiver() {
        mCurrentWifiSSid = getCurrentSSID();

        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                BoxLog.d(TAG, "Wifi NetWork action = " + action);
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.endsWith(action)) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                        WifiManager wifiManager = (WifiManager) context
                                .getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        String ssid = wifiInfo.getSSID();
                        BoxLog.d(TAG, "Wifi NetWork Chanched ConnectedSSID = " + ssid
                                + " mCurrentWifiSSid = " + mCurrentWifiSSid);
                        // The SSID is compared with the one recorded at init or at the last
                        // connection, so reconnecting to the same network changes nothing.
                        if (!ssid.equals(mCurrentWifiSSid)) {
                            mCurrentWifiSSid = ssid;
                            // A connected box is dropped; an attempt under way fails by itself.
                            if (connectedBox != null)
                                clearConnectionStation();
                            notifyDisconnected(DisconnectType.WifiChange);
                        }
                    }
                } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_DISABLED);
                    if (wifistate == WifiManager.WIFI_STATE_DISABLED) {
                        mCurrentWifiSSid = null;
                        if (connectedBox != null)
                            clearConnectionStation();
                        notifyDisconnected(DisconnectType.WifiOff);
                    }
                }
            }
        }, filter);
    }

    private String getCurrentSSID() {
        WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiMgr.getConnectionInfo();
        if (info == null)
            return null;
        else
            return info.getSSID();
    }

    /**
     * Refuses while an attempt is pending. Otherwise it keeps the current box as
     * previousConnectedBox and clears connectedBox, so no box counts as connected during the
     * attempt. It then starts a new heartbeat thread.
     */
    public boolean connect(BoxInfo box) {
        if (isConnecting) {
            return false;
        } else {
            connectToBox = box;
            previousConnectedBox = connectedBox;
            connectedBox = null;
            isConnecting = true;
            startHeartBeating();
            return true;
        }
    }

    public void disconnect() {
        clearConnectionStation();
        notifyDisconnected(DisconnectType.Normal);
    }

    /**
     * Posted to the main looper, so listeners run there even when the heartbeat thread calls
     * disconnect.
     */
    void notifyDisconnected(final DisconnectType type) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BoxConnectionChangeListener listener : mListeners) {
                    listener.onBoxDisconnected(type);
                }
            }
        });
    }

    private void handleConnected() {
        final BoxInfo boxTemp = connectToBox;
        if (boxTemp != null) {
            connectToBox = null;
            isConnecting = false;
            connectedBox = boxTemp;
            // From now on ControlClient.sendRequest sends to this box instead of to each request's
            // own address.
            ControlClient.getInstance().connectedAddress = boxTemp.getHostAddress();
            // Recording the SSID here keeps the next network broadcast for the same network from
            // counting as a change.
            mCurrentWifiSSid = getCurrentSSID();
            // true when the box is the same one that was connected before
            final boolean isOldConnection = previousConnectedBox != null
                    && previousConnectedBox.equals(connectedBox);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BoxConnectionChangeListener listener : mListeners) {
                        listener.onBoxConnected(boxTemp, isOldConnection);
                    }
                }
            });
        }
    }

    /**
     * Clearing the heartbeat flag makes the running thread leave its loop at its next check;
     * listeners are not notified here.
     */
    private void clearConnectionStation() {
        connectToBox = null;
        connectedBox = null;
        isConnecting = false;
        ControlClient.getInstance().connectedAddress = null;
        ControlClient.getInstance().connectedPort = 0;
        stopHeartBeating();
    }

    private void handleConnectFailed() {
        clearConnectionStation();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BoxConnectionChangeListener listener : mListeners) {
                    listener.onBoxConnectFailed();
                }
            }
        });
    }

    /**
     * Timestamps are set only when zero, so a connect made while a heartbeat is running keeps the
     * old ones. The new thread replaces connectionThread, and an older thread exits once it sees
     * it is no longer that thread.
     */
    private void startHeartBeating() {
        isHeartBeating = true;
        long currentTime = System.currentTimeMillis();
        if (lastHeartBeatSent == 0) {
            lastHeartBeatSent = currentTime;
        }
        if (lastHeartBeatReceived == 0) {
            lastHeartBeatReceived = currentTime;
        }
        connectionThread = new Thread(this, "ConnectionThread");
        connectionThread.start();
    }

    private void stopHeartBeating() {
        lastHeartBeatSent = lastHeartBeatReceived = 0;
        isHeartBeating = false;
    }

    public void addConnectionListener(BoxConnectionChangeListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeConnectionListener(BoxConnectionChangeListener listener) {
        mListeners.remove(listener);
    }

    public boolean isConnected() {
        return connectedBox != null;
    }

    public BoxInfo getConnectedBox() {
        return connectedBox;
    }

    public void clear() {
        connectToBox = null;
    }

    @Override
    public void run() {
        // 10 seconds. The limit for an attempt is one span and the limit for a connection is three
        // spans, 30 seconds.
        int timeSpan = 1000 * 10;
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        Thread thisThread = Thread.currentThread();
        while (isHeartBeating && connectionThread == thisThread) {
            Thread.yield();
            // Suppose received is stamped at 0 and sends go out at 0, 3, 6, 9 and 12 seconds with
            // no reply. The send at 12 makes a gap of 12000 ms, so the check after that sleep
            // fails the attempt about 15 seconds in.
            if (isConnecting && connectToBox != null
                    && lastHeartBeatSent - lastHeartBeatReceived > timeSpan) {
                handleConnectFailed();
                break;
            }
            // A connected box that stops answering is dropped once the gap passes 30 seconds, for
            // example after the send at 33 seconds. Listeners then get DisconnectType.Normal.
            if (lastHeartBeatSent - lastHeartBeatReceived > timeSpan * 3) {
                disconnect();
                break;
            }
            DeviceCheckRequest checkRequest = new DeviceCheckRequest();
            byte[] data = checkRequest.requestData();
            InetAddress dstAddress;
            // Read once each: the main thread may clear both at any time.
            BoxInfo connecting = connectToBox, connected = connectedBox;
            if (isConnecting && connecting != null) {
                dstAddress = connecting.getHostAddress();
            } else {
                dstAddress = connected == null ? null : connected.getHostAddress();
            }
            // A null address, or no box any more, ends the loop without notifying listeners.
            if (dstAddress == null)
                break;
            DatagramPacket checkPacket = new DatagramPacket(data, data.length, dstAddress,
                    ControlClient.DefaultPort);
            ControlClient.getInstance().sendPacket(checkPacket);
            // Stamped after the send, so each unanswered pass widens the gap by about 3 seconds.
            lastHeartBeatSent = System.currentTimeMillis();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e("ConnectionManager", "Thread sleep error " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by ControlClient for every valid packet that is not a DEVICESEARCH reply; only
     * DEVICECHECK replies matter here.
     */
    @Override
    public void onRequestReceived(RemoteControlRequest request) {
        if (request.controlType == ControlType.DEVICECHECK.getValue()) {
            // A reply from the target completes the connection. handleConnected sets connectedBox
            // first, so the block below also records this reply's time. Each field is read once,
            // as the main thread may clear it meanwhile.
            BoxInfo connecting = connectToBox;
            if (isConnecting && connecting != null
                    && request.fromAddress.equals(connecting.getHostAddress())) {
                handleConnected();
            }

            BoxInfo connected = connectedBox;
            if (connected != null
                    && connected.getHostAddress().equals(request.fromAddress)) {
                lastHeartBeatReceived = System.currentTimeMillis();
            }
        }
    }
}
