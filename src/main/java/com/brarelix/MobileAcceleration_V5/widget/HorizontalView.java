/*
 * Builds one TextView per step label inside a horizontal strip and keeps the last step reached in
 * mPosition. initPosition resets step colours from an index onward. scrollToPosition colours one
 * step as done or failed and scrolls it into view.
 */
package com.brarelix.MobileAcceleration_V5.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.R;

/**
 * The clean-up step strip: memory, process, cache, autoboot, history, acceleration. Each step
 * reached is marked done (or failed) and scrolled into view.
 */
public class HorizontalView extends HorizontalScrollView {
	private static final int[] STEPS = { R.string.clear_memory_lable,
			R.string.clear_process_lable, R.string.clear_cache_lable,
			R.string.clear_autoboot_lable, R.string.clear_history_lable,
			R.string.clear_fastclear_lable };
	private static final int COLOR_WAIT = Color.parseColor("#9aa5ad");
	private static final int COLOR_DONE = Color.parseColor("#2d9fd8");
	private static final int COLOR_FAILED = Color.parseColor("#ff451e");

	private final LinearLayout mStrip;
	/**
	 * A value of -1 means no step reached yet; the constructor's initPosition(0) sets exactly
	 * that.
	 */
	private int mPosition = -1;

	public HorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mStrip = new LinearLayout(context);
		mStrip.setGravity(Gravity.CENTER_VERTICAL);
		for (int step : STEPS) {
			TextView tv = new TextView(context);
			tv.setText(step);
			tv.setTextSize(16);
			tv.setPadding(24, 8, 24, 8);
			mStrip.addView(tv);
		}
		addView(mStrip);
		initPosition(0);
	}

	public int getPosition() {
		return mPosition;
	}

	/** Marks every step from i on as still to do. */
	public void initPosition(int i) {
		// Points at the step before i; for example, initPosition(2) leaves steps 0 and 1 with
		// their colours and sets mPosition to 1.
		mPosition = i - 1;
		for (int k = 0; k < mStrip.getChildCount(); k++)
			if (k >= i)
				((TextView) mStrip.getChildAt(k)).setTextColor(COLOR_WAIT);
		scrollTo(0, 0);
	}

	public void scrollToPosition(int i) {
		scrollToPosition(i, false);
	}

	public void scrollToPosition(int i, boolean failed) {
		// Out-of-range indexes are ignored, leaving position and colours unchanged.
		if (i < 0 || i >= mStrip.getChildCount())
			return;
		mPosition = i;
		TextView tv = (TextView) mStrip.getChildAt(i);
		tv.setTextColor(failed ? COLOR_FAILED : COLOR_DONE);
		// Places the step's left edge a third of the way across; for example, in a 900-wide view a
		// step at x=700 scrolls to 400, and steps near the start clamp to 0.
		smoothScrollTo(Math.max(0, tv.getLeft() - getWidth() / 3), 0);
	}
}
