/*
 * Keeps a per-day tally of mobile data. It samples the system's cumulative counters and adds the
 * growth since the previous sample, which Tools keeps in preferences. DataDBManager holds the
 * per-day rows, and record, forget and the getters all use the single instance. watchSignal
 * registers one service-state listener, and each state change posts or cancels the no-signal
 * notification on WorkService's channel.
 */
package com.brarelix.MobileAcceleration_V5.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.TrafficStats;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.brarelix.MobileAcceleration_V5.R;
import com.brarelix.MobileAcceleration_V5.WorkService;
import com.brarelix.MobileAcceleration_V5.tool.Tools;

/**
 * Mobile data figures. record() adds the mobile bytes sent and received since the last reading to
 * today's row in DataDBManager (after a reboot the counters start again from 0); getCurFlow is
 * today's total and getMonthUsedFlow the month's before today. watchSignal posts the no-signal
 * notification while the phone has no service (when b_notify_no_signal is on).
 */
public class SignalWatcher {
	private static volatile SignalWatcher singleton;
	private final Context mContext;
	private final DataDBManager mDb;
	private PhoneStateListener mListener;
	public static final int NOTI_NO_SIGNAL = 1098479373;

	private SignalWatcher(Context context) {
		mContext = context.getApplicationContext();
		mDb = new DataDBManager(mContext);
	}

	/**
	 * Double-checked locking creates one instance, and later calls ignore their context. A null
	 * context returns null.
	 */
	public static SignalWatcher getInstance(Context context) {
		if (context == null)
			return null;
		if (singleton == null) {
			synchronized (SignalWatcher.class) {
				if (singleton == null)
					singleton = new SignalWatcher(context);
			}
		}
		return singleton;
	}

	/** Stores today's mobile bytes: the counters' growth since the last reading is added. */
	public synchronized void record() {
		// Math.max turns TrafficStats.UNSUPPORTED (-1), which devices without counters return,
		// into 0.
		long tx = Math.max(0, TrafficStats.getMobileTxBytes());
		long rx = Math.max(0, TrafficStats.getMobileRxBytes());
		long lastTx = Tools.getSprLong(mContext, "Flow_Last_Tx", -1);
		long lastRx = Tools.getSprLong(mContext, "Flow_Last_Rx", -1);
		// With no previous reading (-1), nothing is added and this sample only sets the baseline.
		// A counter below the last reading means it restarted, so its whole value counts. Last
		// 5000 and now 800 adds 800; last 5000 and now 7000 adds 2000.
		long addTx = lastTx < 0 ? 0 : (tx >= lastTx ? tx - lastTx : tx);
		long addRx = lastRx < 0 ? 0 : (rx >= lastRx ? rx - lastRx : rx);
		long now = System.currentTimeMillis();
		// The day's row is read as {tx, rx}, the growth is added, and the sums are written back.
		long[] day = mDb.getDayFlow(now);
		mDb.update(now, day[0] + addTx, day[1] + addRx);
		// The baseline is saved after the row. The lock keeps two concurrent calls from both
		// adding the same growth.
		Tools.saveSprLong(mContext, "Flow_Last_Tx", tx);
		Tools.saveSprLong(mContext, "Flow_Last_Rx", rx);
	}

	/**
	 * Monitoring is off: drops the last readings, so that counting starts again from the counters'
	 * values once it is back on.
	 */
	public synchronized void forget() {
		Tools.saveSprLong(mContext, "Flow_Last_Tx", -1);
		Tools.saveSprLong(mContext, "Flow_Last_Rx", -1);
	}

	/** Today's mobile bytes. */
	public long getCurFlow() {
		// Sums sent and received bytes from today's row.
		long[] day = mDb.getDayFlow(System.currentTimeMillis());
		return day[0] + day[1];
	}

	/** This month's mobile bytes before today. */
	public long getMonthUsedFlow() {
		return mDb.getMonthFlow(System.currentTimeMillis());
	}

	/** Listens for the phone's service state; call on a thread with a Looper. */
	public void watchSignal() {
		// Registers only once; later calls keep the first listener.
		if (mListener != null)
			return;
		// A listener built with no Looper argument dispatches its callbacks on the Looper of the
		// thread that created it.
		mListener = new PhoneStateListener() {
			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				onServiceState(serviceState.getState());
			}
		};
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mListener, PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	void onServiceState(int state) {
		NotificationManager nm = WorkService.channel(mContext);
		// Any state other than out of service cancels the notification, for example in service,
		// emergency only or powered off. The setting defaults to on when unset.
		if (state == ServiceState.STATE_OUT_OF_SERVICE
				&& Tools.getSprBoolean(mContext, "b_notify_no_signal", true)) {
			RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.nosignal_noti_bar);
			Notification n = new Notification.Builder(mContext, WorkService.CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_nosignal_icon).setContent(views)
					.setTicker(mContext.getString(R.string.no_signal)).build();
			// The fixed id makes repeated out-of-service events replace one notification instead
			// of stacking.
			nm.notify(NOTI_NO_SIGNAL, n);
		} else {
			nm.cancel(NOTI_NO_SIGNAL);
		}
	}
}
