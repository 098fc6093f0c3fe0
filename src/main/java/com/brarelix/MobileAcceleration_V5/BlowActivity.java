/*
 * Turns microphone blowing into a spinning wheel and a single memory clean. onResume starts a
 * MediaRecorder and queues MSG_LEVEL, and the handler then reads the peak amplitude every 100 ms
 * and passes it to onLevel. Loud readings turn the wheel, and the first one also starts
 * ThreadKillProcess with this handler. That thread's MSG_CLEANED reply carries the freed memory in
 * arg1 and the killed process count in arg2, which showResult turns into a toast. onPause stops
 * the polling and releases the recorder, so each resume builds a fresh one.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.domain.AcceleratResault;
import com.brarelix.MobileAcceleration_V5.tool.ThreadKillProcess;
import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.brarelix.MobileAcceleration_V5.widget.WheelRotateView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 吹一吹: a wheel that turns while the microphone hears blowing; the first blow runs one clean
 * (ThreadKillProcess) and its result is shown as the floating menu shows it.
 */
public class BlowActivity extends Activity {
	/**
	 * MSG_LEVEL drives the polling loop; MSG_CLEANED is the code this handler treats as the
	 * clean's result.
	 */
	private static final int MSG_LEVEL = 1;
	private static final int MSG_CLEANED = 100;
	/** Microphone amplitude (0-32767) above which the sound counts as blowing. */
	static final int BLOW_LEVEL = 12000;

	/**
	 * Sized to the wheel bitmap and centred; paused on every quiet reading and in onPause, and
	 * ended in onDestroy.
	 */
	WheelRotateView mWheel;
	private MediaRecorder mRecorder;
	/**
	 * Set once and never reset, so one activity instance runs at most one clean however many times
	 * the user blows.
	 */
	boolean mCleanStarted = false;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LEVEL:
				// A null recorder (released in onPause, or failed in onResume) ends the loop,
				// because no new MSG_LEVEL is queued.
				if (mRecorder != null) {
					// getMaxAmplitude gives the peak since the previous call, so each reading
					// covers roughly the last 100 ms.
					onLevel(mRecorder.getMaxAmplitude());
					sendEmptyMessageDelayed(MSG_LEVEL, 100);
				}
				break;
			case MSG_CLEANED:
				showResult(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, hence ahead of setContentView
		// below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundResource(R.color.color_background);
		Bitmap wheel = BitmapFactory.decodeResource(getResources(), R.drawable.wheel_val);
		mWheel = new WheelRotateView(this, wheel, 12);
		root.addView(mWheel, new FrameLayout.LayoutParams(wheel.getWidth(), wheel.getHeight(), Gravity.CENTER));
		TextView label = new TextView(this);
		label.setText(R.string.menu_blow_btn);
		label.setTextColor(getResources().getColor(R.color.color_blue));
		root.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
		setContentView(root);
		// The flag is saved before the dialog shows, so the help appears only on the first visit,
		// even if it is never dismissed with OK.
		if (!Tools.getSprBoolean(this, "blow_help_shown", false)) {
			Tools.saveSprBoolean(this, "blow_help_shown", true);
			final Dialog help = new Dialog(this);
			help.requestWindowFeature(Window.FEATURE_NO_TITLE);
			help.setContentView(R.layout.blowhelpdialog);
			help.findViewById(R.id.btn_dialog_ok).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					help.dismiss();
				}
			});
			help.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// The recording exists only so amplitude can be read; each resume overwrites the same
			// cache file.
			mRecorder.setOutputFile(new File(getCacheDir(), "blow.3gp").getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
			mHandler.sendEmptyMessageDelayed(MSG_LEVEL, 100);
		} catch (Exception e) {
			Tools.LogD("microphone: " + e);
			mRecorder = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		mHandler.removeMessages(MSG_LEVEL);
		if (mRecorder != null) {
			// stop throws when no audio has been captured yet, as after a very short resume;
			// release below must still run.
			try {
				mRecorder.stop();
			} catch (Exception e) {
			}
			mRecorder.release();
			mRecorder = null;
		}
		mWheel.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWheel.endRotate();
	}

	/** One microphone reading: blowing turns the wheel, and the first blow starts the clean. */
	void onLevel(int amplitude) {
		// For example, a reading of 15000 turns the wheel and may start the clean, while 8000
		// pauses it.
		if (amplitude > BLOW_LEVEL) {
			mWheel.startRotate();
			if (!mCleanStarted) {
				mCleanStarted = true;
				new ThreadKillProcess(getApplicationContext(), mHandler).start();
			}
		} else {
			mWheel.pause();
		}
	}

	private void showResult(int clearMemory, int clearProcess) {
		AcceleratResault ar = new AcceleratResault();
		ar.clearMemory = clearMemory;
		ar.clearProcess = clearProcess;
		ar.availMemory = Tools.getNowAvailMemory((ActivityManager) getSystemService(ACTIVITY_SERVICE));
		String processStr = getString(R.string.clear_progress) + ar.clearProcess + getString(R.string.clear_num);
		String memoryStr = getString(R.string.clear_memory) + ar.clearMemory + "M";
		String availMemoryStr = getString(R.string.now_menory) + ar.availMemory + "M";
		Toast.makeText(this, processStr + "\n" + memoryStr + "\n" + availMemoryStr, Toast.LENGTH_LONG).show();
	}
}
