/*
 * Settings screen that shows the box's wifi, volume, brightness, update and view-tracking state,
 * and sends user changes back through mCsManager. Values come from the manager's cache in
 * handleSingleEvent, or arrive later through handleMessage and onInitEventFinished, and
 * handleEvent applies all of them to the widgets. When the cache is incomplete at view creation, a
 * loading dialog is scheduled and the fragment waits for the activity's init callbacks;
 * onInitFinished closes the dialog and requests whatever is still missing. Wifi changes pushed by
 * the HTTP server update the same widgets through reFreshWifiStateUI.
 */
package com.gartalia.boxcontroller;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gartalia.boxcontroller.httpserver.ControlHttpServer;
import com.gartalia.boxcontroller.manager.EventCode;
import com.gartalia.boxcontroller.model.LResponse;
import com.gartalia.boxcontroller.model.OTAState;
import com.gartalia.boxcontroller.model.WifiState;
import com.gartalia.boxcontroller.util.BoxLog;

public class SettingFragment extends BaseFrament implements BaseFrament.InitListener,
		ControlHttpServer.WifiConnectListener {

	ToggleButton checkBoxEyeTrack;
	TextView tvWifiName;
	SeekBar seekBarVolume;
	SeekBar seekBarBrightness;
	View tvConnect;
	ProgressDialog mInitPDialog;
	ImageView ivNew;
	private ImageView wifi_redpoint;
	/**
	 * Stays false until the first onVisiable, so that first call does not refresh; syncState in
	 * onViewCreated already handles the initial load.
	 */
	boolean hasShow = false;

	/**
	 * Posted with a delay and cancelled in onInitFinished, so a load that finishes quickly never
	 * shows the dialog.
	 */
	Runnable mDialogRunnable = new Runnable() {

		@Override
		public void run() {
			mInitPDialog.show();
		}
	};

	/**
	 * Stays null until a reqLauncherSate event is handled. Until then, an eye-track click only
	 * sends the track request.
	 */
	private LResponse.LResLauncherState state;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, null);
		BoxLog.d(TAG, "onCreateView view = " + view);
		return view;
	}

	@Override
	public void onVisiable() {
		mControlActivity.getActionBar().setTitle(R.string.action_settings);
		// Each visibility after the first reads the cache again and requests any value that is not
		// cached.
		if (hasShow) {
			handleSingleEvent(true);
		}
		hasShow = true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mInitPDialog = new ProgressDialog(mControlActivity,
				R.style.ProgressDialogDark);
		mInitPDialog.setMessage(getString(R.string.set_loading_boxinfo));
		checkBoxEyeTrack = (ToggleButton) view
				.findViewById(R.id.checkBoxEyeTrack);
		tvWifiName = (TextView) view.findViewById(R.id.tvWifiName);
		seekBarVolume = (SeekBar) view.findViewById(R.id.seekBarVolume);
		seekBarBrightness = (SeekBar) view.findViewById(R.id.seekBarBrightness);
		tvConnect = view.findViewById(R.id.tvConnect);
		ivNew = (ImageView) view.findViewById(R.id.ivNew);
		wifi_redpoint = (ImageView) view.findViewById(R.id.wifi_redpoint);
		// Registered here and removed in onDestroy.
		mHttpServer.resigterWifiConnectListener(this);
		seekBarVolume.setOnSeekBarChangeListener(new MyOnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The fromUser check stops setProgress calls from handleEvent from sending the
				// box's own value back to it.
				if (fromUser) {
					mCsManager.setVolumes(null, progress);
				}

			}
		});

		seekBarBrightness
				.setOnSeekBarChangeListener(new MyOnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							mCsManager.setBrightness(null, progress);
						}
					}
				});

		// A click listener is used instead of a checked-change listener, so setChecked in
		// handleEvent does not fire a request.
		checkBoxEyeTrack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BoxLog.d(TAG, "onCheckedChanged isChecked = "
						+ checkBoxEyeTrack.isChecked());
				// Writes into the launcher state last received, if one has arrived, then
				// sends the track request.
				if (state != null) {
					// Example: checked gives trackState 1, unchecked gives 0, which matches the
					// test handleEvent uses to read it back.
					state.trackState = checkBoxEyeTrack.isChecked() ? 1 : 0;
					mCsManager.setLauncherState(state);
				}
				mCsManager.reqLauncherTrackSetting(mHandler,
						checkBoxEyeTrack.isChecked());
			}
		});
		syncState();
	}

	/**
	 * 同步视角跟踪及wifi状态，如果缓存中没有，初始化等待对话框
	 */
	private void syncState() {
		// Passing false means nothing is requested here; missing values wait for the activity's
		// init callbacks.
		if (!handleSingleEvent(false)) {

			// 120 ms delay: the dialog shows only if onInitFinished has not removed this runnable
			// by then.
			mHandler.postDelayed(mDialogRunnable, 120L);
			mControlActivity.setInitListener(this);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// A message with a null obj is dropped and leaves the widgets unchanged.
		if (msg.obj != null)
			handleEvent(msg.what, msg.obj);
	}

	/**
	 * obj must match the code or the cast throws. That means WifiState for getwifistate, Integer for
	 * getVolumes and getBrightness, OTAState for OTAReqState, and launcher state for
	 * reqLauncherSate. Other codes are ignored.
	 */
	private void handleEvent(int eventCode, Object obj) {
		switch (eventCode) {
		case EventCode.getwifistate:
			WifiState wifiState = (WifiState) obj;
			// connectState 2: connected
			if (wifiState.connectState == 2) {
				if (wifiState.accessPoint != null) {
					tvWifiName.setText(wifiState.accessPoint.ssid);
				}
				tvConnect.setBackgroundResource(R.drawable.connect_instructions);
				// INVISIBLE hides the red point but keeps its space, so the layout does not shift
				// between states.
				wifi_redpoint.setVisibility(View.INVISIBLE);
			} else {
				tvConnect
						.setBackgroundResource(R.drawable.connect_instructions_disable);
				wifi_redpoint.setVisibility(View.VISIBLE);
				tvWifiName.setText(getString(R.string.unconnected));
			}
			break;
		case EventCode.getVolumes:
			seekBarVolume.setProgress((Integer) obj);
			break;
		case EventCode.getBrightness:
			seekBarBrightness.setProgress((Integer) obj);
			break;
		case EventCode.OTAReqState:
			OTAState otaState = (OTAState) obj;
			// The update marker shows only when the state equals OTAState.Update; any other state
			// hides it and frees its space.
			ivNew.setVisibility(OTAState.Update.equals(otaState.state) ? View.VISIBLE
					: View.GONE);
			break;
		case EventCode.reqLauncherSate:
			state = (LResponse.LResLauncherState) obj;
			checkBoxEyeTrack
					.setChecked(state.trackState == 1);
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHttpServer.unResigterWifiConnectListener(this);
	}

	/**
	 * 处理从缓存中从各个模块获取数据
	 */
	private boolean handleSingleEvent(boolean req) {

		// Each of the five codes uses the cached value if there is one, otherwise it is requested
		// when req is true. The result is true only when all five were cached.
		Object wifistate = mCsManager
				.getCacheEventObject(EventCode.getwifistate);
		boolean load = wifistate != null;
		if (load) {
			handleEvent(EventCode.getwifistate, wifistate);
		} else if (req) {
			mCsManager.getwifistate(mHandler);
		}
		Object volumes = mCsManager.getCacheEventObject(EventCode.getVolumes);
		load = volumes != null;
		if (load) {
			handleEvent(EventCode.getVolumes, volumes);
		} else if (req) {
			mCsManager.getVolumes(mHandler);
		}
		Object brightness = mCsManager
				.getCacheEventObject(EventCode.getBrightness);
		load = brightness != null;
		if (load) {
			handleEvent(EventCode.getBrightness, brightness);
		} else if (req) {
			mCsManager.getBrightness(mHandler);
		}
		Object otastate = mCsManager
				.getCacheEventObject(EventCode.OTAReqState);
		load = otastate != null;
		if (load) {
			handleEvent(EventCode.OTAReqState, otastate);
		} else if (req) {
			mCsManager.OTAReqState(mHandler);
		}
		Object lrs = mCsManager
				.getCacheEventObject(EventCode.reqLauncherSate);
		load = lrs != null;
		if (load) {
			handleEvent(EventCode.reqLauncherSate, lrs);
		} else if (req) {
			mCsManager.reqLauncherBaseState(mHandler);
		}
		return wifistate != null && volumes != null && brightness != null && otastate != null && load;
	}

	@Override
	public void onInitEventFinished(int eventCode, Object obj) {
		if (obj != null) {
			handleEvent(eventCode, obj);
		}
	}

	@Override
	public void onInitFinished() {
		// The pending show is cancelled before dismissing, so a dialog scheduled less than 120 ms
		// earlier cannot appear after loading has ended.
		mHandler.removeCallbacks(mDialogRunnable);
		mInitPDialog.dismiss();
		// Passing true requests every value still not cached; the answers come back through
		// mHandler to handleMessage.
		handleSingleEvent(true);
	}

	@Override
	public void onWifiDisconnected() {
		reFreshWifiStateUI(false, getString(R.string.unconnected));
	}

	@Override
	public void onWifiConnected(String ssid) {
		reFreshWifiStateUI(true, ssid);
	}

	@Override
	public void onWifiConnectedFail(int errorCode, String ssid) {

	}

	/**
	 * 根据httpserver返回刷新wifi状态
	 */
	private void reFreshWifiStateUI(boolean isConnected, String ssid) {
		tvConnect
				.setBackgroundResource(isConnected ? R.drawable.connect_instructions
						: R.drawable.connect_instructions_disable);
		tvWifiName.setText(ssid);
		wifi_redpoint.setVisibility(isConnected ? View.INVISIBLE
				: View.VISIBLE);
	}

	/**
	 * Empty implementations of all three callbacks, so the seek bar listeners above only override
	 * onProgressChanged.
	 */
	class MyOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

	}

}
