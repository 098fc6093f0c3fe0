/*
 * Draws a bitmap rotated by _degree about the bitmap's own center, and can spin it on a
 * RotateThread that adds dircetDegree every sleepTime milliseconds and posts a redraw.
 * startRotate, pause and endRotate steer that thread through the shared rotating flag and
 * sleepTime.
 */
package com.brarelix.MobileAcceleration_V5.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.Log;
import android.widget.ImageView;

public class WheelRotateView extends ImageView {
	public boolean rotating;
	private float _x, _y;
	private float _degree = 0;
	public RotateThread rt;
	public long sleepTime = 60;
	public float dircetDegree;
	private Bitmap _bitmap;
	int currentVolumeLevel;
	int destVolumeLevel;
	float cx, cy;
	Paint paint;

	public WheelRotateView(Context context, Bitmap bitmap, int dircetDegree) {
		super(context);
		this._bitmap = bitmap;
		this.dircetDegree = dircetDegree;
		cx = _bitmap.getWidth() / 2f;
		cy = _bitmap.getHeight() / 2f;
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public void setBitmap(Bitmap bitmap) {
		this._bitmap = bitmap;
		cx = _bitmap.getWidth() / 2f;
		cy = _bitmap.getHeight() / 2f;
		this.invalidate();
	}

	public void setDegree(float degree) {
		this._degree = degree;
		this.invalidate();
	}

	public void setDegree(float degree, float x, float y) {
		this._degree = degree;
		this._x = x;
		this._y = y;
		this.invalidate();
	}

	public float getDegree() {
		return _degree;
	}

	public float getRotateX() {
		return _x;
	}

	public float getRotateY() {
		return _y;
	}

	public void startRotate() {
		sleepTime = 20L;
		// The first call creates the thread. Later calls interrupt its current sleep so the new 20
		// ms interval takes effect at once, which is how a pause ends.
		if (rt == null) {
			rt = new RotateThread();
			rotating = true;
			rt.start();
			Log.i("BlowerView", "rotate thread new");
		} else {
			rt.interrupt();
		}
	}

	public void pause() {
		// The thread then stays asleep until startRotate interrupts it.
		sleepTime = Long.MAX_VALUE;
	}

	public void endRotate() {
		rotating = false;
		if (rt != null) {
			rt.interrupt();
			rt = null;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Replaces ImageView drawing entirely: _x and _y are not used, and the bitmap's top-left
		// corner sits at the view origin.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG)); 
		canvas.rotate(_degree, cx, cy);
		canvas.drawBitmap(_bitmap, 0, 0, paint);
	}

	class RotateThread extends Thread {
		@Override
		public void run() {
			while (rotating) {
				try {
					Thread.currentThread().sleep(sleepTime);
				} catch (InterruptedException e) {

				}
				// An interrupt only cuts the sleep short. At 20 ms and 6 degrees per step, the
				// wheel turns about 300 degrees a second; subtracting 360 first keeps _degree
				// below 360 plus one step.
				if (_degree >= 360F) {
					_degree -= 360F;
				}
				_degree += dircetDegree;
				postInvalidate();
			}
			super.run();
		}
	}
}
