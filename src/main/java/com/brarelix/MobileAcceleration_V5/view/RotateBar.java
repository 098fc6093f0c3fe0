/*
 * Draws a stroked 270-degree arc inside the view and, while the view is visible, turns its start
 * by 12 degrees and asks for the next draw 40 ms later, so each onDraw schedules the following
 * one.
 */
package com.brarelix.MobileAcceleration_V5.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning loading indicator: an arc that turns while the view is shown.
 */
public class RotateBar extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private int mAngle = 0;

	public RotateBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.parseColor("#2d9fd8"));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(6);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float pad = mPaint.getStrokeWidth();
		mRect.set(pad, pad, getWidth() - pad, getHeight() - pad);
		canvas.drawArc(mRect, mAngle, 270, false, mPaint);
		if (getVisibility() == VISIBLE) {
			// The modulo keeps the angle in 0 to 348; for example, 348 + 12 = 360 wraps to 0.
			mAngle = (mAngle + 12) % 360;
			postInvalidateDelayed(40);
		}
	}
}
