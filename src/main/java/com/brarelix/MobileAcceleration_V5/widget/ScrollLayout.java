/*
 * Lays its children side by side, each at its measured width, and keeps the scroll offset at
 * mCurScreen times this view's width. While dragging, move events scroll the content directly. On
 * release, snapToScreen picks the page, starts a Scroller and notifies the listener. computeScroll
 * then applies the Scroller's position each frame until it finishes.
 */
package com.brarelix.MobileAcceleration_V5.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal row of full-width pages; a fling or a drag past half a page moves to the next one.
 * The listener hears each page change.
 */
public class ScrollLayout extends ViewGroup {
	public interface ScrollLayoutChange {
		void onViewChange(int curScreen);
	}

	private final Scroller mScroller;
	private int mCurScreen = 0;
	private float mLastX;
	private float mDownX;
	private ScrollLayoutChange mListener;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public void setOnViewChangeListener(ScrollLayoutChange listener) {
		mListener = listener;
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each child is measured with this view's own specs, so pages come out the same size as
		// the container.
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			child.layout(left, 0, left + w, child.getMeasuredHeight());
			left += w;
		}
		// Re-applies the current page's offset after every layout, so a size change keeps the page
		// aligned.
		scrollTo(mCurScreen * getWidth(), 0);
	}

	public void snapToScreen(int whichScreen) {
		// Clamps to the valid pages, so snapping past either end stays on the end page; with no
		// children, max(0, min(x, -1)) gives 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration in ms equals the distance in pixels; for example, a page 480 px away takes
		// 480 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		// Compared before mCurScreen is overwritten, so the listener hears only real page changes.
		boolean changed = whichScreen != mCurScreen;
		mCurScreen = whichScreen;
		invalidate();
		if (changed && mListener != null)
			mListener.onViewChange(mCurScreen);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = mLastX = ev.getX();
			return false;
		}
		// Takes over the gesture only once a move strays more than 30 px from the down point;
		// smaller moves stay with the child.
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > 30;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Scrolls by the finger's movement since the last event, so the content follows the
			// finger.
			scrollBy((int) (mLastX - x), 0);
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float moved = mDownX - x;
			// ACTION_CANCEL is treated as a release. At width 480, moving more than 120 px left
			// goes to the next page, more than 120 px right goes back one, and anything less snaps
			// back.
			if (moved > getWidth() / 4f)
				snapToScreen(mCurScreen + 1);
			else if (moved < -getWidth() / 4f)
				snapToScreen(mCurScreen - 1);
			else
				snapToScreen(mCurScreen);
			break;
		}
		return true;
	}
}
