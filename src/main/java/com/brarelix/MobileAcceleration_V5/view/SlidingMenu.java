/*
 * Stacks the menu row at index 0 above a centre panel that fills the remaining height. setMenuView
 * adds the menu hidden, and showMenuView later reveals it, optionally sliding the centre panel
 * down from a quarter of this view's height.
 */
package com.brarelix.MobileAcceleration_V5.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * The main screen's body: the menu row above and the centre panel below it. showMenuView shows
 * the menu, sliding the centre panel in the first time when asked to.
 */
public class SlidingMenu extends LinearLayout {
	private View mMenuView;
	private View mCenterView;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setCenterView(View view) {
		mCenterView = view;
		// A height of 0 with weight 1 gives the centre panel all the height left after the menu's
		// wrap_content row.
		addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	public void setMenuView(View view) {
		mMenuView = view;
		// INVISIBLE rather than GONE, so the menu row keeps its space and revealing it does not
		// shift the centre panel.
		view.setVisibility(View.INVISIBLE);
		addView(view, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void showMenuView(boolean animate) {
		if (mMenuView == null)
			return;
		mMenuView.setVisibility(View.VISIBLE);
		if (animate && mCenterView != null) {
			// Starts the panel a quarter of this view's height above its place; for example, at
			// height 800 it moves from -200 to 0 in 400 ms.
			TranslateAnimation slide = new TranslateAnimation(0, 0, -getHeight() / 4f, 0);
			slide.setDuration(400);
			mCenterView.startAnimation(slide);
		}
	}
}
