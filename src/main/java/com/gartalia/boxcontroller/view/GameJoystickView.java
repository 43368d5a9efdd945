/*
 * Sizes and places a JoystickView from a GameConfigComponent: a 427 by 427 pad on the 2208 by 1242
 * reference is scaled to the display and centered on the component's point.
 */
package com.gartalia.boxcontroller.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.gartalia.boxcontroller.model.GameConfigComponent;

public class GameJoystickView extends JoystickView {
	/**
	 * Static, so each new pad overwrites them for all instances.
	 */
	static int AndroidWindowSizeW;
	static int AndroidWindowSizeH;
	static float AppleWindowSizeW = 2208;
	static float AppleWindowSizeH = 1242;
	static int DefaultPadSizeWidth = 427;
	static int DefaultPadSizeHeight = 427;
	
	public GameJoystickView(Context context) {
		super(context);
	}
	
	public GameJoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GameJoystickView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The context must be an Activity, since its window manager supplies the display size.
	 */
	public GameJoystickView(Context context, GameConfigComponent _padComponent) {
		super(context);

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);

		AndroidWindowSizeW = dm.widthPixels;
		AndroidWindowSizeH = dm.heightPixels;

		// For a 1920 by 1080 display the pad is 427*1920/2208 = 371 by 371 pixels.
		int androidPadSizeW = (int) (DefaultPadSizeWidth * AndroidWindowSizeW / AppleWindowSizeW);
		int androidPadSizeH = (int) (DefaultPadSizeHeight * AndroidWindowSizeH / AppleWindowSizeH);

		float configCenterX = _padComponent.centerX;
		float configCenterY = _padComponent.centerY;

		// The config center is halved, so 1 lands at mid-screen: centerX 1 gives 960, and the
		// margin 960-185 = 775 centers the pad there.
		int centerX = (int) (AndroidWindowSizeW * configCenterX / 2f);
		int centerY = (int) (AndroidWindowSizeH * configCenterY / 2f);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				androidPadSizeW, androidPadSizeH);
		layoutParams.setMargins(centerX - (androidPadSizeW / 2),
				centerY - (androidPadSizeH / 2), 0, 0);

		setLayoutParams(layoutParams);
	}
}
