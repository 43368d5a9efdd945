/*
 * Runs the pull gesture as a four-state machine driven from onTouchEvent. DONE hides the header
 * with a negative top padding, PULL_TO_REFRESH and RELEASE_TO_REFRESH grow it with the finger, and
 * REFRESHING pins it fully open. changeHeaderView is the only place mState changes. The touch path
 * ignores events while REFRESHING, so the owner must call onRefreshComplete to get back to DONE.
 */
package com.gartalia.boxcontroller.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartalia.boxcontroller.R;

/**
 * ListView with two header rows: a pull-to-refresh header, hidden until the list is pulled down,
 * and a tip row with a progress bar. Item positions therefore start at 2. Pulling the list down
 * past the header's height and releasing starts onRefresh, unless refreshing is switched off.
 */
public class PullToRefreshListView extends ListView {

	/**
	 * The header moves by a third of the finger's distance.
	 */
	private static final int RATIO = 3;

	private static final int DONE = 0, PULL_TO_REFRESH = 1, RELEASE_TO_REFRESH = 2, REFRESHING = 3;

	private View mHeadView;
	private TextView mHeadTips;
	private ProgressBar mHeadProgress;
	private ProgressBar mTipProgress;
	/**
	 * Natural height of the pull header, measured once in init; all the padding arithmetic uses
	 * this value.
	 */
	private int mHeadHeight;
	private int mState = DONE;
	private boolean isRefreshable = true;
	/**
	 * True only once the gesture is known to be at the list's top, so only pulls from the first
	 * row move the header.
	 */
	private boolean isTracking = false;
	private float mStartY;
	private OnRefreshListener mRefreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeadView = inflater.inflate(R.layout.list_refresh_head, this, false);
		mHeadTips = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mHeadProgress = (ProgressBar) mHeadView.findViewById(R.id.head_refreshing);
		// Measuring without constraints before layout gives the header's height up front, so it
		// can be hidden before it is ever drawn.
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeadHeight = mHeadView.getMeasuredHeight();
		// Added first, so it sits at header position 0 and the tip row at position 1; false makes
		// neither of them selectable.
		addHeaderView(mHeadView, null, false);

		View tipView = inflater.inflate(R.layout.list_tip_head, this, false);
		((TextView) tipView.findViewById(R.id.tvMsg)).setText(R.string.box_choice);
		mTipProgress = (ProgressBar) tipView.findViewById(R.id.progressBarTip);
		addHeaderView(tipView, null, false);
		// Starts hidden: DONE sets the top padding to minus the header height.
		changeHeaderView(DONE);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	/**
	 * While false, pulling does nothing.
	 */
	public void setRefreshable(boolean refreshable) {
		isRefreshable = refreshable;
	}

	public void onRefreshComplete() {
		changeHeaderView(DONE);
		setTipProgress(false);
	}

	public void setTipProgress(boolean show) {
		mTipProgress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a refresh runs or refreshing is switched off, touches go straight to the ListView.
		if (isRefreshable && mState != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Tracking begins only when the first visible row is position 0, which is the pull
				// header itself.
				isTracking = getFirstVisiblePosition() == 0;
				mStartY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// A gesture that began lower down starts tracking once the list reaches its top,
				// and it measures from that point so the header doesn't jump.
				if (!isTracking && getFirstVisiblePosition() == 0) {
					isTracking = true;
					mStartY = event.getY();
				}
				if (isTracking) {
					// For example, a finger 240 px below mStartY gives 240 / 3 = 80; with a 60 px
					// header that is RELEASE_TO_REFRESH with top padding 80 - 60 = 20, while 150
					// px gives 50, PULL_TO_REFRESH, with padding -10, so the header shows in part.
					int pulled = (int) ((event.getY() - mStartY) / RATIO);
					if (pulled > 0) {
						changeHeaderView(pulled >= mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
						mHeadView.setPadding(0, pulled - mHeadHeight, 0, 0);
						// Holds the list at its top while the header grows, and returning true
						// stops the ListView from scrolling on the same move.
						setSelection(0);
						return true;
					}
					// A finger back above the start point hides the header but keeps tracking, so
					// pulling down again resumes.
					changeHeaderView(DONE);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isTracking = false;
				// Only a release past the header's height refreshes; the header is pinned open
				// before the listener runs, and with no listener the state still stays REFRESHING
				// until onRefreshComplete.
				if (mState == RELEASE_TO_REFRESH) {
					changeHeaderView(REFRESHING);
					if (mRefreshListener != null) {
						mRefreshListener.onRefresh();
					}
				} else if (mState == PULL_TO_REFRESH) {
					changeHeaderView(DONE);
				}
				break;
			}
		}
		// Every event also reaches the ListView unless a pull move returned early above, so taps
		// and normal scrolling keep working.
		return super.onTouchEvent(event);
	}

	private void changeHeaderView(int state) {
		mState = state;
		switch (state) {
		case DONE:
			// A negative top padding equal to the height pushes the whole header above the list's
			// top edge.
			mHeadView.setPadding(0, -mHeadHeight, 0, 0);
			mHeadProgress.setVisibility(View.GONE);
			break;
		case PULL_TO_REFRESH:
			mHeadTips.setText(R.string.pull_to_refresh_ok);
			mHeadProgress.setVisibility(View.GONE);
			break;
		case RELEASE_TO_REFRESH:
			mHeadTips.setText(R.string.pull_to_refresh_release_label);
			mHeadProgress.setVisibility(View.GONE);
			break;
		case REFRESHING:
			// Zero padding shows the full header for as long as the refresh runs.
			mHeadView.setPadding(0, 0, 0, 0);
			mHeadTips.setText(R.string.pull_to_refresh_refreshing_label);
			mHeadProgress.setVisibility(View.VISIBLE);
			break;
		}
	}
}
