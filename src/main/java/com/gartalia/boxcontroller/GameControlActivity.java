/*
 * Runs the remote game controller screen. It reads a game package and control path from the
 * launching intent and asks the config manager for that game's control config. It then keeps three
 * control fragments in one container and shows one at a time: the first tab slot is the mouse
 * fragment, and the second is the joystick fragment when the config enables bluetooth, or the
 * touch fragment otherwise. Wifi, bluetooth, volume and brightness states come from the service
 * manager's cache, or are requested through the handler, and are stored for the settings dialog.
 * Back asks the launcher to exit the game and finishes after a delay.
 */
package com.gartalia.boxcontroller;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.gartalia.boxcontroller.httpserver.ControlHttpServer;
import com.gartalia.boxcontroller.manager.ControlServiceManager;
import com.gartalia.boxcontroller.manager.EventCode;
import com.gartalia.boxcontroller.manager.GameConfigManager;
import com.gartalia.boxcontroller.model.BTState;
import com.gartalia.boxcontroller.model.GameConfigInfo;
import com.gartalia.boxcontroller.model.LResponse;
import com.gartalia.boxcontroller.model.WifiState;
import com.gartalia.boxcontroller.util.BoxLog;
import com.gartalia.boxcontroller.util.Util;
import com.gartalia.boxcontroller.view.GameControlSettingDialog;
import com.gartalia.boxcontroller.view.GameControlTabView;
import com.gartalia.common.util.LeakHandler;
import com.gartalia.control.sdk.ControlClient;
import com.gartalia.control.sdk.protocol.SoftKeyRequest;

public class GameControlActivity extends Activity {

	String TAG = getClass().getSimpleName();
	/**
	 * Set only when a fetched config enables bluetooth, so that onDestroy turns the virtual
	 * joystick switch off again.
	 */
	Boolean isBluetoothEnabled = false;
	private String firstIconText, secondIconText;
	private GameControlTabView gm_tabView;
	private FragmentManager fm;
	private GameTouchFragment touchFragment;
	private GameTouchFragment mouseFragment;
	private GameJoystickFragment joystickFragment;

	/**
	 * firstFragment and secondFragment are the tab view's two slots; prepareFragment assigns them
	 * and switchFragment shows one of them.
	 */
	private GameTouchFragment firstFragment = null;
	private Fragment secondFragment = null;

	/**
	 * Posted by onBackPressed; it must differ from every EventCode value, since the handler treats
	 * any other code as an event result.
	 */
	private static final int GAME_EXIT_RESULT_OK = 1;

	private String gamePackageName;

	private int brightness;
	private BTState btState;
	private int volumes;
	private WifiState wifiState;

	private String controlPath;

	/**
	 * The service manager's state requests in handleSingleEvent are given this handler, so their
	 * replies arrive here together with the delayed exit message.
	 */
	private Handler mHandler = new LeakHandler(this) {

		@Override
		public void safeHanldeMessage(Message msg) {
			switch (msg.what) {
			case GAME_EXIT_RESULT_OK:
				finish();
				break;
			default:
				// Any other message carries a cached native event result
				if (msg.obj == null)
					break;
				handleEvent(msg.what, msg.obj);
				break;

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_control);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume applies cached device states and requests any state that is not cached yet.
		handleSingleEvent(true);
	}

	private void init() {
		initData();
		initView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		BoxLog.d(TAG, "onNewIntent");
	}

	private void initData() {
		// getStringExtra gives null for an absent extra; both values are passed unchanged to the
		// config fetch.
		gamePackageName = getIntent().getStringExtra("GamePackageName");
		controlPath = getIntent().getStringExtra("ControlPath");

		// Removed again in onDestroy, so the listener is registered only while this activity
		// lives.
		mHttpManager.resigterLauncherStateListener(mLaucherStateListener);

	}

	private ProgressDialog mSceenStateDialog;

	/**
	 * The dialog is built once; each showing sets its message. The key listener is replaced on
	 * every call.
	 */
	private void showSreenStateDialog(boolean isShow, String Message) {
		if (mSceenStateDialog == null) {
			mSceenStateDialog = new ProgressDialog(this,
					R.style.ProgressDialogDark);
			mSceenStateDialog.setCanceledOnTouchOutside(false);
			mSceenStateDialog.setCancelable(false);
		}
		// Back is consumed on both down and up but acts only on up, so one press sends a single
		// exit request.
		mSceenStateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean consume = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {// 点击后退建
					if (event.getAction() == KeyEvent.ACTION_UP) {
						onBackPressed();
					}

					consume = true;
				}

				return consume;
			}
		});

		// The message is set only when the dialog is newly shown; a show call while it is already
		// visible keeps the old text.
		if (isShow && !mSceenStateDialog.isShowing()) {
			mSceenStateDialog.setMessage(Message);
			mSceenStateDialog.show();
		}

		if (!isShow && mSceenStateDialog.isShowing()) {
			mSceenStateDialog.dismiss();
		}

	}

	private ControlHttpServer mHttpManager = ControlHttpServer.getInstance();

	/*
	 * Fetch game config info
	 */
	private GameConfigInfo mGameConfigInfo = null;
	private String mResourcePath = null;

	private ControlHttpServer.LauncherStateListener mLaucherStateListener = new ControlHttpServer.LauncherStateListener() {

		@Override
		public void onLauncherBaseStateChanged(LResponse.LResLauncherState state) {

			// Finishes when the reported current app is the launcher package; the screen state
			// below is still applied in the same call.
			if ("com.gartalia.boxlauncher".equals(state.cuApp)) {
				finish();
			}

			// isScreenOn of 1 hides the mask; any other value shows the non-cancelable dialog over
			// the controls until the screen reports on.
			if (state.isScreenOn == 1) {
				showSreenStateDialog(false, "");
			} else {
				showSreenStateDialog(true,
						getString(R.string.laucher_screen_off));
			}
		}

		@Override
		public void onAppLaunched(LResponse.LResAppLaunched state) {

		}
	};
	private ControlClient client = ControlClient.getInstance();
	private GameControlTabView.OnButtonsClickListener mButtonsClickListener = new GameControlTabView.OnButtonsClickListener() {

		@Override
		public void settting() {

			// A new dialog is built each time from the last stored states; those fields stay at 0
			// or null until a state has been loaded.
			GameControlSettingDialog mDialog = new GameControlSettingDialog(
					GameControlActivity.this, mEventListener, wifiState,
					btState, volumes, brightness);
			mDialog.show();
		}

		@Override
		public void help() {
		}

		@Override
		public void close() {
			onBackPressed();
			Util.vibrate();
		}

		@Override
		public void back() {
			// Sends back to the remote box instead of closing this screen.
			client.sendRequest(new SoftKeyRequest(KeyEvent.KEYCODE_BACK));
		}
	};

	private GameControlTabView.OnTabChangedListener mListener = new GameControlTabView.OnTabChangedListener() {

		@Override
		public void changeToMouseControl() {
			GameControlActivity.this.switchFragment(true);
		}

		@Override
		public void changeToGamepadControl() {
			GameControlActivity.this.switchFragment(false);
		}

	};

	private GameControlSettingDialog.GameControlDialogEventListener mEventListener = new GameControlSettingDialog.GameControlDialogEventListener() {

		@Override
		public void volPlus() {

		}

		@Override
		public void volMinus() {

		}

		@Override
		public void show() {

		}

		@Override
		public void onStartActivity() {

		}

		@Override
		public void dismiss() {
			// Closing settings reapplies cached states and requests missing ones, so the next
			// dialog opens with fresher values.
			handleSingleEvent(true);
		}
	};

	private ControlServiceManager mCsManager = ControlServiceManager
			.getInstance();
	private ProgressDialog mGameConfigDialog;
	/**
	 * Posted 600 ms after the fetch starts, so a fetch that finishes sooner cancels it before any
	 * dialog appears.
	 */
	private Runnable loadingDialogRunnable = new Runnable() {
		
		@Override
		public void run() {
			showGameConfigDialog(true,
					getString(R.string.loading_game_config));
		}
	};

	/*
	 * Reset ui when success fetched game config
	 */
	private void refreshUIIfNeeded() {

		BoxLog.i(TAG, "refresh ui if needed");
		prepareFragment();
		gm_tabView.setIconText(firstIconText, secondIconText);
	}

	/**
	 * Adds each fragment only once, then fills the two slots, and commits and shows the first slot
	 * only if something changed. Example: the first call with no config adds all three fragments,
	 * sets mouse and touch, and shows mouse. A later call with a bluetooth config moves the
	 * joystick into the second slot and shows mouse again.
	 */
	private void prepareFragment() {
		fm = this.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if (joystickFragment == null) {
			joystickFragment = new GameJoystickFragment();
			ft.add(R.id.realtabcontent, joystickFragment, "joystick");
		}

		if (touchFragment == null) {
			BoxLog.i(TAG, "on touch fragment init");
			touchFragment = new GameTouchFragment();
			ft.add(R.id.realtabcontent, touchFragment, "touch");
		}

		if (mouseFragment == null) {
			BoxLog.i(TAG, "on mouse fragment init");
			mouseFragment = new GameTouchFragment();
			mouseFragment.enableMouse();
			ft.add(R.id.realtabcontent, mouseFragment, "mouse");
		}

		boolean isToCommit = false;
		if (firstFragment != mouseFragment) {
			firstFragment = mouseFragment;
			firstIconText = getString(R.string.gm_mouse);
			isToCommit = true;
		}

		if (mGameConfigInfo != null) {
			if (mGameConfigInfo.bluetoothEnabled) {
				if (secondFragment != joystickFragment) {
					secondFragment = joystickFragment;
					secondIconText = getString(R.string.gm_gamepad);
					isToCommit = true;

				}
			} else {
				// Without bluetooth this branch commits on every call and reapplies the config's
				// touch layout each time.
				secondFragment = touchFragment;
				secondIconText = getString(R.string.gm_touch);
				if (mGameConfigInfo.infoConfig != null)// 只有不为空的情况，才进行设置
				{
					touchFragment.configView(mGameConfigInfo, mResourcePath);
				}
				isToCommit = true;
			}
		} else {
			if (secondFragment != touchFragment) {
				secondFragment = touchFragment;
				secondIconText = getString(R.string.gm_touch);
				isToCommit = true;
			}
		}

		// The adds are committed before switchFragment opens a separate show and hide transaction;
		// the fragment manager runs both in commit order.
		if (isToCommit) {

			ft.commit();
			this.switchFragment(true);

		}
	}

	private void initFragment() {
		prepareFragment();
	}

	private void initView() {
		gm_tabView = (GameControlTabView) findViewById(R.id.gm_tabview);
		gm_tabView.setOnTabChangedListener(mListener);

		fetchGameConfig();

		// Builds the default mouse and touch slots; a config result later reruns the same layout
		// step through refreshUIIfNeeded.
		initFragment();

		initButtons();

	}

	private void fetchGameConfig() {

		mHandler.postDelayed(loadingDialogRunnable, 600);

		GameConfigManager.getInstance().fetchGameConfig(gamePackageName,
				controlPath, new GameConfigManager.GameConfigFetchListener() {

					@Override
					public void onGameConfigFetched(boolean isExist,
							GameConfigInfo configInfo, String resourcePath) {
						// A screen already closed neither shows nor changes anything.
						if (isDestroyed())
							return;

						// Without a config the loading dialog is cancelled, or hidden if it already
						// shows, and the default mouse/touch layout stays.
						if (!isExist) {
							BoxLog.i(TAG, "config info not exist");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									hideGameConfigLoading();
								}
							});
							return;
						}

						BoxLog.i(TAG, "fetch game config pkg "
								+ configInfo.packageName + " resource path "
								+ resourcePath + " bluetooth enabled: "
								+ configInfo.bluetoothEnabled
								+ " info config: " + configInfo.infoConfig);

						// Stored before the UI refresh, because prepareFragment reads both fields.
						mGameConfigInfo = configInfo;
						mResourcePath = resourcePath;

						// Enable virtual joystck switch if true
						if (configInfo.bluetoothEnabled) {
							ControlServiceManager.getInstance()
									.enableVirtualJoystickSwitch(null);
							isBluetoothEnabled = true;
						}

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Checked again because the activity can be destroyed between the
								// callback and this posted run.
								if (isDestroyed())
									return;
								refreshUIIfNeeded();
								hideGameConfigLoading();
							}

						});
					}
				});

	}

	/**
	 * A visible dialog is dismissed; otherwise the pending 600 ms show is cancelled so it never
	 * appears.
	 */
	private void hideGameConfigLoading() {
		if(mGameConfigDialog!=null&&mGameConfigDialog.isShowing())
		{
			showGameConfigDialog(false, "");
		}
		else {
			mHandler.removeCallbacks(loadingDialogRunnable);
		}
	}

	/**
	 * Message is used only when the dialog is first built. The hide path dereferences the dialog,
	 * so it is reached only through hideGameConfigLoading, which checks for null first.
	 */
	private void showGameConfigDialog(boolean isShow, String Message) {
		if (!isShow && mGameConfigDialog.isShowing()) {
			mGameConfigDialog.dismiss();
		} else {
			if (mGameConfigDialog == null) {
				mGameConfigDialog = new ProgressDialog(this,
						R.style.ProgressDialogDark);
				mGameConfigDialog.setMessage(Message);
				mGameConfigDialog.setCanceledOnTouchOutside(false);
				mGameConfigDialog.setCancelable(false);
			}
			mGameConfigDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean consume = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {// 点击后退建
						if (event.getAction() == KeyEvent.ACTION_UP) {
							onBackPressed();
						}

						consume = true;
					}

					return consume;
				}
			});
			if (isShow && !mGameConfigDialog.isShowing()) {
				mGameConfigDialog.show();
			}
		}

	}

	/**
	 * Shows the chosen slot's fragment and hides the other two in one transaction; it needs fm, so
	 * it works only after prepareFragment. Example: false with a bluetooth config shows the
	 * joystick and hides touch and mouse.
	 */
	private void switchFragment(boolean isToFirstControl) {

		FragmentTransaction ft = fm.beginTransaction();

		Fragment firstFragment;
		if (isToFirstControl) {
			firstFragment = this.firstFragment;
		} else {
			firstFragment = secondFragment;
		}

		ft.show(firstFragment);

		if (joystickFragment != firstFragment) {
			ft.hide(joystickFragment);
		}

		if (touchFragment != firstFragment) {
			ft.hide(touchFragment);
		}

		if (mouseFragment != firstFragment) {
			ft.hide(mouseFragment);
		}

		ft.commit();

	}

	public void setControlPath(String controlPath) {
		mControlPath = controlPath;

	}

	String mControlPath;

	@Override
	public void onBackPressed() {
		// Finishes 2000 ms later whether or not the launcher confirms; each further press queues
		// another exit message.
		mCsManager.reqLauncherExitGame(null, gamePackageName);
		mHandler.sendEmptyMessageDelayed(GAME_EXIT_RESULT_OK, 2000);
	}

	/**
	 * Each of the four states is applied from the cache if present, or requested through mHandler
	 * when req is true. The return value reflects only brightness, the last check.
	 */
	public boolean handleSingleEvent(boolean req) {
		Object obj;

		boolean load = false;

		// wifi state
		obj = mCsManager.getCacheEventObject(EventCode.getwifistate);
		load = obj != null;
		if (load) {
			handleEvent(EventCode.getwifistate, obj);
		} else {
			if (req)
				mCsManager.getwifistate(mHandler);
		}

		// bluetooth state
		obj = mCsManager.getCacheEventObject(EventCode.getbtstate);
		load = obj != null;
		if (load) {
			handleEvent(EventCode.getbtstate, obj);
		} else {
			if (req)
				mCsManager.getbtstate(mHandler);
		}

		// volume
		obj = mCsManager.getCacheEventObject(EventCode.getVolumes);
		load = obj != null;
		if (load) {
			handleEvent(EventCode.getVolumes, obj);
		} else {
			if (req)
				mCsManager.getVolumes(mHandler);
		}

		// brightness
		obj = mCsManager.getCacheEventObject(EventCode.getBrightness);
		load = obj != null;
		if (load) {
			handleEvent(EventCode.getBrightness, obj);
		} else {
			if (req)
				mCsManager.getBrightness(mHandler);
		}

		return load;

	}

	/**
	 * Each cast expects the object type the manager delivers for that code; unknown codes are
	 * ignored.
	 */
	private void handleEvent(int eventCode, Object obj) {

		switch (eventCode) {

		case EventCode.getVolumes:
			this.volumes = (Integer) obj;
			break;
		case EventCode.getbtstate:
			this.btState = (BTState) obj;
			break;
		case EventCode.getwifistate:
			this.wifiState = (WifiState) obj;
			break;
		case EventCode.getBrightness:
			this.brightness = (Integer) obj;
			break;

		}

	}


	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		BoxLog.i(TAG, "on destroy disable virtual joystick if needed");
		mHttpManager.unResigterLauncherStateListener(mLaucherStateListener);
		// Keeps a pending loading dialog from being shown on a destroyed activity.
		mHandler.removeCallbacks(loadingDialogRunnable);

		if (isBluetoothEnabled) {
			ControlServiceManager.getInstance().disableVirtualJoystickSwitch(
					null);
		}
	}

	private void initButtons() {

		gm_tabView.setOnButtonsClickListener(mButtonsClickListener);

	}

}
