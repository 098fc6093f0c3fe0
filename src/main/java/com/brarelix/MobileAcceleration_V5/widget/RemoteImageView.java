/*
 * Shows the bitmap for a URL. It reads BitmapUtil's local copy first; otherwise it shows a default
 * drawable while a DownloadTask fetches the image. When a task finishes for the URL still held in
 * mUrl, it shows the bitmap, or, if none arrived, it calls setImageUrl again, so the same URL is
 * retried until mFailure passes MAX_FAILURES.
 */
package com.brarelix.MobileAcceleration_V5.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brarelix.MobileAcceleration_V5.R;
import com.brarelix.MobileAcceleration_V5.tool.BitmapUtil;

import java.util.concurrent.RejectedExecutionException;

public class RemoteImageView extends ImageView {

	private String mUrl;
	private String mLastUrl;
	private Context mContext;
	private Bitmap mNetMap;
	private boolean mIsDownload;
	private int mFailure;
	private static int MAX_FAILURES = 3;
	private int mDefaultImage =R.drawable.ic_download_defalut;

	public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public RemoteImageView(Context context) {
		super(context);
		this.mContext = context;
	}

	public void setImageUrl(String url) {
		if (!TextUtils.isEmpty(url)) {

			if (mUrl != null && mUrl.equals(url)) {
				// With MAX_FAILURES at 3, a URL gets four download attempts before only the
				// default image is shown.
				if (mFailure > MAX_FAILURES) {
					loadDefaultImage();
					return;
				}
			} else {
				mUrl = url;
				mFailure = 0;
			}
			Bitmap localBmp = BitmapUtil.getLocalBitmap(url, mContext);
			if (localBmp != null) {
				setScaleType(ScaleType.FIT_XY);
				setImageBitmap(localBmp);
			} else {
				loadDefaultImage();
				// mIsDownload marks a running task. A repeat of the URL already being fetched
				// waits for that task, while a different URL starts a second task and restarts the
				// failure count.
				if (!mIsDownload) {
					mFailure++;
					mLastUrl = url;
					try {
						new DownloadTask().execute(url);
					} catch (RejectedExecutionException e) {
						
					}
				} else {
					if (!url.equals(mLastUrl)) {
						mLastUrl = url;
						mFailure = 0;
						try {
							new DownloadTask().execute(url);
						} catch (RejectedExecutionException e) {
							
						}
					}
				}
			}
		}
	}

	private void loadDefaultImage(){
		// Default images are centered, while loaded bitmaps are stretched with FIT_XY.
		setScaleType(ScaleType.FIT_CENTER);
		if(mDefaultImage>0){
			setImageResource(mDefaultImage);
		}
	}

	class DownloadTask extends AsyncTask<String, Void, String> {

		private String mTaskUrl;

		@Override
		public void onPreExecute() {
			mIsDownload = true;
			// Cleared so that a bitmap from an earlier task is not shown for this one.
			mNetMap = null;
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... params) {
			try {
				mTaskUrl = params[0];
				mNetMap = BitmapUtil.getBitmap(mTaskUrl, mContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mTaskUrl;
		}

		@Override
		public void onPostExecute(String urlStr) {
			super.onPostExecute(urlStr);
			mIsDownload = false;
			// Results for a URL the view no longer shows are dropped; a null network bitmap falls
			// back to the local copy before a retry.
			if (this.mTaskUrl.equals(mUrl)) {
				if (mNetMap == null) {
					mNetMap = BitmapUtil.getLocalBitmap(urlStr, mContext);
				}
				if (mNetMap == null && urlStr.equals(mLastUrl)) {
					setImageUrl(urlStr);
				} else {
					setImageBitmap(mNetMap);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}

}
