/*
 * Draws a four-way directional pad from bitmaps and turns touches into per-direction press and
 * release events. Geometry is defined on a 105 by 105 base grid and scaled to the view size:
 * onSizeChanged scales the arrow rectangles and onTouchEvent scales touches back into that grid.
 * The pressed direction is kept as a bit mask; each state change triggers a redraw, which swaps in
 * the pressed bitmap, and a callback for each direction whose bit changed.
 */
package com.gartalia.boxcontroller.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gartalia.boxcontroller.R;

public class GamePadView extends View {
	private Bitmap mPadBackground;
	private Rect mPadRect;
	private Paint mDrawingPaint;

	private Bitmap mArrowLeft;
	private Bitmap mArrowLeftH;
	private Bitmap mArrowRight;
	private Bitmap mArrowRightH;
	private Bitmap mArrowUp;
	private Bitmap mArrowUpH;
	private Bitmap mArrowDown;
	private Bitmap mArrowDownH;

	private Rect mArrowLeftRect;
	private Rect mArrowRightRect;
	private Rect mArrowUpRect;
	private Rect mArrowDownRect;

	/**
	 * Bit mask of pressed directions; only one bit, or none, is set at a time, since onTouchEvent
	 * passes a single mask or 0.
	 */
	private int buttonState = 0;
	/**
	 * Distinct bits, 1, 2, 4 and 8, so directions can be combined in one int and compared with
	 * XOR.
	 */
	private int leftMask = 1;
	private int downMask = 2;
	private int rightMask = 4;
	private int upMask = 8;

	PadDirectionChangeListener mlistener = null;

	public GamePadView(Context context) {
		super(context);
		init();
	}

	public GamePadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GamePadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mDrawingPaint = new Paint();
		mDrawingPaint.setAntiAlias(true);
		mDrawingPaint.setDither(true);
		mDrawingPaint.setFilterBitmap(true);

		// Placeholder until onSizeChanged supplies the real size; the arrow rectangles here are
		// the base layout that onSizeChanged rescales.
		mPadRect = new Rect(0, 0, 105, 105);

		mArrowLeftRect = new Rect(20, 48, 28, 56);
		mArrowRightRect = new Rect(77, 48, 85, 56);
		mArrowUpRect = new Rect(49, 20, 57, 28);
		mArrowDownRect = new Rect(49, 77, 57, 85);

		mPadBackground = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.gm_arrow_bg);

		mArrowLeft = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.gm_arrow_left);
		mArrowLeftH = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.gm_arrow_left_down);

		mArrowRight = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.gm_arrow_right);
		mArrowRightH = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.gm_arrow_right_down);

		mArrowUp = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.gm_arrow_up);
		mArrowUpH = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.gm_arrow_up_down);

		mArrowDown = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.gm_arrow_down);
		mArrowDownH = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.gm_arrow_down_down);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mPadRect = new Rect(0, 0, w, h);

		// scale from the base 105x105 layout so repeated size changes don't compound
		mArrowLeftRect.set(20, 48, 28, 56);
		mArrowRightRect.set(77, 48, 85, 56);
		mArrowUpRect.set(49, 20, 57, 28);
		mArrowDownRect.set(49, 77, 57, 85);

		// For a 210 by 210 view both ratios are 2, so the left arrow becomes (40, 96, 56, 112).
		float ratiow = w / 105f;
		float ratioh = h / 105f;

		mArrowLeftRect
				.set((int) (mArrowLeftRect.left * ratiow),
						(int) (mArrowLeftRect.top * ratioh),
						(int) (mArrowLeftRect.right * ratiow),
						(int) (mArrowLeftRect.bottom * ratioh));
		mArrowRightRect.set((int) (mArrowRightRect.left * ratiow),
				(int) (mArrowRightRect.top * ratioh),
				(int) (mArrowRightRect.right * ratiow),
				(int) (mArrowRightRect.bottom * ratioh));
		mArrowUpRect.set((int) (mArrowUpRect.left * ratiow),
				(int) (mArrowUpRect.top * ratioh),
				(int) (mArrowUpRect.right * ratiow),
				(int) (mArrowUpRect.bottom * ratioh));
		mArrowDownRect.set((int) (mArrowDownRect.left * ratiow),
				(int) (mArrowDownRect.top * ratioh),
				(int) (mArrowDownRect.right * ratiow),
				(int) (mArrowDownRect.bottom * ratioh));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawBitmap(mPadBackground, null, mPadRect, mDrawingPaint);

		// Each arrow shows its pressed bitmap while its bit is set in buttonState.
		Bitmap imageLeft = (((buttonState & leftMask) > 0) ? mArrowLeftH
				: mArrowLeft);
		Bitmap imageRight = (((buttonState & rightMask) > 0) ? mArrowRightH
				: mArrowRight);
		Bitmap imageUp = (((buttonState & upMask) > 0) ? mArrowUpH : mArrowUp);
		Bitmap imageDown = (((buttonState & downMask) > 0) ? mArrowDownH
				: mArrowDown);

		canvas.drawBitmap(imageLeft, null, mArrowLeftRect, mDrawingPaint);
		canvas.drawBitmap(imageRight, null, mArrowRightRect, mDrawingPaint);
		canvas.drawBitmap(imageUp, null, mArrowUpRect, mDrawingPaint);
		canvas.drawBitmap(imageDown, null, mArrowDownRect, mDrawingPaint);

	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_DOWN: {
			// Touch points are mapped into the 105 grid; on a 210 px wide view, x = 30 becomes 15,
			// inside the left zone 0..40 when y maps into 40..65.
			float currentX = (event.getX() * 105f) / mPadRect.width();
			float currentY = (event.getY() * 105f) / mPadRect.height();

			// The four zones don't overlap, so at most one mask is applied per event; a point in
			// none of them, such as the center square 40..65 on both axes or a point exactly on a
			// boundary, leaves the current direction held.
			if (0 < currentX && currentX < 40 && 40 < currentY
					&& currentY < 65) {
				handleStateUpdated(leftMask);

			}

			if (40 < currentX && currentX < 65 && 65 < currentY
					&& currentY < 105) {
				handleStateUpdated(downMask);
			}

			if (65 < currentX && currentX < 105 && 40 < currentY
					&& currentY < 65) {
				handleStateUpdated(rightMask);
			}

			if (40 < currentX && currentX < 65 && 0 < currentY && currentY < 40) {
				handleStateUpdated(upMask);
			}

		}
			break;
		// Lifting the finger, or a gesture taken over by a parent, releases every direction.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			handleStateUpdated(0);
		}
			break;
		}
		// Returning true keeps the gesture's later MOVE and UP events coming to this view.
		return true;
	}

	/**
	 * The same state does nothing, so repeated MOVE events in one zone neither redraw nor repeat
	 * callbacks.
	 */
	private void handleStateUpdated(int newState) {
		int originalState = buttonState;
		if (originalState != newState) {
			buttonState = newState;

			refreshDPadUI();

			// XOR keeps only the bits that changed; going from left (1) to down (2) gives 3, so
			// left is reported released and down pressed. Callbacks run in the order left, right,
			// up, down, so moving from down to left reports the left press before the down
			// release.
			int changedState = originalState ^ newState;
			if ((changedState & leftMask) > 0) {
				if ((newState & leftMask) > 0) {
					if (mlistener != null) {
						mlistener.onButtonStateChanged(
								PadDirectionChangeListener.Direction.Left, true);
					}
				} else {
					if (mlistener != null) {
						mlistener
								.onButtonStateChanged(
										PadDirectionChangeListener.Direction.Left,
										false);
					}
				}
			}

			if ((changedState & rightMask) > 0) {
				if ((newState & rightMask) > 0) {
					if (mlistener != null) {
						mlistener
								.onButtonStateChanged(
										PadDirectionChangeListener.Direction.Right,
										true);
					}
				} else {
					if (mlistener != null) {
						mlistener
								.onButtonStateChanged(
										PadDirectionChangeListener.Direction.Right,
										false);
					}
				}
			}

			if ((changedState & upMask) > 0) {
				if ((newState & upMask) > 0) {
					if (mlistener != null) {
						mlistener.onButtonStateChanged(
								PadDirectionChangeListener.Direction.Up, true);
					}
				} else {
					if (mlistener != null) {
						mlistener
								.onButtonStateChanged(
										PadDirectionChangeListener.Direction.Up,
										false);
					}
				}
			}

			if ((changedState & downMask) > 0) {
				if ((newState & downMask) > 0) {
					if (mlistener != null) {
						mlistener.onButtonStateChanged(
								PadDirectionChangeListener.Direction.Down, true);
					}
				} else {
					if (mlistener != null) {
						mlistener
								.onButtonStateChanged(
										PadDirectionChangeListener.Direction.Down,
										false);
					}
				}
			}
		}
	}

	private void refreshDPadUI() {
		invalidate();
	}

	/**
	 * Replaces any earlier listener; null turns the callbacks off while redraws continue.
	 */
	public void setPadDirectionChangeListener(
			PadDirectionChangeListener mlistener) {
		this.mlistener = mlistener;
	}

	/**
	 * Receives one call per direction whose state changes, with down true on press and false on
	 * release.
	 */
	public static interface PadDirectionChangeListener {
		public static enum Direction {
			Left, Down, Right, Up
		};

		public void onButtonStateChanged(Direction direction, boolean down);
	}

}
