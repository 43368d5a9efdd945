/*
 * Takes every touch itself, since dispatchTouchEvent returns true without passing events to
 * children, and splits each event two ways: into a GestureDetector that recognizes taps and
 * flings, and into a queue of event copies forwarded to the listener 240 ms late. The delay lets a
 * tap or a quick fling remove the pending copies and report a click or a direction instead of raw
 * motion.
 */
package com.gartalia.boxcontroller.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.gartalia.boxcontroller.util.BoxLog;

/**
 * GestureView用来处理游戏控制界面中的单击,移动
 */
public class GestureView extends FrameLayout implements GestureDetector.OnGestureListener {
	String TAG = GestureView.class.getSimpleName();

	private GestureDetector mGestureDetector;
	private ControlListener mControlListerner;
	final int SLOWSCROLL_DIS = 35;
	/**
	 * Counts consecutive moves; with factor 2 only the 2nd, 4th, 6th and so on are queued, and any
	 * other action resets the count.
	 */
	private int MoveNum = 0;
	private int factor = 2;

	// 延迟转发移动事件, what 为 1
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// msg.obj is a copy made with MotionEvent.obtain, so it stays valid after the
			// framework reuses the original event.
			MotionEvent ev = (MotionEvent) msg.obj;
			BoxLog.d(TAG, "touch action = " + ev.getAction() + " x = " + ev.getX()
					+ " y = " + ev.getY());
			mControlListerner.onControlMove(ev);
		}
	};
	long startTime = 0l;
	/**
	 * Used both as the forwarding delay and as the longest time after the down for a fling to
	 * count as a direction.
	 */
	long timeGap = 240l;
	/**
	 * 60 degrees from horizontal: flatter swipes count as left or right, steeper ones as up or
	 * down.
	 */
	double mGuestSlope = Math.PI / 3;

	public enum GestureType {
		Left, Right, Up, Down
	}

	public GestureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GestureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GestureView(Context context) {
		super(context);
		init();
	}

	private void init() {
		mGestureDetector = new GestureDetector(getContext(), this);
	}

	public void setControlListener(ControlListener l) {
		mControlListerner = l;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		BoxLog.d(TAG, "dispatchTouchEvent = " + ev.getAction() + " x = " + ev.getX()
				+ " y = " + ev.getY());
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			startTime = System.currentTimeMillis();
		}

		if (isEnabled()) {
			mGestureDetector.onTouchEvent(ev);
		}

		if (mControlListerner != null) {
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {

				MoveNum += 1;
				if (MoveNum % factor == 0) {
					Message msg = mHandler.obtainMessage(1, MotionEvent.obtain(ev));
					mHandler.sendMessageDelayed(msg, timeGap);
				}

			} else {
				MoveNum = 0;
				
				// Downs, ups and every other non-move action are always queued.
				Message msg = mHandler.obtainMessage(1, MotionEvent.obtain(ev));
				mHandler.sendMessageDelayed(msg, timeGap);
			}
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		long difTime = System.currentTimeMillis() - startTime;
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// Angle of the swipe from horizontal, 0 to π/2: dx -100, dy 50 gives about 0.46, below
		// 1.05, so Left; dx 30, dy -100 gives about 1.28, so Up, since screen y grows downward.
		double slopedelta = Math.atan2(Math.abs(dy), Math.abs(dx));
			Log.d(TAG, "onFling velocityX = " + velocityX + " velocityY = "
					+ velocityY + " time = " + difTime + " deltaX = " + dx
					+ " deltaY = " + dy + " slopedelta = " + (slopedelta - mGuestSlope));
			
			if (difTime <= timeGap) {
				// Drops every queued copy not yet delivered; the detector sees each event before
				// dispatchTouchEvent queues it, so the up that ended the fling is queued after
				// this and still reaches the listener.
				mHandler.removeMessages(1);
				if (mControlListerner != null) {
					GestureType type;
					if (slopedelta < mGuestSlope) {
						if (dx < 0)
							type = GestureType.Left;
						else
							type = GestureType.Right;
					} else {
						if (dy < 0)
							type = GestureType.Up;
						else
							type = GestureType.Down;
					}
					mControlListerner.onControlGesture(type);
				}
			}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		BoxLog.d(TAG, "onSingleTapUp e = " + e.getAction());
		// Discards the queued down and any queued moves so the click is reported in their place;
		// the up is queued after this and is still forwarded.
		mHandler.removeMessages(1);
		if (mControlListerner != null) {
			mControlListerner.onControlClick();
		}
		return false;
	}

	public interface ControlListener {
		public void onControlGesture(GestureType type);

		public void onControlMove(MotionEvent ev);

		public void onControlClick();
	}
}
