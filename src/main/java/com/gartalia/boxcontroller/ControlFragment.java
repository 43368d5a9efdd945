/*
 * Turns touches on a GestureView into remote-control requests sent through the ControlClient
 * singleton. A tap sends a DPAD center key, each move event is forwarded as a touch request scaled
 * by the screen size, and a swipe maps to a DPAD direction key; taps and swipes also vibrate. The
 * options menu holds a settings action that opens SettingFragment and shows a red dot driven by
 * the Wi-Fi state. That state is read from mCsManager's cache or requested through mHandler, and
 * the reply reaches handleMessage.
 */
package com.gartalia.boxcontroller;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gartalia.boxcontroller.manager.EventCode;
import com.gartalia.boxcontroller.model.WifiState;
import com.gartalia.boxcontroller.util.BoxLog;
import com.gartalia.boxcontroller.util.Util;
import com.gartalia.boxcontroller.view.GestureView;
import com.gartalia.control.sdk.ControlClient;
import com.gartalia.control.sdk.protocol.SoftKeyRequest;
import com.gartalia.control.sdk.protocol.TouchControlRequest;

public class ControlFragment extends BaseFrament implements GestureView.ControlListener {
	GestureView gestureView;
	private ImageView redpoint;
	/**
	 * Screen size is read once, when the fragment object is built, and sent with every move event.
	 */
	int screenW = Util.getScreenSize().x;
	int screenH = Util.getScreenSize().y;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_control, null);
		gestureView = (GestureView)view.findViewById(R.id.gestureView);
		gestureView.setControlListener(this);
		BoxLog.d(TAG , "onCreateView view = " + view);
		return view;
	}
	@Override
	public void onVisiable() {
		mControlActivity.getActionBar().setTitle(mControlActivity.getBoxName());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set both here and in onVisiable so it is correct whether the fragment is
		// resumed or switched back into view.
		mControlActivity.getActionBar().setTitle(mControlActivity.getBoxName());
	}

	/**
	 * Returns true only when a cached Wi-Fi state existed and was applied at once. With req false
	 * it only reads the cache; with req true and no cache it sends a request, returns false, and
	 * the reply arrives later in handleMessage.
	 */
	public boolean handleSingleEvent(boolean req) {
		Object wifistate = mCsManager.getCacheEventObject(EventCode.getwifistate);
		boolean load = (wifistate != null);
		if (load) {
			handleEvent(EventCode.getwifistate, wifistate);
		} else if(req){
			mCsManager.getwifistate(mHandler);
		}
		return load;
	}

	@Override
	protected void handleMessage(Message msg) {
		// The reply to the request made in handleSingleEvent
		if (msg.obj != null)
			handleEvent(msg.what, msg.obj);
	}

	/**
	 * Only the Wi-Fi state event changes the UI; other event codes fall through with no effect.
	 */
	private void handleEvent(int eventCode, Object obj) {
		switch (eventCode) {
		case EventCode.getwifistate:
			WifiState wifiState = (WifiState) obj;
			if (wifiState != null)
				redpoint.setVisibility(wifiState.connectState == 2 ? View.INVISIBLE : View.VISIBLE);
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps repeated calls from adding the same items twice.
		menu.clear();
		inflater.inflate(R.menu.menu_fragment_control, menu);
		MenuItem item = menu.findItem(R.id.action_settings);

		View mActionView = item.getActionView();
		// redpoint must be assigned before handleSingleEvent runs, because a cached state is
		// applied at once and handleEvent writes to redpoint.
		redpoint = (ImageView) mActionView.findViewById(R.id.setting_redpoint);
		handleSingleEvent(true);
		mActionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mControlActivity.switchFragment(SettingFragment.class);
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onControlClick() {
		BoxLog.i(TAG, "on control click ");
		ControlClient.getInstance().sendRequest(new SoftKeyRequest(KeyEvent.KEYCODE_DPAD_CENTER));
		Util.vibrate();
	}

	@Override
	public void onControlMove(MotionEvent event) {
		BoxLog.d(TAG,"on control move action = " + event.getAction() + " x = " + event.getX() + " y = " + event.getY());
		// Every move event is forwarded unfiltered, so the request rate follows the touch event
		// rate.
		ControlClient.getInstance().sendRequest(new TouchControlRequest(false, event, screenW, screenH));
	}
	@Override
	public void onControlGesture(GestureView.GestureType gestureType) {
		BoxLog.d(TAG, "on control gesture " + gestureType);
		// Vibrates for every gesture, including types that reach the default branch and send
		// nothing.
		Util.vibrate();
		switch (gestureType) {
		case Left:
			ControlClient.getInstance().sendRequest(new SoftKeyRequest(KeyEvent.KEYCODE_DPAD_LEFT));
			break;
		case Right:
			ControlClient.getInstance().sendRequest(new SoftKeyRequest(KeyEvent.KEYCODE_DPAD_RIGHT));
			break;
		case Up:
			ControlClient.getInstance().sendRequest(new SoftKeyRequest(KeyEvent.KEYCODE_DPAD_UP));
			break;
		case Down:
			ControlClient.getInstance().sendRequest(new SoftKeyRequest(KeyEvent.KEYCODE_DPAD_DOWN));
			break;
		default:
			break;
		}
	}

}
