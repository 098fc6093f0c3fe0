/*
 * Plays a race animation: the car enters, speeds off upward, the start flag waves and fades, and
 * then the activity finishes. MatchHelper drives it by posting to mHandler, which onCreate
 * registers with it. MATCH_OUT and MATCH_READY recolour the guide text, MATCH_GO_DELAY stores an
 * entry slide and schedules MATCH_GO, and MATCH_GO starts the car. Chained animation listeners and
 * messages 1, 2 and RELEASE then run the ending, and onStop clears the helper's data.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.model.MatchHelper;

public class MatchActivity extends Activity {

	private MatchHelper matcher;

	private TextView mGuide;
	private ImageView mCar;
	private AnimationDrawable mFram;
	private TranslateAnimation mMove;
	private Animation mTran;
	private Animation mFade;
	private Animation mDown;
	private ImageView mFlag;
	private View mGirl;
	private View mStartLine;

	private Resources mR;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Hands MatchHelper the start line's span narrowed by the car width on each side,
				// taken at the line's top. For example, a line from 100 to 700 with an 80-wide car
				// gives 180 and 620.
				matcher.setReadyRect(mStartLine.getLeft()
						+ mCar.getWidth(), mStartLine.getTop(),
						mStartLine.getRight() - mCar.getWidth());
				break;
			case 1:
				// The flag drawable is one-shot, so it is stopped first to play again from the
				// first frame.
				mFram.stop();
				mFram.start();// 旗帜动画
				// 700 ms later message 2 fades the flag; 250 ms after that, RELEASE stops
				// vibration and closes the activity.
				sendEmptyMessageDelayed(2, 700L);
				break;
			case 2:
				mFlag.startAnimation(mFade);
				sendEmptyMessageDelayed(MatchHelper.RELEASE, 250L);// 切换动画
				break;
			case MatchHelper.RELEASE:
				matcher.stopVib();
				finish();
				break;
			case MatchHelper.MATCH_OUT:
				mGuide.setTextColor(mR.getColor(R.color.color_result_white));

				break;
			case MatchHelper.MATCH_READY:
				mGuide.setTextColor(mR.getColor(R.color.color_car_guide));

				break;
			case MatchHelper.MATCH_GO:
				mGuide.setTextColor(mR.getColor(R.color.color_car_guide));
				mCar.setVisibility(View.VISIBLE);
				matcher.start();

				mCar.setImageResource(R.drawable.ic_car_mini_1);// 默认起跑
				// An int[2] in obj replaces mMove with a slide from (-x,-y) to the car's place.
				// Without one, the mMove stored by MATCH_GO_DELAY is reused, and if there is none
				// the car goes straight to mTran.
				if (msg.obj != null) {
					int arr[] = (int[]) msg.obj;
					if (arr.length == 2) {
						Log.d("anim", "anim: x=" + arr[0] + " y=" + arr[1]
								+ " w=" + mCar.getWidth() + " h="
								+ mCar.getHeight());
						mMove = new TranslateAnimation(-arr[0], 0, -arr[1], 0);
						mMove.setDuration(500L);
					}
				}

				// The entry slide runs first and mTran starts when it ends, so the car reaches its
				// place before taking off.
				if (mMove != null)
					mMove
							.setAnimationListener(new Animation
									.AnimationListener() {
								@Override
								public void onAnimationStart(
										Animation animation) {
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {
								}

								@Override
								public void onAnimationEnd(
										Animation animation) {
									mCar.startAnimation(mTran);
									mTran.setFillAfter(true);
								}
							});

				if (mMove != null) {
					mCar.startAnimation(mMove);
					mMove.setFillAfter(true);
				} else {
					mCar.startAnimation(mTran);
					mTran.setFillAfter(true);
				}
				break;
			// Only records the entry slide. The car starts 700 ms later through message MATCH_GO.
			case MatchHelper.MATCH_GO_DELAY:
				if (msg.obj != null) {
					int arr[] = (int[]) msg.obj;
					if (arr.length == 2) {
						Log.d("anim", "anim: x=" + arr[0] + " y=" + arr[1]
								+ " w=" + mCar.getWidth() + " h="
								+ mCar.getHeight());
						mMove = new TranslateAnimation(-arr[0], 0, -arr[1], 0);
						mMove.setDuration(500L);
					}
				}

				sendEmptyMessageDelayed(MatchHelper.MATCH_GO, 700L);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before setContentView, which a window feature request requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_match);

		mR = getResources();
		matcher = MatchHelper.getInstance(this);
		matcher.registOb(mHandler);

		mFram = (AnimationDrawable) mR.getDrawable(R.drawable.flag_anim_list);
		mFram.setOneShot(true);

		mTran = AnimationUtils.loadAnimation(this, R.anim.move_up_out);
		mTran.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// As the car takes off, the girl fades and the start line drops out; when the
				// takeoff ends, the flag shows and message 1 starts.
				mGirl.startAnimation(mFade);
				mStartLine.startAnimation(mDown);
				mStartLine.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mFlag.setVisibility(View.VISIBLE);
				mHandler.sendEmptyMessage(1);
			}
		});
		// These settings override the loaded resource: acceleration factor 2 over 1200 ms.
		mTran.setInterpolator(new AccelerateInterpolator(2));
		mTran.setDuration(1200);

		// Handled only after onCreate returns, so the view fields assigned below are set by then.
		// Views not yet laid out report zero size, and the 300 ms repeat below sends the bounds
		// again.
		mHandler.sendEmptyMessage(0);// 重置每次的进入位置

		mDown = AnimationUtils.loadAnimation(this, R.anim.move_down_out);
		mDown.setInterpolator(new AccelerateInterpolator(1));

		mFade = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		// mFade serves both the girl and the flag, and whichever ends first hides both.
		mFade.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mGirl.setVisibility(View.INVISIBLE);
				mFlag.setVisibility(View.INVISIBLE);
			}
		});

		mStartLine = findViewById(R.id.ll_car_start);
		mFlag = (ImageView) findViewById(R.id.ll_car_flag);
		mGirl = findViewById(R.id.iv_car_girl);
		mFlag.setImageDrawable(mFram);

		mGuide = (TextView) findViewById(R.id.ll_car_guide);
		mCar = (ImageView) findViewById(R.id.iv_car_pic);

		mHandler.sendEmptyMessageDelayed(0, 300L);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the helper's data each time the screen stops.
		matcher.clearData();
	}

}
