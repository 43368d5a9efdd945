/*
 * Lets the user pick low or high definition separately for playback and for downloads, using four
 * buttons with checkbox icons. The current launcher state comes from mCsManager's cache or from a
 * request whose reply arrives in handleMessage. The two fields hold the last known values, and a
 * click sends a setting request to the launcher only when a value changes.
 */
package com.gartalia.boxcontroller;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gartalia.boxcontroller.manager.EventCode;
import com.gartalia.boxcontroller.model.LRequest.LReqDefinitionSetting;
import com.gartalia.boxcontroller.model.LResponse;

public class DefinitionFragment extends BaseFrament implements View.OnClickListener {
	/**
	 * Both stay null until the launcher state arrives; onClick ignores clicks until then.
	 */
	private String playDe;
	private String cacheDe;
	private ImageView iv_playLow, iv_playHigh, iv_downLow, iv_downHigh;

	@Override
	protected void onVisiable() {
		mControlActivity.getActionBar().setTitle(R.string.video_setting);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_definition, null);
		rootView.findViewById(R.id.btn_playLow).setOnClickListener(this);
		rootView.findViewById(R.id.btn_playHigh).setOnClickListener(this);
		rootView.findViewById(R.id.btn_downLow).setOnClickListener(this);
		rootView.findViewById(R.id.btn_downHigh).setOnClickListener(this);
		iv_playLow = (ImageView) rootView.findViewById(R.id.iv_playLow);
		iv_playHigh = (ImageView) rootView.findViewById(R.id.iv_playHigh);
		iv_downLow = (ImageView) rootView.findViewById(R.id.iv_downLow);
		iv_downHigh = (ImageView) rootView.findViewById(R.id.iv_downHigh);
		syncState();
		return rootView;
	}

	/**
	 * Uses the cached launcher state at once if there is one. Otherwise it requests the state, and
	 * the reply arrives in handleMessage as EventCode.reqLauncherSate.
	 */
	private void syncState() {
		Object lrs = mCsManager.getCacheEventObject(EventCode.reqLauncherSate);
		boolean load = lrs != null;
		if (load) {
			onGetState((LResponse.LResLauncherState) lrs);
		} else {
			mCsManager.reqLauncherBaseState(mHandler);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages with any other what value, or without a payload, are ignored.
		if (msg.obj != null && msg.what == EventCode.reqLauncherSate) {
			onGetState((LResponse.LResLauncherState) msg.obj);
		}
	}

	private void onGetState(LResponse.LResLauncherState state) {
		// The fields are set before changeState, so its comparison finds no difference and the
		// call only redraws the checkboxes without sending a request.
		playDe = state.playDe;
		cacheDe = state.cacheDe;
		changeState(playDe, cacheDe);
	}

	/**
	 * Each icon shows as checked when its value equals the matching constant, so a value equal to
	 * neither leaves both icons of that pair unchecked. Example: with playDe LOW and cacheDe HIGH,
	 * pressing btn_playHigh calls this with (HIGH, HIGH): playback differs, so the fields update
	 * and a request with HIGH, HIGH is sent. Pressing it again finds no change and sends nothing.
	 */
	private void changeState(String pDe, String cDe) {
		iv_playLow.setImageResource(pDe.equals(LReqDefinitionSetting.LOW_DEFINITION) ? R.drawable.button_checkbox_down : R.drawable.button_checkbox);
		iv_playHigh
				.setImageResource(pDe.equals(LReqDefinitionSetting.HIGH_DEFINITION) ? R.drawable.button_checkbox_down : R.drawable.button_checkbox);
		iv_downLow.setImageResource(cDe.equals(LReqDefinitionSetting.LOW_DEFINITION) ? R.drawable.button_checkbox_down : R.drawable.button_checkbox);
		iv_downHigh
				.setImageResource(cDe.equals(LReqDefinitionSetting.HIGH_DEFINITION) ? R.drawable.button_checkbox_down : R.drawable.button_checkbox);
		if (!playDe.equals(pDe) || !cacheDe.equals(cDe)) {
			// The fields take the new values as soon as the request is sent, without waiting for a
			// reply.
			playDe = pDe;
			cacheDe = cDe;
			mCsManager.reqLauncherDefinitionSetting(mHandler, pDe, cDe);
		}
	}

	@Override
	public void onClick(View v) {
		// Until the launcher state has arrived there is no current value to change.
		if (playDe == null || cacheDe == null)
			return;
		// Each button changes one of the two settings and passes the other through unchanged.
		switch (v.getId()) {
		case R.id.btn_playLow:
			changeState(LReqDefinitionSetting.LOW_DEFINITION, cacheDe);
			break;
		case R.id.btn_playHigh:
			changeState(LReqDefinitionSetting.HIGH_DEFINITION, cacheDe);
			break;
		case R.id.btn_downLow:
			changeState(playDe, LReqDefinitionSetting.LOW_DEFINITION);
			break;
		case R.id.btn_downHigh:
			changeState(playDe, LReqDefinitionSetting.HIGH_DEFINITION);
			break;
		default:
			break;
		}
	}
}
