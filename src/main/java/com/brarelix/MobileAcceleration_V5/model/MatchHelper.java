/*
 * Turns a drag of a floating view into a release gesture and reports each stage to the registered
 * Handler. The expected order is onStartMove, then onViewMove for each position, then onRelease.
 * Moving below the top edge set by setReadyRect arms the state and starts vibration. Releasing
 * while armed may start a process-kill thread, and that thread's message to mHandler fills
 * resault. clearData shows resault as a toast and unregisters the Handler.
 */
package com.brarelix.MobileAcceleration_V5.model;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.R;
import com.brarelix.MobileAcceleration_V5.domain.AcceleratResault;
import com.brarelix.MobileAcceleration_V5.tool.ThreadKillProcess;
import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.brarelix.MobileAcceleration_V5.view.FloatView;
import com.umeng.analytics.MobclickAgent;

import java.util.Random;

public class MatchHelper {

	public static final int START_HOLD = 10500;
	public static final int MATCH_READY = 10501;
	public static final int MATCH_GO = 10502;
	public static final int RELEASE = 10503;
	public static final int MATCH_OUT = 10504;
	public static final int MATCH_GO_DELAY = 10505;

	private Context mContext;
	private Vibrator vibrator;
	private static volatile MatchHelper singleton;
	private Handler mOb;
	private FloatView mFv;

	private float mRectL, mRectT, mRectR;
	private boolean mReady;
	private long startTime;
	private boolean mSoundOn = true;
	private long lastClickTime;

	private AcceleratResault resault;

	private MatchHelper(Context context) {
		mReady = false;
		mRectL = 0;
		mRectT = 0;
		mRectR = 0;
		startTime = 0;
		mOb = null;
		lastClickTime = 0;
		this.mContext = context;
		this.vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private void showResult() {
		if (resault == null) {
			Toast.makeText(mContext,
					mContext.getResources().getString(R.string.clear_times),
					Toast.LENGTH_SHORT).show();
		} else {
			String processStr = mContext.getString(R.string.clear_progress)
					+ resault.clearProcess
					+ mContext.getString(R.string.clear_num);
			String memoryStr = mContext.getString(R.string.clear_memory)
					+ resault.clearMemory + "M";
			String availMemoryStr = mContext.getString(R.string.now_menory)
					+ resault.availMemory + "M";
			Toast.makeText(
					mContext,
					processStr + "\n" + memoryStr + "\n" + availMemoryStr,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The first non-null context is kept for toasts, preferences and system services; contexts
	 * passed on later calls are ignored.
	 */
	public static MatchHelper getInstance(Context context) {
		if (context == null)
			return null;
		if (singleton == null) {
			synchronized (MatchHelper.class) {
				if (singleton == null) {
					singleton = new MatchHelper(context);
				}
			}
		}
		return singleton;
	}

	public void clearData() {
		// Shows whatever resault holds at this moment; a kill pass started on release fills it
		// only after its message 100 reaches mHandler.
		if (mReady) {
			showResult();
		}
		mReady = false;
		vibrator.cancel();
		mOb = null;
	}

	public void registOb(Handler observer) {
		this.mOb = observer;
	}

	public void setFv(FloatView fv) {
		this.mFv = fv;
	}

	public void setReadyRect(float l, float t, float r) {
		mRectL = l;
		mRectT = t;
		mRectR = r;
	}

	public boolean onViewMove(float x, float y) {

		// A top edge of zero or less leaves the gesture unarmable. Arming also needs a registered
		// Handler, so with none, moves below the edge return true but send nothing and do not
		// vibrate.
		if (mRectT > 0 && y > mRectT) {
			if (!mReady) {
				if (mOb != null) {
					mReady = true;
					mOb.sendEmptyMessage(MATCH_READY);
					if (mSoundOn) {
						// Repeat index 0 loops the 10 ms pause and 90 ms buzz until stopVib or
						// cancel is called.
						vibrator.vibrate(new long[] { 10, 90 }, 0);
					}
				}
			}
			return true;
		} else {
			if (mReady) {
				mReady = false;
				if (mOb != null) {
					mOb.sendEmptyMessage(MATCH_OUT);
				}
			}
			stopVib();
			return false;
		}
	}

	public void onStartMove() {
		startTime = System.currentTimeMillis();
		if (mOb != null) {
			mOb.sendEmptyMessage(START_HOLD);
		}
		mSoundOn = Tools.getSprBoolean(mContext, "sound_float", true);
	}

	public boolean onRelease(int[] position) {
		long now = System.currentTimeMillis();
		if (mOb != null) {
			if (mReady) {
				if (mSoundOn) {
					vibrator.cancel();
					// A single pattern with no repeat: wait 550 ms, buzz 200 ms, pause 20 ms, buzz
					// 200 ms.
					vibrator.vibrate(new long[] { 550, 200, 20, 200 }, -1);
				}
				// Within 30 seconds of the last kill pass, no new pass runs and resault is set to
				// null, so showResult falls back to the clear_times message.
				if (now - lastClickTime < 30 * 1000) {
					resault = null;
				} else {
					lastClickTime = System.currentTimeMillis();
					new ThreadKillProcess(mContext, mHandler).start();
					Tools.setAccRecentLy(true, Tools.getTotalMemory() >> 20);
				}

				MobclickAgent.onEvent(mContext, "car_act");

				Message msg = mOb.obtainMessage();
				msg.obj = position;

				// A release less than 400 ms after onStartMove is reported as MATCH_GO_DELAY
				// instead of MATCH_GO; either message carries position as obj.
				if (now - startTime < 400) {
					Log.d("match", "match delay");
					msg.what = MATCH_GO_DELAY;
				} else {
					Log.d("match", "match go");
					msg.what = MATCH_GO;
				}
				mOb.sendMessage(msg);
				return true;
			} else {
				stopVib();
				mOb.sendEmptyMessage(RELEASE);
			}
		}
		return false;
	}

	public void start() {
		if (mFv != null) {
			mFv.setActPosition();
		}
	}

	public boolean isGo() {
		return mReady;
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				/** 总共清理内存大小 */
				int clearTotalMemory = msg.arg1;
				int clearTotalProcess = msg.arg2;
				/** 手机上总内存 */
				int totalMemorySize = (int) (Tools.getTotalMemory() >> 20);
				// For example, 300 cleared out of 2048 gives 30000 / 2048 = 14, so the result is a
				// random value from 19 to 24, while 800 cleared gives 39, which is used as is. A
				// total below one unit after the 20-bit shift makes this division throw.
				int accelerationTemp = clearTotalMemory * 100 / totalMemorySize;
				int accelerationRandom = new Random().nextInt(6)
						+ accelerationTemp + 5;

				ActivityManager mActivityManager = (ActivityManager) mContext
						.getSystemService(Context.ACTIVITY_SERVICE);

				int freeMemory = Tools.getNowAvailMemory(mActivityManager);
				int usedMemory = totalMemorySize - freeMemory;

				/** 不超过30%时在清理百分比上加5到10 */
				int accelerationResult = accelerationTemp > 30 ? accelerationTemp
						: accelerationRandom;

				resault = new AcceleratResault();
				resault.clearAcceleration = accelerationResult;
				resault.clearMemory = clearTotalMemory;
				resault.clearProcess = clearTotalProcess;
				resault.usedMemory = usedMemory;
				resault.availMemory = freeMemory;
				break;

			default:
				break;
			}
		}
	};

	public void stopVib() {
		vibrator.cancel();
	}

}
