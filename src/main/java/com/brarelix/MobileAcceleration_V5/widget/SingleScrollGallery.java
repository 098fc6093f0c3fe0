/*
 * Replaces Gallery's free fling with one D-pad key step, so a fling moves the selection by a
 * single item.
 */
package com.brarelix.MobileAcceleration_V5.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that moves one picture per fling, in the fling's direction.
 */
public class SingleScrollGallery extends Gallery {
	public SingleScrollGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A rightward finger move (e2 right of e1) steps left; when either event is null, the sign
		// of the horizontal velocity decides.
		boolean toLeft = e1 != null && e2 != null ? e2.getX() > e1.getX() : velocityX > 0;
		onKeyDown(toLeft ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}
}
