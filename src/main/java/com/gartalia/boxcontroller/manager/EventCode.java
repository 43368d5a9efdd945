package com.gartalia.boxcontroller.manager;

/**
 * These values double as Handler message codes and as keys of the manager's result cache, so each
 * must stay distinct. They are grouped by range: 1000 for wifi, 1500 for Bluetooth, 2000 for box
 * settings, 2500 for OTA, 3000 for launcher requests and 4000 for the combined wifi list.
 */
public class EventCode {
	public static final int StartSearch = 10;

	/**
	 * 扫描热点列表
	 */
	public static final int getscanwifilist = 1000;
	/**
	 * 获取wifi状态
	 */
	public static final int getwifistate = 1001;
	/**
	 * 关闭wifi
	 */
	public static final int closewifi = 1003;
	/**
	 * 打开wifi
	 */
	public static final int openwifi = 1002;
	/**
	 * 配置并连接已保存的wifi 热点
	 */
	public static final int configwifi = 1004;
	/**
	 * 获取已保存的热点列表
	 */
	public static final int getconfigurednetworks = 1005;
	/**
	 * 忘记(删除)热点
	 */
	public static final int forgetnetwork = 1006;
	/**
	 * 连接指定的热点
	 */

	public static final int connectnetwork = 1007;

	/**
	 * 获取蓝牙状态 <p>
	 * 异步
	 */
	public static final int getbtstate = 1500;

	/**
	 * 打开蓝牙 <p>
	 * 异步
	 */
	public static final int openbt = 1501;

	/**
	 * 关闭蓝牙 <p>
	 * 异步
	 */
	public static final int closebt = 1502;

	/**
	 * 扫描蓝牙设备 <p>
	 * 异步
	 */
	public static final int scanbt = 1503;

	/**
	 * 扫描蓝牙设备，并获取结果。<p>
	 * 异步
	 */
	public static final int scanBTAndGetScanData = 1504;

	/**
	 * 获取已绑定设备
	 */
	public static final int getbtbondeddevices = 1505;

	/**
	 * 获取扫描数据
	 */
	public static final int getbtscandata = 1506;

	/**
	 * 选择某个设备
	 */
	public static final int choosebt = 1507;

	/**
	 * 移除绑定
	 */
	public static final int removeBond = 1508;

	/**
	 * 获取背光亮度
	 */
	public static final int getBrightness = 2000;

	/**
	 * 获取音量
	 */
	public static final int getVolumes = 2002;

	/**
	 * 设置背光亮度
	 */
	public static final int setBrightness = 2001;

	/**
	 * 设置音量
	 */
	public static final int setVolumes = 2003;
	/**
	 * 完全恢复出厂设置
	 */
	public static final int restoreToFactoryFully = 2004;

	/**
	 * 打开虚拟手柄
	 */
	public static final int enableVirtualJoystickSwitch = 2005;
	/**
	 * 关闭虚拟手柄
	 */
	public static final int disableVirtualJoystickSwitch = 2006;
	/**
	 * 获取虚拟手柄当前开关状态
	 */
	public static final int getVirtualJoystickSwitchState = 2007;
	
	/**
	 * 设置系统时间
	 */
	public static final int setSystemTime = 2008;
	
	/**
	 * 请求launcher 的状态
	 */
	public static final int reqLauncherSate = 3000;
	/**
	 * 请求设置launcher
	 */
	public static final int reqLauncherSetting = 3001;
	/**
	 * 请求退出正在运行的游戏
	 */
	public static final int reqExitGame = 3002;
	/**
	 * 请求清晰度设置，修改画质和缓存
	 */
	public static final int reqDefinitionSetting = 3003;

	/**
	 * OTA 请求：pkginfo
	 */
	public static final int OTAReqPkgInfo = 2500;
	/**
	 * OTA 请求：安装rom
	 */
	public static final int OTAReqInstallPkg = 2501;
	/**
	 * OTA 请求：state
	 */
	public static final int OTAReqState = 2502;
	/**
	 * OTA 请求：startload
	 */
	public static final int OTAReqStartLoad = 2503;
	/**
	 * OTA 请求：stopload
	 */
	public static final int OTAReqStopLoad = 2504;
	/**
	 * wifi 列表
	 */
	public static final int getWifiList = 4000;
}
