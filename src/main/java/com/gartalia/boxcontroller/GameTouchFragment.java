/*
 * Builds an on-screen game pad inside a GameTouchView from a GameConfigInfo and forwards raw
 * touches on that view to the control client. configView stores the config and resource path. If
 * the view already exists, it clears the view and adds one GameTouchButton for each non-null
 * button entry, plus a GameJoystickView for the pad entry. Because configView can run before
 * onCreateView, onStart replays the stored config so the controls appear once the view exists.
 * Touches reach onTouchEvent through the transparent-touch listener set in onCreateView, and each
 * one is sent as a TouchControlRequest carrying the current mouse flag and the view's size.
 */
package com.gartalia.boxcontroller;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gartalia.boxcontroller.model.GameConfigInfo;
import com.gartalia.boxcontroller.util.BoxLog;
import com.gartalia.boxcontroller.view.GameJoystickView;
import com.gartalia.boxcontroller.view.GameTouchButton;
import com.gartalia.boxcontroller.view.GameTouchView;
import com.gartalia.boxcontroller.view.JoystickView;
import com.gartalia.control.sdk.ControlClient;
import com.gartalia.control.sdk.protocol.TouchControlRequest;

public class GameTouchFragment extends Fragment implements GameTouchView.TransparentTouchEventListener {
	String TAG = getClass().getSimpleName();
	private GameTouchView rootView;
	/**
	 * Holds the last config that was accepted, so onStart can rebuild the controls from it. A null
	 * config passed to configView is rejected before this is written, so the earlier value stays.
	 */
	private GameConfigInfo mGameConfigInfo;
	private String mResourcePath;
	/**
	 * Read on every touch, so enableMouse and disableMouse take effect from the next event sent.
	 */
	public boolean isMouseEnabled = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		BoxLog.i(TAG, "on create view");
		rootView = (GameTouchView) inflater.inflate(
				R.layout.fragment_game_touch, container, false);
		// The fragment is its own listener, so every touch the view reports reaches onTouchEvent
		// below.
		rootView.setTransparentTouchEventListener(this);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		BoxLog.i(TAG, "on view created");
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		BoxLog.i(TAG, "on activity created");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		BoxLog.i(TAG, "on resume");
		super.onResume();
	}

	@Override
	public void onStart() {
		BoxLog.i(TAG, "on start");
		super.onStart();
		// On a first start with no config stored, this returns at configView's null check and adds
		// nothing.
		configView(mGameConfigInfo, mResourcePath);
	}

	public void configView(GameConfigInfo configInfo, String resourcesPath) {
		// Returns before storing anything, so a null config neither replaces the stored one nor
		// removes buttons already on screen.
		if (configInfo == null || configInfo.infoConfig == null) {
			return;
		}
		mGameConfigInfo = configInfo;
		mResourcePath = resourcesPath;
		// Before onCreateView has run, the config is only stored; onStart builds the views later.
		if (rootView == null) {
			return;
		}
		// Clearing first stops each repeated call, including every onStart, from stacking
		// duplicate controls on top of the old ones.
		rootView.removeAllViews();
		// Children are added in this fixed order, and later children draw above earlier ones where
		// they overlap. Each button gets the activity context and the resource path.
		if (configInfo.infoConfig.aBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.aBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.bBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.bBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.cBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.cBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.dBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.dBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.eBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.eBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.fBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.fBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.gBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.gBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.hBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.hBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.iBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.iBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.jBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.jBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.kBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.kBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.lBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.lBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.mBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.mBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.nBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.nBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.oBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.oBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.pBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.pBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.xBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.xBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.yBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.yBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.leftOneBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.leftOneBt, resourcesPath);
			rootView.addView(btn);
		}
		if (configInfo.infoConfig.leftTwoBt != null) {
			GameTouchButton btn = new GameTouchButton(getActivity(),
					configInfo.infoConfig.leftTwoBt, resourcesPath);
			rootView.addView(btn);
		}
		// The joystick is added last, so it draws above every button. Unlike the buttons, it is
		// built without the resource path.
		if (configInfo.infoConfig.padControll != null) {
			GameJoystickView joy = new GameJoystickView(getActivity(),
					configInfo.infoConfig.padControll);
			rootView.addView(joy);
			// Joystick movement is only logged here and is not passed to ControlClient by this
			// listener.
			joy.setJoystickChangeListener(new JoystickView.JoystickChangeListener() {

				@Override
				public void onJoystickChanged(JoystickView v, float deltaX,
						float deltaY) {
					BoxLog.i(TAG, "on joystick changed x: " + deltaX + " y: "
							+ deltaY);
				}
			});
		}

	}

	public void enableMouse() {
		isMouseEnabled = true;
	}

	public void disableMouse() {
		isMouseEnabled = false;
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
		BoxLog.i(TAG, " event action " + event.getAction() + " x "
				+ event.getX() + " y " + event.getY() + " width: "
				+ rootView.getWidth() + " height: " + rootView.getHeight());
		// rootView is non-null here because the listener is only set after inflation. Width and
		// height are read for each event, so a resized view sends its current size.
		ControlClient.getInstance().sendRequest(
				new TouchControlRequest(isMouseEnabled, event, rootView
						.getWidth(), rootView.getHeight()));
	}

}
