/*
 * Inflates a header bar with two text tabs, mouse and controller, a sliding underline, and close,
 * back and settings icons. The mouse tab starts selected. A tap on the other tab recolors both
 * labels, slides the underline and reports the switch through OnTabChangedListener, while icon
 * taps go to OnButtonsClickListener; either listener may be unset, in which case a tap only
 * changes the view. The underline's size and slide distance are set only once layout runs.
 */
package com.gartalia.boxcontroller.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartalia.boxcontroller.R;
import com.gartalia.boxcontroller.util.Util;

public class GameControlTabView extends RelativeLayout implements View.OnClickListener {
	private final String TAG= GameControlTabView.class.getSimpleName();
	private TextView gm_mouse, gm_controller;
	private ImageView gm_back,gm_setting,gm_close;
	private View gm_tabline;
	/**
	 * Distance the underline slides between tabs, 120 dp; it stays 0 until the first changed
	 * layout runs calculateSize.
	 */
	private int lineDistance;
	/**
	 * True while the mouse tab is selected; starts true in initSelectState and flips only in
	 * selectControlfunction.
	 */
	private boolean isMouseControl;
	private OnButtonsClickListener mButtonsClickListener;
	private OnTabChangedListener mListener;

	public GameControlTabView(Context context) {
		super(context);
		init();
	}

	public GameControlTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GameControlTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		initData();
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.tabview_game_controller, this);
		gm_mouse = (TextView) findViewById(R.id.gm_tv_mouse);
		gm_controller = (TextView) findViewById(R.id.gm_tv_controller);
		gm_tabline = findViewById(R.id.gm_tabline);
		gm_close=(ImageView) findViewById(R.id.gm_close);
		gm_back=(ImageView) findViewById(R.id.gm_back);
		gm_setting=(ImageView) findViewById(R.id.gm_setting);
		
		gm_mouse.setOnClickListener(this);
		gm_controller.setOnClickListener(this);
		gm_close.setOnClickListener(this);
		gm_back.setOnClickListener(this);
		gm_setting.setOnClickListener(this);
		
		initSelectState();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			calculateSize();
		}
	}

	/**
	 * Places the underline as an 82 by 2 dp bar, 19 dp from the left and 46 dp from the top, under
	 * the first tab. Replacing the layout params on every changed layout keeps the bar at this
	 * start position; any later offset comes only from the animation.
	 */
	private void calculateSize() {
		lineDistance = Util.dip2px(getContext(), 120);
		RelativeLayout.LayoutParams rl=new LayoutParams(Util.dip2px(getContext(), 82), Util.dip2px(getContext(), 2));
		rl.setMargins(Util.dip2px(getContext(), 19), Util.dip2px(getContext(), 46), 0, 0);
		gm_tabline.setLayoutParams(rl);
	}

	private void initSelectState() {
		isMouseControl = true;
		gm_mouse.setTextColor(getResources().getColor(R.color.green_28d61b));
		gm_controller.setTextColor(getResources().getColor(R.color.white));
	}

	private void initData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gm_close:
			if (mButtonsClickListener != null) {
				mButtonsClickListener.close();
			}
			break;
		case R.id.gm_tv_mouse:
			selectControlfunction(true);
			break;
		case R.id.gm_tv_controller:
			selectControlfunction(false);
			break;
		case R.id.gm_setting:
			if (mButtonsClickListener != null) {
				mButtonsClickListener.settting();
			}
			break;
		case R.id.gm_back:
			if (mButtonsClickListener != null) {
				mButtonsClickListener.back();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Tapping the already selected tab does nothing. The flag is flipped last, after the animation
	 * and the callback, because doAnimate reads the old value to pick its direction.
	 */
	private void selectControlfunction(boolean isToMouseControl) {
		if (isMouseControl == isToMouseControl) {
			return;
		}
		gm_mouse.setTextColor(isToMouseControl ? getResources().getColor(R.color.green_28d61b) : getResources().getColor(R.color.white));
		gm_controller.setTextColor(isToMouseControl ? getResources().getColor(R.color.white) : getResources().getColor(R.color.green_28d61b));
		doAnimate();
		if (mListener != null) {
			if (isToMouseControl) {
				mListener.changeToMouseControl();
			} else {
				mListener.changeToGamepadControl();
			}
		}
		isMouseControl = !isMouseControl;
	}

	/**
	 * Leaving the mouse tab slides the bar from 0 to lineDistance, and returning slides it back;
	 * clearAnimation stops any slide in progress first, and setFillAfter holds the bar at the end
	 * point since its layout params never move.
	 */
	private void doAnimate() {
		gm_tabline.clearAnimation();
		TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, isMouseControl ? 0 : lineDistance, Animation.ABSOLUTE, isMouseControl ? lineDistance
				: 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		anim.setDuration(200);
		anim.setFillAfter(true);
		gm_tabline.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	public void setOnTabChangedListener(OnTabChangedListener listener) {
		this.mListener = listener;
	}

	public interface OnTabChangedListener {
		void changeToMouseControl();

		void changeToGamepadControl();
	}
	
	public void setOnButtonsClickListener(OnButtonsClickListener buttonsClickListener) {
		this.mButtonsClickListener = buttonsClickListener;
	}
	public interface OnButtonsClickListener {
		void close();
		void settting();
		void back();
		void help();
	}
	/**
	 * Replaces the labels of the first and second tab; the selection state and colors are
	 * untouched.
	 */
	public void setIconText(String first,String second){
		gm_mouse.setText(first);
		gm_controller.setText(second);
	}
}
