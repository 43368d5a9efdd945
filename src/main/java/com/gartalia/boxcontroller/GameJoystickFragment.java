/*
 * Turns touches on on-screen gamepad controls into remote input requests sent through the shared
 * ControlClient. Face, shoulder, start and select buttons send key down and up requests, the
 * directional pad sends hat-axis motion, and the two joystick views send all four stick axes
 * together. The layout is inflated in onCreateView, and onActivityCreated then looks up the views
 * and attaches this fragment as their listener.
 */
package com.gartalia.boxcontroller;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gartalia.boxcontroller.view.GamePadView;
import com.gartalia.boxcontroller.view.JoystickView;
import com.gartalia.control.sdk.ControlClient;
import com.gartalia.control.sdk.protocol.JoystickMotionRequest;
import com.gartalia.control.sdk.protocol.KeyEventRequest;

public class GameJoystickFragment extends Fragment implements
		JoystickView.JoystickChangeListener,
		GamePadView.PadDirectionChangeListener, View.OnTouchListener {

	String TAG = getClass().getSimpleName();

	private JoystickView leftJoystick, rightJoystick;
	private GamePadView gamePad;
	private View rootView;

	private Button buttonL1, buttonL2, buttonR1, buttonR2;
	private Button buttonSelect, buttonStart;
	private Button buttonA, buttonB, buttonX, buttonY;

	public GameJoystickFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching; initView finds every control through rootView, so it must be
		// set here first.
		rootView = inflater.inflate(R.layout.fragment_joystick, container,
				false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		initData();
		initView();
	}

	private void initData() {

	}

	private void initView() {

		leftJoystick = (JoystickView) rootView.findViewById(R.id.leftJoystick);
		rightJoystick = (JoystickView) rootView
				.findViewById(R.id.rightJoystick);
		gamePad = (GamePadView) rootView.findViewById(R.id.gamePad);

		buttonL1 = (Button) rootView.findViewById(R.id.joystickL1);
		buttonL2 = (Button) rootView.findViewById(R.id.joystickL2);

		buttonR1 = (Button) rootView.findViewById(R.id.joystickR1);
		buttonR2 = (Button) rootView.findViewById(R.id.joystickR2);

		buttonStart = (Button) rootView.findViewById(R.id.joystickStart);
		buttonSelect = (Button) rootView.findViewById(R.id.joystickSelect);

		buttonA = (Button) rootView.findViewById(R.id.joystickA);
		buttonB = (Button) rootView.findViewById(R.id.joystickB);
		buttonX = (Button) rootView.findViewById(R.id.joystickX);
		buttonY = (Button) rootView.findViewById(R.id.joystickY);

		buttonL1.setOnTouchListener(this);
		buttonL2.setOnTouchListener(this);

		buttonR1.setOnTouchListener(this);
		buttonR2.setOnTouchListener(this);

		buttonStart.setOnTouchListener(this);
		buttonSelect.setOnTouchListener(this);

		buttonA.setOnTouchListener(this);
		buttonB.setOnTouchListener(this);
		buttonX.setOnTouchListener(this);
		buttonY.setOnTouchListener(this);

		leftJoystick.setJoystickChangeListener(this);
		rightJoystick.setJoystickChangeListener(this);

		gamePad.setPadDirectionChangeListener(this);

	}

	/*
	 * Pad changed
	 */
	@Override
	public void onButtonStateChanged(
			GamePadView.PadDirectionChangeListener.Direction direction,
			boolean isPressedDown) {

		// Each pad event sends one axis: left or up gives -1, right or down gives +1, and release
		// gives 0. Example: pressing Up sends AXIS_HAT_Y at -1, and releasing sends AXIS_HAT_Y at
		// 0.
		int axis[] = new int[1];
		float value[] = new float[1];

		switch (direction) {
		case Left:
			axis[0] = MotionEvent.AXIS_HAT_X;

			if (isPressedDown) {
				value[0] = -1.f;
			} else {
				value[0] = 0.f;
			}

			break;
		case Right:
			axis[0] = MotionEvent.AXIS_HAT_X;
			if (isPressedDown) {
				value[0] = 1.f;
			} else {
				value[0] = 0.f;
			}

			break;
		case Up:
			axis[0] = MotionEvent.AXIS_HAT_Y;
			if (isPressedDown) {
				value[0] = -1.f;
			} else {
				value[0] = 0.f;
			}

			break;
		case Down:
			axis[0] = MotionEvent.AXIS_HAT_Y;
			if (isPressedDown) {
				value[0] = 1.f;
			} else {
				value[0] = 0.f;
			}

			break;
		// An unknown direction still sends a request, with the axis and value left at 0 from the
		// array defaults.
		default:
			break;

		}

		ControlClient.getInstance().sendRequest(
				new JoystickMotionRequest(axis, value));

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Only down and up are forwarded. MotionEvent and KeyEvent share the values 0 and 1 for
		// down and up, so the raw action passes through as the key action, and moves or cancels
		// send nothing.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_UP) {
			int keyCode = 0;
			switch (v.getId()) {
			case R.id.joystickA:
				keyCode = KeyEvent.KEYCODE_BUTTON_A;
				break;
			case R.id.joystickB:
				keyCode = KeyEvent.KEYCODE_BUTTON_B;
				break;
			case R.id.joystickX:
				keyCode = KeyEvent.KEYCODE_BUTTON_X;
				break;
			case R.id.joystickY:
				keyCode = KeyEvent.KEYCODE_BUTTON_Y;
				break;
			case R.id.joystickL1:
				keyCode = KeyEvent.KEYCODE_BUTTON_L1;
				break;
			case R.id.joystickL2:
				keyCode = KeyEvent.KEYCODE_BUTTON_L2;
				break;
			case R.id.joystickR1:
				keyCode = KeyEvent.KEYCODE_BUTTON_R1;
				break;
			case R.id.joystickR2:
				keyCode = KeyEvent.KEYCODE_BUTTON_R2;
				break;
			case R.id.joystickStart:
				keyCode = KeyEvent.KEYCODE_BUTTON_START;
				break;
			case R.id.joystickSelect:
				keyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
				break;
			// A view without a mapping sends key code 0.
			default:
				break;
			}
			ControlClient.getInstance().sendRequest(
					new KeyEventRequest(event.getAction(), keyCode));
		}

		// Returning false leaves the event to the button itself, so its own press handling still
		// runs.
		return false;
	}

	/*
	 * Sends the state of both sticks on any change
	 */
	@Override
	public void onJoystickChanged(JoystickView v, float x, float y) {
		// Ignores v, x and y and reads both sticks back, so the left stick always maps to X and Y
		// and the right stick to Z and RZ.
		int axes[] = new int[4];
		float values[] = new float[4];

		axes[0] = MotionEvent.AXIS_X;
		axes[1] = MotionEvent.AXIS_Y;
		axes[2] = MotionEvent.AXIS_Z;
		axes[3] = MotionEvent.AXIS_RZ;

		values[0] = leftJoystick.getJoystickX();
		values[1] = leftJoystick.getJoystickY();
		values[2] = rightJoystick.getJoystickX();
		values[3] = rightJoystick.getJoystickY();

		ControlClient.getInstance().sendRequest(
				new JoystickMotionRequest(axes, values));

	}

}
