/*
 * Runs a small NanoHTTPD server that receives event messages from the box in the request query
 * string and fans them out to registered listeners. serve decodes the query as JSON into
 * ServerResponse, or, when Gson throws, as key=value pairs through getIfNotJson.
 * dispatchServerResponse then routes on id and action to the notify methods. Registration, removal
 * and notification all run as runnables posted to one main-looper Handler, so the listener lists
 * are only touched on that thread and callbacks reach the UI in posting order. The single instance
 * comes from getInstance, and start and stop track mIsRunning.
 */
package com.gartalia.boxcontroller.httpserver;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.gartalia.boxcontroller.ControlApplication;
import com.gartalia.boxcontroller.model.LResponse;
import com.gartalia.boxcontroller.util.BoxLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class ControlHttpServer extends NanoHTTPD {
	String TAG = ControlHttpServer.class.getSimpleName();
	/**
	 * Passed to the NanoHTTPD constructor as the listening port.
	 */
	private static final int port = 36666;
	/**
	 * Created on the first getInstance call.
	 */
	private static ControlHttpServer instance;
	private boolean mIsRunning = false;
	private Gson mGson = new Gson();
	/**
	 * These lists are read and changed only inside runnables posted to mHandler, so they need no
	 * locking.
	 */
	private ArrayList<WifiConnectListener> mWifiConnectListenerList = new ArrayList<WifiConnectListener>();
	private ArrayList<BluetoothConnectListener> mBluetoothConnectListener = new ArrayList<BluetoothConnectListener>();
	private ArrayList<LauncherStateListener> mLauncherStateListener = new ArrayList<LauncherStateListener>();
	private ArrayList<SoftInputListener> mSoftInputListener = new ArrayList<SoftInputListener>();
	private ArrayList<GalleryEventListener> mGalleryEventListener = new ArrayList<GalleryEventListener>();
	/**
	 * Bound to the application's main looper, so ControlApplication.instance must be set before
	 * the first getInstance call.
	 */
	private Handler mHandler;

	public interface WifiConnectListener {
		void onWifiDisconnected();

		void onWifiConnected(String ssid);

		void onWifiConnectedFail(int reason, String ssid);
	}

	public interface BluetoothConnectListener {
		void onDeviceConnected(String name, String mac, boolean isProfileConnecting);
	}
	
	public interface LauncherStateListener {
		void onLauncherBaseStateChanged(LResponse.LResLauncherState state);
		void onAppLaunched(LResponse.LResAppLaunched state);
	}
	
	public interface SoftInputListener {
		void onShowSoftInput(String packageName, boolean isHideSoft, int inputType);
		void onHideSoftInput();
	}
	
	public interface GalleryEventListener {
		void onGalleryReqUploadImage();
	}
	
	/**
	 * The fields map the JSON keys id, action and userInfo. userInfo is expected to be a string
	 * holding JSON text, e.g. {"id":"wifi","action":"connected","userInfo":"{\"ssid\":\"Home\"}"}.
	 */
	public static class ServerResponse {
		public String id;
		public String action;
		public JsonElement userInfo;
	}

	private ControlHttpServer() {
		super(port);
		mHandler = new Handler(ControlApplication.instance.getMainLooper());
	}

	public static ControlHttpServer getInstance() {
		if (instance == null)
			instance = new ControlHttpServer();
		return instance;
	}

	/**
	 * Calls stop first, so calling start on a running server restarts it. If super.start throws,
	 * the exception is only printed and mIsRunning stays false.
	 */
	@Override
	synchronized public void start() {
		BoxLog.d(TAG, "start mIsRunning = " + mIsRunning);
		stop();
		if (mIsRunning)
			stop();
		try {
			super.start();
			mIsRunning = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	synchronized public void stop() {
		// Stopping a server that is not running does nothing.
		if (mIsRunning) {
			super.stop();
			mIsRunning = false;
		}
	}

	/**
	 * Because the add is posted, a listener is not in the list until the main loop runs it. The
	 * contains check keeps duplicates out.
	 */
	public void resigterWifiConnectListener(final WifiConnectListener listener) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (!mWifiConnectListenerList.contains(listener)) {
					mWifiConnectListenerList.add(listener);
				}
			}
		});

	}

	/**
	 * Removal is also posted, so a notification posted before this call still reaches the
	 * listener.
	 */
	public void unResigterWifiConnectListener(final WifiConnectListener listener) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mWifiConnectListenerList.contains(listener)) {
					mWifiConnectListenerList.remove(listener);
				}
			}
		});

	}

	public void resigterBluetoothConnectListener(final BluetoothConnectListener listener) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (!mBluetoothConnectListener.contains(listener)) {
					mBluetoothConnectListener.add(listener);
				}
			}
		});

	}

	public void unResigterBluetoothConnectListener(final BluetoothConnectListener listener) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mBluetoothConnectListener.contains(listener)) {
					mBluetoothConnectListener.remove(listener);
				}
			}
		});
	}
	
	public void resigterLauncherStateListener(final LauncherStateListener listener) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (!mLauncherStateListener.contains(listener)) {
					mLauncherStateListener.add(listener);
				}
			}
		});
	}
	
	public void unResigterLauncherStateListener(final LauncherStateListener listener) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mLauncherStateListener.contains(listener)) {
					mLauncherStateListener.remove(listener);
				}
			}
		});
	}
	
	public void resigterSoftInputListener(final SoftInputListener listener) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (!mSoftInputListener.contains(listener)) {
					mSoftInputListener.add(listener);
				}
			}
		});
	}
	
	public void unResigterSoftInputListener(final SoftInputListener listener) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mSoftInputListener.contains(listener)) {
					mSoftInputListener.remove(listener);
				}
			}
		});
	}
	
	public void resigterGalleryEventListener(final GalleryEventListener listener) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (!mGalleryEventListener.contains(listener)) {
					mGalleryEventListener.add(listener);
				}
			}
		});
	}
	
	public void unResigterGalleryEventListener(final GalleryEventListener listener) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mGalleryEventListener.contains(listener)) {
					mGalleryEventListener.remove(listener);
				}
			}
		});
	}

	/**
	 * Public so WifiFragment can announce a forget. Listeners are called in the order they
	 * registered.
	 */
	public void notifyWifiDisConnected() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (WifiConnectListener listener : mWifiConnectListenerList) {
					listener.onWifiDisconnected();
				}
			}
		});

	}

	private void notifyWifiConnected(final String ssid) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (WifiConnectListener listener : mWifiConnectListenerList) {
					listener.onWifiConnected(ssid);
				}
			}
		});

	}

	private void notifyBluetoothConnected(final String name, final String mac, final boolean isProfileConnecting) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (BluetoothConnectListener listener : mBluetoothConnectListener) {
					listener.onDeviceConnected(name, mac, isProfileConnecting);
				}
			}
		});
	}

	/**
	 * Takes ssid before errorCode but passes errorCode first to onWifiConnectedFail, matching the
	 * listener signature.
	 */
	private void notifyWifiConnectFail(final String ssid, final int errorCode) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (WifiConnectListener listener : mWifiConnectListenerList) {
					listener.onWifiConnectedFail(errorCode, ssid);
				}
			}
		});
	}
	
	private void notifyLauncherBaseStateChanged(final LResponse.LResLauncherState state) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				for (LauncherStateListener listener : mLauncherStateListener) {
					listener.onLauncherBaseStateChanged(state);
				}
			}
		});
	}
	
	private void notifyAppLaunched(final LResponse.LResAppLaunched state) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				for (LauncherStateListener listener : mLauncherStateListener) {
					listener.onAppLaunched(state);
				}
			}
		});
	}
	
	private void notifyShowSoft(final String packageName, final boolean isHideSoft, final int inputType) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				for (SoftInputListener listener : mSoftInputListener) {
					listener.onShowSoftInput(packageName, isHideSoft, inputType);
				}
			}
		});
	}
	
	
	private void notifyHideSoft() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				for (SoftInputListener listener : mSoftInputListener) {
					listener.onHideSoftInput();
				}
			}
		});
	}
	
	private void notifyGalleryReqUploadImage() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				for (GalleryEventListener listener : mGalleryEventListener) {
					listener.onGalleryReqUploadImage();
				}
			}
		});
	}
	
	
	
	/**
	 * The query string is taken from the parms key "NanoHttpd.QUERY_STRING" and URL-decoded before
	 * parsing. The reply is always 200 "ok", whether or not the message parsed or dispatched.
	 */
	@Override
	@Deprecated
	public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
		String sParms = parms.get("NanoHttpd.QUERY_STRING");
		sParms = Uri.decode(sParms);
		BoxLog.i(TAG, "serve parms = " + sParms);
		ServerResponse sResponse = null;
		if (!TextUtils.isEmpty(sParms)) {
			try {
				sResponse = mGson.fromJson(sParms, ServerResponse.class);
			} catch (Exception e) {
				sResponse = getIfNotJson(sParms);
			}
		}
		if (sResponse != null) {
			try {
				// Any exception while dispatching, such as a missing JSON field, is printed and
				// the message is dropped.
				dispatchServerResponse(sResponse);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		return new Response(Response.Status.OK, MIME_PLAINTEXT, "ok");
	}
	
	/**
	 * userInfo is read back as a string and parsed into a JSONObject. With no userInfo, jobj is
	 * null, and any branch that reads a field throws; serve then drops the message. An unknown id
	 * or action does nothing.
	 */
	private void dispatchServerResponse(ServerResponse sResponse) throws JSONException {
		String id = sResponse.id;
		String action = sResponse.action;
		String userInfojson = null;
		if(sResponse.userInfo != null)
		 userInfojson = sResponse.userInfo.getAsString();
		JSONObject jobj = TextUtils.isEmpty(userInfojson) ? null : new JSONObject(userInfojson);
		BoxLog.d(TAG, "dispatchServerResponse id = " + id + " action = " + action + " userInfojson = " + userInfojson + " jobj = " + jobj);
		if ("wifi".equals(id)) {

			if ("disconnected".equals(action)) {
				notifyWifiDisConnected();
			} else if ("connected".equals(action)) {
				String ssid = jobj.getString("ssid");
				notifyWifiConnected(ssid);
			} else if ("connectFail".equals(action)) {
				int reason = jobj.getInt("reason");
				String ssid = jobj.getString("ssid");
				notifyWifiConnectFail(ssid, reason);
			}

		} else if ("BT".equals(id)) {
			if ("Connected".equals(action)) {
				String name = jobj.getString("name");
				String mac = jobj.getString("mac");
    			boolean isProfileConnecting = jobj.getBoolean("isProfileConnecting");
				notifyBluetoothConnected(name, mac, isProfileConnecting);
			}
		} else if ("com.gartalia.boxlauncher".equals(id)) {
			if ("lauchermsg_launchersend".equals(action)) {
				// opId comes from the parsed object, then Gson parses the whole userInfo text
				// again into the matching typed response.
				int opId = jobj.getInt("opId");
				// 11: launcher base state, 31: app launched
    			if(opId == 11){
					notifyLauncherBaseStateChanged(mGson.fromJson(userInfojson, LResponse.LResLauncherState.class));
				} else if (opId == 31) {
					notifyAppLaunched(mGson.fromJson(userInfojson, LResponse.LResAppLaunched.class));
				}
			}
		} else if ("inputMethod".equals(id)) {
			if ("showSoft".equals(action)) {
				String packageName = jobj.getString("packageName");
				boolean isHideSoft = jobj.getBoolean("isHideSoft");
				int inputType = jobj.getInt("inputType");
				notifyShowSoft(packageName, isHideSoft, inputType);
			} else if ("hideSoft".equals(action)) {
				notifyHideSoft();
			}
		} else if ("com.gartalia.gallery".equals(id)) {
			if ("UploadImage".equals(action)) {
				notifyGalleryReqUploadImage();
			}
		}
	}
	
	/**
	 * Splits "id=wifi&action=disconnected" on & and then =, giving id=wifi and
	 * action=disconnected; a repeated key keeps its last value. An item without = throws on
	 * parm[1], the exception is caught, and null is returned so serve skips dispatch. A value with
	 * another = keeps only its text up to that second =.
	 */
	private ServerResponse getIfNotJson(String str){
		ServerResponse res = null;
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			String[] parmArray = str.split("&");
			String[] parm;
			for (String item : parmArray) {
				parm = item.split("=");
				map.put(parm[0], parm[1]);
			}
			String id = map.get("id");
			String action = map.get("action");
			String userInfoJSON = map.get("userInfo");
			// Both id and action are required; otherwise null is returned.
			if (id != null && action != null) {
				res = new ServerResponse();
				res.id = id;
				res.action = action;
				// Wrapped as a JSON string primitive, so the getAsString call in
				// dispatchServerResponse returns the text unchanged.
				if(userInfoJSON != null)
					res.userInfo = mGson.toJsonTree(userInfoJSON);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BoxLog.e(TAG, "getIfNotJson = " + e);
		}
		return res;
	}

}
