package com.brarelix.MobileAcceleration_V5.tool;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a message code to every registered handler (MainActivity and FloatMenuActivity send 9001
 * to FloatAccelerateService).
 */
public class MsgManager {
	private static volatile MsgManager singleton;
	private final List<Handler> mHandlers = new ArrayList<Handler>();

	private MsgManager() {
	}

	public static MsgManager getInstance(Context context) {
		if (singleton == null) {
			synchronized (MsgManager.class) {
				if (singleton == null)
					singleton = new MsgManager();
			}
		}
		return singleton;
	}

	public synchronized void registHandler(Handler handler) {
		if (handler != null && !mHandlers.contains(handler))
			mHandlers.add(handler);
	}

	public synchronized void unregistHandler(Handler handler) {
		mHandlers.remove(handler);
	}

	public synchronized void sendMsg(int what) {
		for (Handler h : mHandlers)
			h.sendEmptyMessage(what);
	}
}
