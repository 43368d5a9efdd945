/*
 * Sends control commands to a networked box and delivers each reply asynchronously to an Android
 * Handler. Every public request method builds a command name plus optional query string and hands
 * it to one of three dispatchers (plain GET commands, launcher JSON posts, OTA posts), which run
 * on a shared cached thread pool, parse the reply with Gson and post a Message whose what is the
 * EventCode and whose obj is the parsed result. Some replies are also stored in a synchronized
 * SparseArray keyed by EventCode, which other methods read back, for example to mark the connected
 * hotspot in the Wi-Fi list. Image files are fetched through a separate path that caches them on
 * disk and reports through FileGetListener instead of a Handler.
 */
package com.gartalia.boxcontroller.manager;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.gartalia.boxcontroller.model.BTDevice;
import com.gartalia.boxcontroller.model.BTState;
import com.gartalia.boxcontroller.model.LRequest;
import com.gartalia.boxcontroller.model.LResponse;
import com.gartalia.boxcontroller.model.OTABase;
import com.gartalia.boxcontroller.model.OTAPkgInfo;
import com.gartalia.boxcontroller.model.OTAState;
import com.gartalia.boxcontroller.model.WifiNode;
import com.gartalia.boxcontroller.model.WifiState;
import com.gartalia.boxcontroller.util.BoxLog;
import com.gartalia.common.util.modifiable.ApplicationProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ControlServiceManager {
	/**
	 * Receives the fetched file, or null when the download fails; it is invoked directly on the
	 * pool thread, not through a Handler.
	 */
	public interface FileGetListener {
		void onGetFile(File file);
	}

	private String TAG = ControlServiceManager.class.getSimpleName();
	private static ControlServiceManager instance;
	/**
	 * Each request runs as its own task here, so callbacks for different requests may arrive in
	 * any order.
	 */
	private ExecutorService mExecutor = Executors.newCachedThreadPool();
	/**
	 * Last known results keyed by EventCode, e.g. WifiState under getwifistate or an Integer under
	 * getBrightness; written from pool threads, so every access goes through a synchronized
	 * method.
	 */
	private SparseArray<Object> mEventCache;
	private ControlHttpClient mControlHttp;
	private Gson mGson;

	/**
	 * Created lazily on the first call and then shared by every caller.
	 */
	public static ControlServiceManager getInstance() {
		if (instance == null) {
			instance = new ControlServiceManager();
		}
		return instance;
	}

	private ControlServiceManager() {
		mEventCache = new SparseArray<Object>();
		mControlHttp = new ControlHttpClient();
		mGson = new Gson();
	}

	/**
	 * 获取当前已连接的热点信息
	 */
	public synchronized WifiState.AccessPoint getCurrentConnectAccessPoint() {
		// Depends on an earlier getwifistate reply having been cached; after closewifi removes
		// that entry this returns null.
		WifiState mWifiState = (WifiState) mEventCache
				.get(EventCode.getwifistate);
		// An access point is returned only when connectState equals 2 and accessPoint is set; any
		// other cached state yields null.
		if (mWifiState != null && mWifiState.connectState == 2
				&& mWifiState.accessPoint != null) {
			return mWifiState.accessPoint;
		} else
			return null;
	}

	/**
	 * A null Handler makes the request fire-and-forget; otherwise the result arrives on the
	 * Handler's thread with what set to the event code.
	 */
	private void sendCallBack(Handler callBack, int event, Object msgObj) {
		if (callBack != null) {
			callBack.obtainMessage(event, msgObj).sendToTarget();
		}
	}

	/**
	 * Affects only requests sent after this call; tasks already running keep whatever the client
	 * used at that moment.
	 */
	public void setIp(String ip) {
		mControlHttp.resetIp(ip);
	}

	/**
	 * Returns only what earlier replies stored, or null if nothing is cached for that code yet.
	 */
	public synchronized Object getCacheEventObject(int eventCode) {
		return mEventCache.get(eventCode);
	}

	public synchronized void clearCache() {
		mEventCache.clear();
	}

	/**
	 * 扫描热点列表
	 * 
	 * @param callBack
	 */
	@Deprecated
	@SuppressWarnings("unused")
	private void getscanwifilist(Handler callBack) {
		// Runs the single getscanwifilist request, unlike getWifiList, which also merges saved and
		// connected networks.
		asyncDispathControlEvent(EventCode.getscanwifilist, callBack, null);
	}

	/**
	 * 获取wifi状态
	 * 
	 * @param callBack
	 */
	public void getwifistate(Handler callBack) {
		asyncDispathControlEvent(EventCode.getwifistate, callBack, null);
	}

	/**
	 * 关闭wifi
	 * 
	 * @param callBack
	 */
	public void closewifi(Handler callBack) {
		asyncDispathControlEvent(EventCode.closewifi, callBack, null);
	}

	/**
	 * 打开wifi
	 * 
	 * @param callBack
	 */
	public void openwifi(Handler callBack) {
		asyncDispathControlEvent(EventCode.openwifi, callBack, null);
	}

	/**
	 * 配置并连接已保存的wifi 热点
	 * 
	 * @param ssid
	 * @param password
	 * @param encryption
	 * @param bssid
	 * @param callBack
	 */
	public void configwifi(String ssid, String password, int encryption,
			String bssid, Handler callBack) {
		// The bssid parameter is added only when it is non-empty. ssid and password are URL-encoded,
		// so characters such as & # + and space reach the box as typed.
		String extraParams = "?ssid=" + Uri.encode(ssid) + "&password=" + Uri.encode(password)
				+ "&encryption=" + (encryption)
				+ (TextUtils.isEmpty(bssid) ? "" : ("&bssid=" + bssid));
		asyncDispathControlEvent(EventCode.configwifi, callBack, extraParams);
	}

	@Deprecated
	@SuppressWarnings("unused")
	private void getconfigurednetworks(Handler callBack) {
		asyncDispathControlEvent(EventCode.getconfigurednetworks, callBack,
				null);
	}

	/**
	 * 获取wifi 列表
	 * 
	 * @param callBack
	 */
	public void getWifiList(Handler callBack) {
		// Makes two requests in sequence on one pool thread and merges their results before a
		// single callback.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				BoxLog.d(TAG, "getWifiList start");
				ArrayList<WifiNode> allList = null;
				try {
					JsonElement allStr = mControlHttp
							.executeGet("getscanwifilist");
					allList = mGson.fromJson(allStr,
							new TypeToken<ArrayList<WifiNode>>() {
							}.getType());
					// The saved-network list is optional: when the reply is not a JSON array,
					// savedList stays empty and nodes are only checked for the connected state.
					JsonElement saveStr = mControlHttp
							.executeGet("getconfigurednetworks");
					ArrayList<WifiNode> savedList = new ArrayList<WifiNode>();
					if (saveStr != null && saveStr.isJsonArray()) {
						savedList = mGson.fromJson(saveStr,
								new TypeToken<ArrayList<WifiNode>>() {
								}.getType());
					}
					BoxLog.d(TAG, "getWifiList result");
					// Reads the cached Wi-Fi state, so the connected marker only appears if
					// getwifistate has completed earlier.
					WifiState.AccessPoint currentAccess = getCurrentConnectAccessPoint();
					for (WifiNode node : allList) {

						// A node whose ssid matches the connected access point takes its networkId
						// and rssi and is marked connected; continue skips the saved check so it
						// is not downgraded to saved.
						if (currentAccess != null
								&& (node.ssid.equals(currentAccess.ssid))) {
							node.networkId = currentAccess.networkId;
							node.rssi = currentAccess.rssi;
							node.operate = WifiNode.OTYPE_CONNECTED;// 该热点为已连接热点
							continue;
						}

						// Matching against saved networks uses WifiNode's equals; on a hit the
						// node takes the saved entry's networkId.
						int index = savedList.indexOf(node);
						if (index >= 0) {
							node.networkId = savedList.get(index).networkId;
							node.operate = WifiNode.OTYPE_SAVED;// 该热点为已保存热点
						}

					}
				} catch (Exception e) {
					// Any failure, including a null list reaching the for loop, ends the merge
					// early but still falls through to the callback below.
					e.printStackTrace();
				}

				BoxLog.d(TAG, "getWifiList end allList = "
						+ (allList == null ? "null" : allList.toString()));
				// Delivers allList as it stands: null if the scan failed, otherwise the list with
				// whatever markings were applied before any error.
				sendCallBack(callBack, EventCode.getWifiList, allList);
			}
		});

	}

	/**
	 * 忘记(删除)热点
	 * 
	 * @param callBack
	 * @param networkId
	 */
	public void forgetnetwork(Handler callBack, String networkId) {
		String extraParams = "?networkId=" + networkId;
		asyncDispathControlEvent(EventCode.forgetnetwork, callBack, extraParams);
	}

	/**
	 * 连接指定的热点
	 * 
	 * @param callBack
	 */
	public void connectnetwork(Handler callBack, String networkId) {
		String extraParams = "?networkId=" + networkId;
		asyncDispathControlEvent(EventCode.connectnetwork, callBack,
				extraParams);
	}

	/**
	 * 获取背光亮度
	 * 
	 * @param callBack
	 */
	public void getBrightness(Handler callBack) {
		asyncDispathControlEvent(EventCode.getBrightness, callBack, null);
	}

	/**
	 * 获取音量
	 * 
	 * @param callBack
	 */
	public void getVolumes(Handler callBack) {
		asyncDispathControlEvent(EventCode.getVolumes, callBack, null);
	}

	/**
	 * 设置背光亮度
	 * 
	 * @param callBack
	 * @param brightness
	 */
	public void setBrightness(Handler callBack, int brightness) {
		// The box expects the parameter name with a capital B; setBrightness in the dispatcher
		// reads the reply's Brightness field.
		String extraParams = "?Brightness=" + brightness;
		asyncDispathControlEvent(EventCode.setBrightness, callBack, extraParams);
	}

	/**
	 * 设置音量 <p>
	 * 异步
	 * 
	 * @param volumes
	 */
	public void setVolumes(Handler callBack, int volumes) {
		String extraParams = "?volumes=" + volumes;
		asyncDispathControlEvent(EventCode.setVolumes, callBack, extraParams);
	}

	/**
	 * 获取蓝牙状态 <p>
	 * 异步
	 */
	public void getbtstate(Handler callBack) {
		asyncDispathControlEvent(EventCode.getbtstate, callBack, null);
	}

	/**
	 * 打开蓝牙 <p>
	 * 异步
	 */
	public void openbt(Handler callBack) {
		asyncDispathControlEvent(EventCode.openbt, callBack, null);
	}

	/**
	 * 关闭蓝牙 <p>
	 * 异步
	 */
	public void closebt(Handler callBack) {
		asyncDispathControlEvent(EventCode.closebt, callBack, null);
	}

	/**
	 * 扫描蓝牙设备，并获取结果。<p>
	 * 异步
	 * 
	 * @param callBack
	 */
	public void scanBTAndGetScanData(Handler callBack) {
		asyncDispathControlEvent(EventCode.scanBTAndGetScanData, callBack, null);
	}

	/**
	 * 获取已绑定设备
	 * 
	 * @param callBack
	 */
	public void getbtbondeddevices(Handler callBack) {
		asyncDispathControlEvent(EventCode.getbtbondeddevices, callBack, null);
	}

	/**
	 * 获取扫描数据
	 * 
	 * @param callBack
	 */
	public void getbtscandata(Handler callBack) {
		asyncDispathControlEvent(EventCode.getbtscandata, callBack, null);
	}

	/**
	 * 选择某个设备
	 * 
	 * @param mac
	 * @param callBack
	 */
	public void choosebt(Handler callBack, String mac) {
		String extraParams = "?mac=" + mac;
		asyncDispathControlEvent(EventCode.choosebt, callBack, extraParams);
	}

	/**
	 * 移除绑定 <p>
	 * 
	 * @param mac
	 * @param callBack
	 */
	public void removeBond(Handler callBack, String mac) {

		String extraParams = "?mac=" + mac;
		asyncDispathControlEvent(EventCode.removeBond, callBack, extraParams);
	}

	/**
	 * 完全恢复出厂设置 <p>
	 * 
	 */
	public void restoreToFactoryFully(Handler callBack) {
		asyncDispathControlEvent(EventCode.restoreToFactoryFully, callBack,
				null);
	}

	/**
	 * 打开虚拟手柄 <p>
	 * 
	 */
	public void enableVirtualJoystickSwitch(Handler callBack) {
		asyncDispathControlEvent(EventCode.enableVirtualJoystickSwitch,
				callBack, null);
	}

	/**
	 * 关闭虚拟手柄 <p>
	 * 
	 */
	public void disableVirtualJoystickSwitch(Handler callBack) {
		asyncDispathControlEvent(EventCode.disableVirtualJoystickSwitch,
				callBack, null);
	}

	/**
	 * 获取虚拟手柄当前开关状态 <p>
	 * 
	 */
	public void getVirtualJoystickSwitchState(Handler callBack) {
		asyncDispathControlEvent(EventCode.getVirtualJoystickSwitchState,
				callBack, null);
	}

	/**
	 * 设置盒子系统时间 
	 * @param time 附加在请求后的参数
	 */
	public void setBoxSystemTime(Handler callBack,String time) {
		// time is appended as-is with no separator or encoding, so it must already carry its own
		// query string.
		asyncDispathControlEvent(EventCode.setSystemTime,
				callBack, time);
	}
	/**
	 * 设置launcher状态
	 * 
	 * @param state
	 */
	public void setLauncherState(LResponse.LResLauncherState state) {
		// Writes the launcher state straight into the cache under reqLauncherSate; a null state is
		// ignored by cache.
		cache(EventCode.reqLauncherSate, state);
	}

	/**
	 * 控制接口异步触发事件
	 * 
	 * @param eventCode
	 * @param callBack
	 * @param extraParams
	 */
	private void asyncDispathControlEvent(final int eventCode,
			final Handler callBack, final String extraParams) {
		// Every branch sends one GET whose path is the command name plus extraParams; only some
		// branches set o, so commands such as openwifi and configwifi report null on success.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Object o = null;
				try {
					JsonElement content;
					switch (eventCode) {
					// If the reply is null or lacks closeBTStatus, the chained calls throw
					// NullPointerException and the catch below handles it.
					case EventCode.closebt:
						o = mControlHttp.executeGet("closebt")
								.getAsJsonObject().get("closeBTStatus")
								.getAsBoolean();
						// Drops the stale Bluetooth state so readers of the cache do not see it as
						// still on after closing.
						removeCache(EventCode.getbtstate);
						break;
					case EventCode.openwifi:
						mControlHttp.executeGet("openwifi");
						break;
					case EventCode.configwifi:
						mControlHttp.executeGet("configwifi" + extraParams);
						break;
					case EventCode.getconfigurednetworks:
						content = mControlHttp
								.executeGet("getconfigurednetworks");
						o = mGson.fromJson(content,
								new TypeToken<ArrayList<WifiNode>>() {
								}.getType());
						break;
					case EventCode.choosebt:
						mControlHttp.executeGet("choosebt" + extraParams);
						break;
					case EventCode.connectnetwork:
						mControlHttp.executeGet("connectnetwork" + extraParams);
						break;
					case EventCode.forgetnetwork:
						mControlHttp.executeGet("forgetnetwork" + extraParams);
						break;
					// Both events send the getbtbondeddevices request and parse a BTDevice list;
					// the callback still carries whichever of the two codes was requested.
					case EventCode.getbtbondeddevices:
					case EventCode.getbtscandata:

						content = mControlHttp
								.executeGet("getbtbondeddevices");
						o = mGson.fromJson(content,
								new TypeToken<ArrayList<BTDevice>>() {
								}.getType());
						break;
					case EventCode.getbtstate:
						content = mControlHttp.executeGet("getbtstate");
						o = mGson.fromJson(content, BTState.class);
						// Only the getter branches cache their own result; a failed parse leaves
						// the previous entry in place.
						cache(eventCode, o);
						break;
					case EventCode.getscanwifilist:
						content = mControlHttp.executeGet("getscanwifilist");
						o = mGson.fromJson(content,
								new TypeToken<ArrayList<WifiNode>>() {
								}.getType());
						break;
					case EventCode.getwifistate:
						content = mControlHttp.executeGet("getwifistate");
						o = mGson.fromJson(content, WifiState.class);
						cache(eventCode, o);
						break;
					case EventCode.openbt:
						o = mControlHttp.executeGet("openbt").getAsJsonObject()
								.get("openBTStatus").getAsBoolean();
						break;
					case EventCode.closewifi:
						mControlHttp.executeGet("closewifi");
						removeCache(EventCode.getwifistate);
						break;
					case EventCode.removeBond:
						mControlHttp.executeGet("removeBond" + extraParams);
						break;
					case EventCode.scanBTAndGetScanData:
						content = mControlHttp
								.executeGet("scanBTAndGetScanData");
						o = mGson.fromJson(content,
								new TypeToken<ArrayList<BTDevice>>() {
								}.getType());
						break;
					case EventCode.setBrightness:
						// The set branches leave o null, so their callback carries null, but the
						// value the box reports back is cached under the matching getter code so
						// getCacheEventObject sees it.
						int bright = mControlHttp.executeGet("setBrightness"
								+ extraParams).getAsJsonObject()
								.get("Brightness").getAsInt();
						cache(EventCode.getBrightness, bright);
						break;
					case EventCode.getBrightness:
						o = mControlHttp.executeGet("getBrightness")
								.getAsJsonObject().get("Brightness").getAsInt();
						cache(eventCode, o);
						break;
					case EventCode.setVolumes:
						int volume = mControlHttp
								.executeGet("setVolumes" + extraParams)
								.getAsJsonObject().get("Volumes").getAsInt();
						cache(EventCode.getVolumes, volume);
						break;
					case EventCode.getVolumes:
						o = mControlHttp.executeGet("getVolumes")
								.getAsJsonObject().get("Volumes").getAsInt();
						cache(eventCode, o);
						break;

					// The raw JsonElement is passed to the callback unparsed.
					case EventCode.restoreToFactoryFully:
						o = mControlHttp.executeGet("restoreToFactoryFully");
						break;
					// The three joystick commands read a string field named after the command
					// itself from the JSON object reply.
					case EventCode.enableVirtualJoystickSwitch:
						o = mControlHttp.executeGet("enableVirtualJoystickSwitch").getAsJsonObject()
								.get("enableVirtualJoystickSwitch").getAsString();
						break;
					case EventCode.disableVirtualJoystickSwitch:
						o = mControlHttp.executeGet("disableVirtualJoystickSwitch").getAsJsonObject()
								.get("disableVirtualJoystickSwitch").getAsString();
						break;
					case EventCode.getVirtualJoystickSwitchState:
						o = mControlHttp.executeGet("getVirtualJoystickSwitchState").getAsJsonObject()
								.get("getVirtualJoystickSwitchState").getAsString();
						break;
					case EventCode.setSystemTime:
						mControlHttp.executeGet("setTimeAndDate" + extraParams);
						break;
					default:
						break;
					}
				} catch (NullPointerException e) {
					BoxLog.e(TAG, "asyncDispathControlEvent NullPointerException e = "
							+ e);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					BoxLog.e(TAG, "asyncDispathControlEvent Exception e = " + e);
					return;
				} finally {
					// Runs on success and on both catches, so the caller always gets exactly one
					// message; after a failure o is null, as no branch assigns it before its
					// request completes.
					sendCallBack(callBack, eventCode, o);
				}
			}
		});
	}

	public void reqLauncherBaseState(Handler callBack) {
		LRequest.LReqLauncherState request = new LRequest.LReqLauncherState();
		asyncDispathLauncherReqEvent(EventCode.reqLauncherSate, callBack,
				request);
	}

	public void reqLauncherTrackSetting(Handler callBack, boolean track) {
		LRequest.LReqLauncherSetting request = new LRequest.LReqLauncherSetting(
				LRequest.LReqLauncherSetting.OP_TRACKWINDOW, track ? 1 : 0);
		asyncDispathLauncherReqEvent(EventCode.reqLauncherSetting, callBack,
				request);
	}

	public void reqLauncherExitGame(Handler callBack, String packagename) {
		LRequest.LReqExitGame request = new LRequest.LReqExitGame(packagename);
		asyncDispathLauncherReqEvent(EventCode.reqExitGame, callBack, request);
	}
	
	public void reqLauncherDefinitionSetting(Handler callBack,String playDe,String cacheDe) {
		LRequest.LReqDefinitionSetting request = new LRequest.LReqDefinitionSetting(playDe,cacheDe);
		asyncDispathLauncherReqEvent(EventCode.reqDefinitionSetting, callBack, request);
	}
	
	private void asyncDispathLauncherReqEvent(final int eventCode,
			final Handler callBack, final LRequest request) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				LResponse response = null;
				// The request object is serialized by Gson and sent as the POST body; the event
				// code never goes on the wire, it only selects how the reply is parsed.
				String responseJson = mControlHttp
						.executePost(mGson.toJson(request));
				// A null or empty reply is reported as a null result without parsing.
				if (TextUtils.isEmpty(responseJson)) {
					sendCallBack(callBack, eventCode, response);
					return;
				}
				switch (eventCode) {
				// Only the launcher-state reply is parsed into its subclass and cached; other
				// launcher replies use the base LResponse type.
				case EventCode.reqLauncherSate:
					response = mGson.fromJson(responseJson,
							LResponse.LResLauncherState.class);
					cache(eventCode, response);
					break;
				default:
					response = mGson.fromJson(responseJson, LResponse.class);
					break;
				}
				sendCallBack(callBack, eventCode, response);
			}
		});
	}

	/**
	 * The OTA methods differ only in the action name posted and the event code used to parse and
	 * report the reply.
	 */
	public void OTAReqPkgInfo(Handler callBack) {
		asyncDispathOTAReqEvent(EventCode.OTAReqPkgInfo, callBack,
				"ReqPkgInfo");
	}

	public void OTAReqInstallPkg(Handler callBack) {
		asyncDispathOTAReqEvent(EventCode.OTAReqInstallPkg, callBack,
				"ReqInstallPkg");
	}

	public void OTAReqStartLoad(Handler callBack) {
		asyncDispathOTAReqEvent(EventCode.OTAReqStartLoad, callBack,
				"ReqStartLoad");
	}

	public void OTAReqState(Handler callBack) {
		asyncDispathOTAReqEvent(EventCode.OTAReqState, callBack,
				"ReqState");
	}
	private void asyncDispathOTAReqEvent(final int eventCode,final Handler callBack,final String action){
		mExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				// Unlike the launcher path, the action string itself is posted rather than a
				// Gson-serialized object.
				String responseJson = mControlHttp.executeOTAPost(action);
				Object object = null;
				if(TextUtils.isEmpty(responseJson)){
					sendCallBack(callBack, eventCode, object);
					return;
				}
				switch (eventCode) {
				// Install and start-load share the OTABase reply type.
				case EventCode.OTAReqInstallPkg:
				case EventCode.OTAReqStartLoad:
					object = mGson.fromJson(responseJson, OTABase.class);
					break;
				case EventCode.OTAReqState:
					object = mGson.fromJson(responseJson, OTAState.class);
					// Only the OTA state reply is cached, under OTAReqState; an event code with no
					// branch here leaves object null and reports null.
					cache(eventCode, object);
					break;
				case EventCode.OTAReqPkgInfo:
					object = mGson.fromJson(responseJson, OTAPkgInfo.class);
					break;
				default:
					break;
				}
				sendCallBack(callBack, eventCode, object);
			}
		});
	}

	/**
	 * Null results are never stored. A failed or empty parse keeps the previous cached value
	 * instead of clearing it. The cache is used from the pool's threads at once, so every access
	 * is synchronized.
	 */
	private synchronized void cache(int eventCode, Object object) {
		if (object != null)
			mEventCache.put(eventCode, object);
	}

	/**
	 * Used after commands that make a cached reading stale, such as closing Wi-Fi or Bluetooth.
	 */
	public synchronized void removeCache(int eventCode) {
		mEventCache.remove(eventCode);
	}

	/**
	 * 异步从box根据文件名获取指定的图片
	 * 
	 * @param path
	 * @param callBack
	 */
	public void asyncGetFile(final String path,
			final FileGetListener callBack) throws NullPointerException {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// The cache name comes from the path's hashCode; a path whose hashCode is 42 maps
				// to the file tmp42 in the external cache directory.
				String filePath = ApplicationProxy.instace.getExternalCacheDir()
						.getPath() + File.separator + "tmp" + path.hashCode();
				File file = new File(filePath);
				if (file.exists() && file.isFile()) {
					// 如果缓存文件存在,直接返回
					callBack.onGetFile(file);
					return;
				}

				String extraParams = "?path=" + Uri.encode(path);
				InputStream input = null;
				OutputStream out = null;
				// If this returns null, input.read below throws NullPointerException, which the
				// catch turns into a deleted temporary file and a null callback.
				input = mControlHttp.executeFileGet("getimagefile"
						+ extraParams);

				// A file of this thread's own, renamed to the cache file only once it is whole.
				File fileTmp = new File(file.getPath() + "." + Thread.currentThread().getId());
				try {
					out = new FileOutputStream(fileTmp);
					byte[] buffer = new byte[4096];
					int length;
					// Copies the stream in 4096-byte chunks until read reports end of stream with
					// -1.
					while ((length = input.read(buffer)) != -1) {
						out.write(buffer, 0, length);
					}
					out.flush();
					// Renaming only after the full copy means a later call finding the cache file
					// never reads a partly written one.
					fileTmp.renameTo(file);
					callBack.onGetFile(file);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					// Removes the partial download so it cannot be mistaken for a finished file.
					fileTmp.delete();
				} finally {
					try {
						if (input != null) {
							input.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Reached only when the copy failed, because the success path returns from inside
				// the try.
				callBack.onGetFile(null);
			}

		});

	}
}
