/*
 * Draws a circular progress ring over the ImageView and animates it toward a target on worker
 * threads. Each step goes through setBarProgress, which stores mScale, posts the number to an
 * optional TextView through mHandler and requests a redraw; onDraw then turns mScale into a sweep
 * angle. Set the target with setCurProgress first, and keep the view attached, because each
 * animation loop ends once mAttached is false.
 */
package com.brarelix.MobileAcceleration_V5.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.R;

public class PieProgressBar extends ImageView {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mfPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mScale = 0;
	private float mLastDu = 0;
	private int mMaxProgress = 100;
	private RectF mRectF = new RectF();
	private TextView mTextView = null;
	private int frontAnimationTime = 1100;
	private int backAnimationTime = 1100;
	private int curProgress = 0;
	private boolean mIsRefresh = false;
	private boolean mAttached = false;
	private int curPaintColor = Color.parseColor("#39acf6");
	private int mPaintWidth =100;
	private int screenHeight;
	private int screenWidth;
	private int change = 0;
	private boolean mIsResult =false;
	private int mPaintWidthScale = 0;
	private boolean canDraw = true;

	/**
	 * Created on the thread that builds the view, so setText runs there even though setBarProgress
	 * is called from animation threads; a progress of 0 shows a blank rather than "0".
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mTextView != null ) {
				if(msg.arg1 == 0){
					mTextView.setText(" ");
				}
				else{
					mTextView.setText(msg.arg1 + "");
				}
				
			}
		}
	};

	private void setBarProgress(int progress) {
		mScale = progress;
		Message msg = new Message();
		msg.what = 0;
		msg.arg1 = progress;
		// While a redraw is still pending, steps only move mScale: their numbers never reach the
		// TextView, and the next onDraw paints whatever mScale holds by then.
		if (!mIsRefresh) {
			// set before the redraw is posted, so the redraw's clearing is not overwritten
			mIsRefresh = true;
			mHandler.sendMessageDelayed(msg, 9);
			postInvalidate();
		}
	}

	public PieProgressBar(Context context) {
		this(context, null);
	}

	public void setOnDraw(boolean ondraw){
		this.canDraw = ondraw;
	}
	
	public PieProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(curPaintColor);
		mPaint.setDither(true);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(mPaintWidth);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		
		mRectF = new RectF();

		mfPaint.setXfermode(null);
		mfPaint.setDither(true);
		mfPaint.setColor(curPaintColor);
		mfPaint.setStyle(Paint.Style.STROKE);
		mfPaint.setStrokeWidth(mPaintWidth);
		
		screenHeight = this.getResources().getDisplayMetrics().heightPixels;
		screenWidth = this.getResources().getDisplayMetrics().widthPixels;
	}

	public PieProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCurPaintWidth(int curPaintWidth) {
		change = 0;
		// The stroke width is set the same way in every branch; only the arc inset differs. A
		// 320x480 screen gets change 6, but its main_top_width inset is then replaced by
		// main_s_top_width, because its height is at most 480.
		if (screenWidth == 320 && screenHeight ==480) {
			mPaint.setStrokeWidth(curPaintWidth);
			mfPaint.setStrokeWidth(curPaintWidth);
			mPaintWidthScale = (int) getResources().getDimension(R.dimen.main_top_width);
			change = 6;
		}
		if(screenHeight <= 480){
			mPaint.setStrokeWidth(curPaintWidth);
			mfPaint.setStrokeWidth(curPaintWidth);
			mPaintWidthScale = (int) getResources().getDimension(R.dimen.main_s_top_width);
		}else{
			mPaint.setStrokeWidth(curPaintWidth);
			mfPaint.setStrokeWidth(curPaintWidth);
			mPaintWidthScale = (int) getResources().getDimension(R.dimen.main_top_width);
		}
		invalidate();
	}

	public void setCurRPaintWidth(int curResultPaintWidth) {
		// Switches onMeasure to its result-mode size; nothing here sets it back.
		mIsResult =true;
		mPaint.setStrokeWidth(curResultPaintWidth);
		mfPaint.setStrokeWidth(curResultPaintWidth);
		mPaintWidthScale = (int) getResources().getDimension(R.dimen.result_top_width);
		invalidate();
	}

	public void setCurPaintColor(int curColor) {
		this.curPaintColor = curColor;
		mPaint.setColor(curPaintColor);
		mfPaint.setColor(curPaintColor);
		// The shadow goes on the ring paint only, and only on screens taller than 480 pixels.
		if (screenHeight > 480) {
			mPaint.setShadowLayer(2, 3, 3, curPaintColor);
		}
		invalidate();
	}

	public void setCurRPaintColor(int curColor) {
		this.curPaintColor = curColor;
		mPaint.setColor(curPaintColor);
		mfPaint.setColor(curPaintColor);
		invalidate();
	}

	public void setFrontAnimationTime(int animationTime) {

		this.frontAnimationTime = animationTime;
	}

	public void setBackAnimationTime(int animationTime) {

		backAnimationTime = animationTime;
	}

	public final void setTextView(TextView textView) {
		if (textView != null) {
			this.mTextView = textView;
		}
	}

	private void startBackAnimation(final boolean toClear) {
		new Thread() {
			public void run() {
				int end = 0;
				if (!toClear) {
					end = curProgress;
				}
				for (int i = mScale; i >= end && mAttached; i--) {
					setBarProgress(i);
					try {
						// The delay is divided by the target curProgress, not by the number of
						// steps down, so a lower target makes each backward step slower.
						Thread.sleep(backAnimationTime * 2 / curProgress);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	public void startFrontAnimation(final boolean toZero) {
		if (toZero) {
			mScale = 0;
		}
		new Thread() {
			public void run() {

				for (int i = mScale; i < curProgress && mAttached; i++) {
					setBarProgress(i);
					try {
						// Each step sleeps twice the animation time divided by the target. With
						// 1100 ms and curProgress 50, that is 2200 / 50 = 44 ms, and 50 steps from
						// zero take about 2.2 seconds; the loop stops at curProgress - 1.
						Thread.sleep(frontAnimationTime * 2 / curProgress);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	public void invalidateCurProgress(int curProgress) {
		// The argument only chooses the direction by comparison with mScale; both animations run
		// toward the curProgress field set by setCurProgress.
		if (mScale > curProgress) {
			startBackAnimation(false);
		} else {
			startFrontAnimation(false);
		}
	}

	public final void setMaxProgress(int maxProgress) {
		this.mMaxProgress = maxProgress;
	}

	public final void setCurProgress(int curProgress) {
		this.curProgress = curProgress;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if(mIsResult && screenWidth ==320 && screenHeight ==480){
			width =width - 18;
			height=height - 18;
		}
		// Makes the view at least as tall as it is wide, so a 200x150 measurement becomes 200x200.
		// In result mode on a 320x480 screen, both sides first shrink by 18 pixels.
		if (width > height) {
			height = width;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int w = getWidth();
		int h = getHeight();
		mRectF.left = mPaintWidthScale + change +1;
		mRectF.top = mPaintWidthScale + change;
		mRectF.right = w - mPaintWidthScale - change -1;
		mRectF.bottom = h - mPaintWidthScale - change;
		// Integer arithmetic: an mScale of 37 out of 100 gives 13320 / 100 = 133 degrees,
		// truncated before it is widened to float.
		mLastDu = mScale * 360 / mMaxProgress;
		if (canDraw) {
			// Angles run clockwise from 3 o'clock, so -82 starts the main arc 8 degrees past the
			// top, leaving room for the head arc that begins at -90.
			canvas.drawArc(mRectF, -82, mLastDu, false, mPaint);
			// square-capped head at the top, at most 10 degrees long
			canvas.drawArc(mRectF, -90, mLastDu > 20 ? 10 :mLastDu, false, mfPaint);
		}
		
		// Runs even when canDraw is false, so animation steps keep posting updates.
		mIsRefresh = false;
	}

	@Override
	protected void onDetachedFromWindow() {

		super.onDetachedFromWindow();
		mAttached = false;
	}

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();
		mAttached = true;
	}
}
