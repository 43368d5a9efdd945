/*
 * Lets a listener observe every touch of a gesture while onInterceptTouchEvent never takes events
 * from the children. When a child takes the down, the rest of the gesture still passes through
 * onInterceptTouchEvent. When none does, later events reach only onTouchEvent, which returns true
 * to keep them coming.
 */
package com.gartalia.boxcontroller.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 游戏手机端顶层View,拦截前先把所有触控事件传给监听器,
 * 事件仍继续分发给子View(中间的按钮)
 */
public class GameTouchView extends RelativeLayout{

	private TransparentTouchEventListener mListener;

	public GameTouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GameTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GameTouchView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Log.i("onInterceptTouchEvent", "action "+ ev.getAction());
		if(mListener!=null){
			mListener.onTouchEvent(ev);
		}
		return false;
	}

	/**
	 * A down always passes onInterceptTouchEvent first, which gave it to the listener already.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i("PARENT onTouchEvent", "action " + event.getAction());
		
		if(mListener!=null && event.getActionMasked() != MotionEvent.ACTION_DOWN){
			mListener.onTouchEvent(event);
		}
		return true;
	}

	public void setTransparentTouchEventListener(
			TransparentTouchEventListener l) {
		mListener = l;
	}

	public interface TransparentTouchEventListener {
		public void onTouchEvent(MotionEvent ev);
	}
}
