package com.brarelix.MobileAcceleration_V5.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The floating menu's memory ring: the used-memory percentage (setCurPos) as an arc, or, while a
 * clean runs (setChanged(false)), the counting-down progress given by setCurrProgress.
 */
public class FloatMenuOvalView extends View {
	private final Paint mBack = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFront = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private int mCurPos = 0;
	private int mProgress = 0;
	private boolean mChanged = true;

	public FloatMenuOvalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBack.setStyle(Paint.Style.STROKE);
		mBack.setStrokeWidth(10);
		mBack.setColor(Color.parseColor("#dde3e8"));
		mFront.set(mBack);
		mFront.setColor(Color.parseColor("#2d9fd8"));
		mText.setColor(Color.parseColor("#2d9fd8"));
		mText.setTextAlign(Paint.Align.CENTER);
		mText.setTextSize(36);
	}

	public int getCurPos() {
		return mChanged ? mCurPos : mProgress;
	}

	public void setCurPos(int percent) {
		mCurPos = percent;
		postInvalidate();
	}

	public void setCurrProgress(int percent) {
		mProgress = percent;
		postInvalidate();
	}

	/** false while a clean runs (the ring follows setCurrProgress), true to show setCurPos again. */
	public void setChanged(boolean changed) {
		mChanged = changed;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float pad = mBack.getStrokeWidth();
		mRect.set(pad, pad, getWidth() - pad, getHeight() - pad);
		canvas.drawArc(mRect, 0, 360, false, mBack);
		int value = getCurPos();
		canvas.drawArc(mRect, -90, value * 360 / 100f, false, mFront);
		canvas.drawText(value + "%", getWidth() / 2f, getHeight() / 2f + 12, mText);
	}
}
