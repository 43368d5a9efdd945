/*
 * Draws an on-screen joystick: a square pad background, four arrow views at its edges and an inner
 * knob, laid out with 268-pixel design sizes and rescaled from them when the view's size changes.
 * The layout-params objects are kept as fields and changed in place by onSizeChanged and
 * onTouchEvent, and onLayout reapplies them so the children pick up the new values. A touch
 * centers the knob under the finger, clamped inside the pad, and lights the arrows for the quarter
 * band the finger is in. Release recenters the knob and unlights the arrows. After each touch
 * event the listener gets the knob position on a -1..1 scale per axis.
 */
package com.gartalia.boxcontroller.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.gartalia.boxcontroller.R;

public class JoystickView extends RelativeLayout{
	
	String TAG = getClass().getSimpleName();
	
	private View leftArrow , rightArrow , upArrow , downArrow , inner_joy;
	
	/**
	 * Each arrow's first bitmap is its resting image and the second its lit image, shown while the
	 * touch is in that arrow's outer quarter.
	 */
	private Bitmap leftArrowN , leftArrowH;
	private Bitmap rightArrowN , rightArrowH;
	private Bitmap upArrowN , upArrowH;
	private Bitmap downArrowN , downArrowH;
	private RelativeLayout.LayoutParams inner_joy_layout , left_arrow_layout , right_arrow_layout , up_arrow_layout , down_arrow_layout;
	
	/**
	 * Design sizes in pixels for a 268-wide pad; the margins set in init are computed for this
	 * size, and onSizeChanged scales everything from it.
	 */
	static float Default_Inner_Joy_Size = 158;
	static float Default_Background_Size = 268;
	static float Default_Arrow_Size = 22;
	
	private JoystickChangeListener mJoystickChangeListener;

	public JoystickView(Context context) {
		super(context);
		init();
	}

	public JoystickView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public JoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		Bitmap background = BitmapFactory.decodeResource(getResources(),R.drawable.gm_ok_ground);
		Bitmap joystick = BitmapFactory.decodeResource(getResources(),R.drawable.gm_ok);
		leftArrowN = BitmapFactory.decodeResource(getResources(),R.drawable.gm_left_n);
		leftArrowH = BitmapFactory.decodeResource(getResources(),R.drawable.gm_left_h);
		rightArrowN = BitmapFactory.decodeResource(getResources(),R.drawable.gm_right_n);
		rightArrowH = BitmapFactory.decodeResource(getResources(),R.drawable.gm_right_h);
		upArrowN = BitmapFactory.decodeResource(getResources(),R.drawable.gm_up_n);
		upArrowH = BitmapFactory.decodeResource(getResources(),R.drawable.gm_up_h);
		downArrowN = BitmapFactory.decodeResource(getResources(),R.drawable.gm_down_n);
		downArrowH = BitmapFactory.decodeResource(getResources(),R.drawable.gm_down_h);
		
		//初始化背景移动盘
		RelativeLayout.LayoutParams background_layout = new RelativeLayout.LayoutParams((int)Default_Background_Size, (int)Default_Background_Size);
		// Requests a 268 by 268 size from the parent; the size actually given arrives later
		// through onSizeChanged.
		this.setBackground(new BitmapDrawable(getResources(), background));
		this.setLayoutParams(background_layout);
		
		//四个箭头
		leftArrow = new View(getContext());
		left_arrow_layout = new RelativeLayout.LayoutParams((int)Default_Arrow_Size, (int)Default_Arrow_Size);
		// Arrows sit 8 px in from their edge and centered along it: (268 - 22) / 2 = 123, and 268
		// - 22 - 8 = 238 for the right and bottom ones.
		left_arrow_layout.setMargins(8, 123, 0, 0);
		leftArrow.setLayoutParams(left_arrow_layout);
		leftArrow.setBackground(new BitmapDrawable(getResources(), leftArrowN));
		this.addView(leftArrow);
		
		rightArrow =  new View(getContext());
		right_arrow_layout = new RelativeLayout.LayoutParams((int)Default_Arrow_Size, (int)Default_Arrow_Size);
		right_arrow_layout.setMargins(238, 123, 0, 0);
		rightArrow.setLayoutParams(right_arrow_layout);
		rightArrow.setBackground(new BitmapDrawable(getResources(), rightArrowN));
		this.addView(rightArrow);
		
		upArrow =  new View(getContext());
		up_arrow_layout = new RelativeLayout.LayoutParams((int)Default_Arrow_Size, (int)Default_Arrow_Size);
		up_arrow_layout.setMargins(123, 8, 0, 0);
		upArrow.setLayoutParams(up_arrow_layout);
		upArrow.setBackground(new BitmapDrawable(getResources(), upArrowN));
		this.addView(upArrow);
		
		downArrow = new View(getContext());
		down_arrow_layout = new RelativeLayout.LayoutParams((int)Default_Arrow_Size, (int)Default_Arrow_Size);
		down_arrow_layout.setMargins(123, 238, 0, 0);
		downArrow.setLayoutParams(down_arrow_layout);
		downArrow.setBackground(new BitmapDrawable(getResources(), downArrowN));
		this.addView(downArrow);
		
		//移动的圆圈
		inner_joy =  new View(getContext());
		inner_joy.setBackground(new BitmapDrawable(getResources(), joystick));
		inner_joy_layout = new RelativeLayout.LayoutParams((int)Default_Inner_Joy_Size, (int)Default_Inner_Joy_Size);
		// Starts the knob centered: (268 - 158) / 2 = 55 on both axes.
		inner_joy_layout.setMargins((int)(Default_Background_Size-Default_Inner_Joy_Size)/2, (int)(Default_Background_Size-Default_Inner_Joy_Size)/2, 0, 0);
		inner_joy.setLayoutParams(inner_joy_layout);
		this.addView(inner_joy);
		

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.i(TAG, "on size changed old w "+oldw+" old h "+oldh+" new w "+w+" new h "+h);
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Sizes always scale from the design defaults, so repeated size changes do not compound: a
		// 536-wide view gives percentH 2 and a knob 316 wide.
		float percentH = w/ Default_Background_Size;
		float percentV = h/ Default_Background_Size;
		// Margins already hold the old size's pixels after the first sizing, so they scale by
		// the change from the old size.
		float marginH = oldw > 0 ? (float) w / oldw : percentH;
		float marginV = oldh > 0 ? (float) h / oldh : percentV;
		
		inner_joy_layout.width = (int) (Default_Inner_Joy_Size * percentH);
		inner_joy_layout.height = (int) (Default_Inner_Joy_Size * percentV);
		// On the first sizing to 536 the knob's margin of 55 becomes 110; a later change from 536
		// back to 268 halves it to 55 again.
		inner_joy_layout.leftMargin = (int) (inner_joy_layout.leftMargin *marginH);
		inner_joy_layout.topMargin = (int)( inner_joy_layout.topMargin * marginV);
		
		left_arrow_layout.width =  (int) (Default_Arrow_Size *  percentH );
		left_arrow_layout.height =  (int) (Default_Arrow_Size *  percentV );
		left_arrow_layout.leftMargin= (int) (left_arrow_layout.leftMargin * marginH);
		left_arrow_layout.topMargin= (int) (left_arrow_layout.topMargin * marginV);
		
		right_arrow_layout.width = (int) (Default_Arrow_Size * percentH);
		right_arrow_layout.height =  (int) (Default_Arrow_Size *  percentV );
		right_arrow_layout.leftMargin =(int) (right_arrow_layout.leftMargin * marginH);
		right_arrow_layout.topMargin = (int) (right_arrow_layout.topMargin * marginV);
		
		up_arrow_layout.width = (int) (Default_Arrow_Size *  percentH );
		up_arrow_layout.height =  (int) (Default_Arrow_Size * percentV );
		up_arrow_layout.leftMargin =  (int)(up_arrow_layout.leftMargin * marginH);
		up_arrow_layout.topMargin = (int) (up_arrow_layout.topMargin * marginV);
		
		down_arrow_layout.width = (int) (Default_Arrow_Size *  percentH );
		down_arrow_layout.height =  (int) (Default_Arrow_Size * percentV );
		down_arrow_layout.leftMargin =  (int)(down_arrow_layout.leftMargin * marginH);
		down_arrow_layout.topMargin = (int) (down_arrow_layout.topMargin * marginV);
		
		
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(changed){
			// setLayoutParams requests a new layout, which is how edits to the shared params
			// objects take effect; the changed guard keeps a following pass with the same bounds
			// from asking again.
			inner_joy.setLayoutParams(inner_joy_layout);
			
			leftArrow.setLayoutParams(left_arrow_layout);
			rightArrow.setLayoutParams(right_arrow_layout);
			upArrow.setLayoutParams(up_arrow_layout);
			downArrow.setLayoutParams(down_arrow_layout);

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On release the knob returns to the center of the current size and every arrow goes back
		// to its resting image.
		if(event.getAction() == MotionEvent.ACTION_UP){
			
			inner_joy_layout.leftMargin = (getWidth() - inner_joy_layout.width )/2;
			inner_joy_layout.topMargin = (getHeight() - inner_joy_layout.height )/2;
			inner_joy.setLayoutParams(inner_joy_layout);
			
			leftArrow.setBackground(new BitmapDrawable(getResources(), leftArrowN));
			rightArrow.setBackground(new BitmapDrawable(getResources(), rightArrowN));
			upArrow.setBackground(new BitmapDrawable(getResources(), upArrowN));
			downArrow.setBackground(new BitmapDrawable(getResources(), downArrowN));
			
		}else if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
			
			int eventX = (int) event.getX();
			int eventY = (int) event.getY();
			
			int width = getWidth();
			int height = getHeight();
			
			// Offset by half the knob so its center follows the finger, then clamped to the free
			// travel 0..width - knob: with width 268 and knob 158 the range is 0..110, so a touch
			// at x 20 gives -59 and clamps to 0, and one at 250 gives 171 and clamps to 110.
			int x = eventX- inner_joy_layout.width/2;
			int y = eventY- inner_joy_layout.height/2;
			
			if(x<=0){
				x=0;
			}
			if(y<=0){
				y=0;
			}
			
			if(x>width - inner_joy_layout.width){
				x = width - inner_joy_layout.width;
			}
			if(y>height - inner_joy_layout.height){
				y = height - inner_joy_layout.height;
			}
			
			inner_joy_layout.leftMargin = x;
			inner_joy_layout.topMargin = y;
			inner_joy.setLayoutParams(inner_joy_layout);
			
			// Arrows light by the band of the raw touch point, not of the clamped knob: width 268
			// lights left below 67 and right above 201 (integer 268 * 3 / 4), with both at rest in
			// between; the vertical bands work the same way.
			if(eventX < width/4){
				leftArrow.setBackground(new BitmapDrawable(getResources(), leftArrowH));
				rightArrow.setBackground(new BitmapDrawable(getResources(), rightArrowN));
			}else if(eventX > width * 3/4){
				leftArrow.setBackground(new BitmapDrawable(getResources(), leftArrowN));
				rightArrow.setBackground(new BitmapDrawable(getResources(), rightArrowH));
			}else{
				leftArrow.setBackground(new BitmapDrawable(getResources(), leftArrowN));
				rightArrow.setBackground(new BitmapDrawable(getResources(), rightArrowN));
			}
			
			if(eventY < height/4){
				upArrow.setBackground(new BitmapDrawable(getResources(), upArrowH));
				downArrow.setBackground(new BitmapDrawable(getResources(), downArrowN));
			}else if(eventY > height * 3/4){
				upArrow.setBackground(new BitmapDrawable(getResources(), upArrowN));
				downArrow.setBackground(new BitmapDrawable(getResources(), downArrowH));
			}else{
				upArrow.setBackground(new BitmapDrawable(getResources(), upArrowN));
				downArrow.setBackground(new BitmapDrawable(getResources(), downArrowN));
			}
			
		}
		// Runs for every event, including actions other than down, move and up, so the listener
		// can see the same position more than once.
		if(mJoystickChangeListener!=null){
			mJoystickChangeListener.onJoystickChanged(this, getJoystickX(), getJoystickY());
		}
		// Returning true keeps the rest of the gesture coming to this view after the down.
		return true;
	}

	/**
	 * Maps the knob's left margin onto -1..1 around half the free travel r: with r 55, margin 0
	 * gives -1, 55 gives 0 and 110 gives 1.
	 */
	public float getJoystickX(){
		float r = (getWidth() - inner_joy_layout.width)/2.0f;
		float x = inner_joy_layout.leftMargin;
		return (x -r)/r;
	}
	
	/**
	 * Same mapping on the vertical axis; since screen y grows downward, the top is -1 and the
	 * bottom is 1.
	 */
	public float getJoystickY(){
		float r = (getHeight() - inner_joy_layout.height)/2.0f;
		float y = inner_joy_layout.topMargin;
		return (y-r)/r;
	}
	
	public void setJoystickChangeListener(JoystickChangeListener lis){
		mJoystickChangeListener =  lis;
	}
	
	public interface JoystickChangeListener{
		public void onJoystickChanged(JoystickView joystickView,float dx ,float dy);
	}
	
}
