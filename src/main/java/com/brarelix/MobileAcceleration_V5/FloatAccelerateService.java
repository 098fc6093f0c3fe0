/*
 * Keeps a floating button over other apps and shows it only while a home-screen app is in front.
 * onStartCommand collects the home packages, registers mHandler with MsgManager, adds the overlay
 * view and starts a poll. Every 3 seconds the poll checks the top task and posts 0 (show) or 8
 * (hide and save the position). Seeing this app's own package on top sets isOwnApp and stops the
 * poll until message 9001 restarts it. Tapping the button starts ThreadKillProcess, and handler
 * turns a what=100 message into a toast.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.domain.AcceleratResault;
import com.brarelix.MobileAcceleration_V5.tool.MsgManager;
import com.brarelix.MobileAcceleration_V5.tool.ThreadKillProcess;
import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.brarelix.MobileAcceleration_V5.view.FloatView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 服务方式实现悬浮窗
 */
public class FloatAccelerateService extends Service{
	/**
	 * Public static flag: startClear sets it and showResult clears it.
	 */
	public static boolean isCleanning = false;
	private static final int HANDLE_CHECK_ACTIVITY = 100;
	public Context context;
	public static final String FLOATVIEW_X = "floatview_x";
	public static final String FLOATVIEW_Y = "floatview_y";
	/**
	 * Filled by addFloatView; the hide and destroy paths persist its x and y so the next start can
	 * restore the position.
	 */
	private WindowManager.LayoutParams wmParams;
	private ViewManager wm;
	private FloatView myFV;
	private ActivityManager mActivityManager;
	/**
	 * isHome checks the top task's package against this list, which is rebuilt on each start
	 * command.
	 */
	private List<String> homeList;
	private MsgManager mMsgs;
	private AcceleratResault resault;
	/**
	 * 用于计算如果用户已点击悬浮窗进入APP,这里则不显示悬浮窗(进入一下APP后长时间也不离开APP,悬浮窗就不会回来,所以这里做一下处理!)
	 */
	private boolean isOwnApp = false;
	
    /**
     * Runs on the main thread, so the poll, the visibility changes and the isOwnApp updates never
     * overlap.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
        	switch (msg.what) {
			case HANDLE_CHECK_ACTIVITY:
				if (isHome()) {
					mHandler.sendEmptyMessage(0);
				} else {
					mHandler.sendEmptyMessage(8);
				}
				// When isHome has just seen this app on top, the poll is not rescheduled, so the
				// button stays hidden however long the app stays open.
				if (!isOwnApp) {
					mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_ACTIVITY, 3000);
				}
				break;
			case 8:
				if (myFV != null) {
					myFV.setVisibility(View.GONE);
				}
				/**
				 * 记录悬浮窗坐标
				 */
				if (context != null) {
					Tools.saveSprInt(context, FLOATVIEW_X, wmParams.x);
					Tools.saveSprInt(context, FLOATVIEW_Y, wmParams.y);
				}
				break;
			case 0:
				if (myFV != null) {
					myFV.setVisibility(View.VISIBLE);
				}
				break;
			// 9001 is the code FloatMenuActivity.onDestroy sends through MsgManager. Polling
			// resumes after 100 ms with isOwnApp cleared; clearing it after posting is fine
			// because the check runs later on this same thread.
			case 9001:
				mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_ACTIVITY, 100);
				isOwnApp = false;
				break;
			default:
				break;
			}
        };
    };
	
	
	public IBinder onBind(Intent intent) {
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, Service.START_STICKY, startId);
		this.context = this;
		this.homeList = getHomes();
		mMsgs = MsgManager.getInstance(this);
		mMsgs.registHandler(mHandler);
		addFloatView();
		mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_ACTIVITY, 3000); // 初次启动延时3秒进行显示隐藏判断(简化处理)
		// Asks the system to restart the service and redeliver the last intent if the process is
		// killed.
		return Service.START_REDELIVER_INTENT;
	}
	
	public void onCreate() {
		super.onCreate();
    	
	}
	
	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId);
	}


	public void onDestroy() {
		super.onDestroy();
		if (mMsgs != null) {
			mMsgs.unregistHandler(mHandler);
			mMsgs = null;
		}
		try {
		     stopForeground(true);
		} catch (Exception e) { }
		// Stops the 3-second poll from rescheduling itself after the service is gone.
		mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
		if (myFV != null) {
			myFV.setVisibility(View.GONE);
			wm.removeView(myFV);
			myFV = null;
			/**
			 * 记录悬浮窗坐标
			 */
			if (context != null) {
				// Saved only when a view existed, since wmParams is set only by addFloatView.
				Tools.saveSprInt(context, FLOATVIEW_X, wmParams.x);
				Tools.saveSprInt(context, FLOATVIEW_Y, wmParams.y);
			}
		}
	}
	
	/**
	 * Takes arg1 as the cleaned memory in MB and arg2 as the process count. Example with 2048 MB
	 * total: 300 MB cleaned gives 30000 / 2048 = 14, shown as 19 to 24 after the random 0 to 5 and
	 * the fixed 5. 700 MB gives 34, which is above 30, so 34 is used as is.
	 */
	private Handler handler = new Handler(){
	    
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case 100:
	        	int totalCleanAppMemory = msg.arg1;			// 实际清理的内存
        		int totalCleanCount = msg.arg2;			// 清理进程数
        		int totalMemory = (int)(Tools.getTotalMemory() >> 20);	//总内存(M)
        		int tempPercent = (totalCleanAppMemory * 100) / totalMemory;					//内存的百分比
        		int rInt = (new Random()).nextInt(6);
        		int percent = tempPercent + rInt + 5;	//加速的百分比
        		// Created lazily and shared with isHome.
        		if(mActivityManager == null){
        			mActivityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        		}
        		int freeMemory = Tools.getNowAvailMemory(mActivityManager);
        		int usedMemory = totalMemory - freeMemory; //已用内存
        		
        		//实际清理的内存百分比大于30时，以实际清理内存的百分比为准
        		if(tempPercent > 30){
        			percent = tempPercent;
        		}
        		
        		resault = new AcceleratResault();
        		resault.clearAcceleration = percent;
        		resault.clearMemory = totalCleanAppMemory;
        		resault.clearProcess = totalCleanCount;
        		resault.usedMemory = usedMemory;
        		resault.availMemory = freeMemory;
        		showResult(resault);
	            break;

	        default:
	            break;
	        }
	    }
	};
	
	/**
	 * 开始清理
	 */
	private void startClear(){
		isCleanning = true;
		ThreadKillProcess thread = new ThreadKillProcess(this.getApplicationContext(), handler);
		thread.start();
	}
	
	/**
	 * 清理结果显示
	 * @param ar
	 */
	private void showResult(AcceleratResault ar){
		isCleanning = false;
		String processStr = getString(R.string.clear_progress) + ar.clearProcess
				+ getString(R.string.clear_num);
		String memoryStr = getString(R.string.clear_memory) + ar.clearMemory + "M";
		
		String availMemoryStr = getString(R.string.now_menory) + ar.availMemory + "M";
		Toast.makeText(this, processStr + "\n"
                + memoryStr + "\n"
                + availMemoryStr,Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 添加悬浮窗口
	 */
	private void addFloatView() {
		wmParams = new WindowManager.LayoutParams();
		wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

		// Overlay windows need the SYSTEM_ALERT_WINDOW permission; since Android 8 an app that
		// targets it may add no other type over other apps.
		wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		wmParams.format = PixelFormat.RGBA_8888;
		// The window never takes key focus, and touches outside it go to the windows behind.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;// 调整悬浮窗口至左上角
		// 悬浮球 所在的 位置
		int x = Tools.getSprInt(this, FLOATVIEW_X, 0);
		int y = Tools.getSprInt(this, FLOATVIEW_Y, 0);
		/**
		 * -1的坐标暂时未想到怎么调整合适
		 */
		if (x == -1)
			x = 0;
		if (y == -1)
			y = 0;
		
		// 以屏幕左上角为原点，设置x、y初始值
		wmParams.x = x;
		wmParams.y = y;
		// 设置悬浮窗口长宽数据
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		// The button is 40 scaled pixels square; a scaledDensity of 3.0 gives 120 by 120 px.
		wmParams.width = (int) (40 * scaledDensity);
		wmParams.height = (int) (40 * scaledDensity);
		// The null check keeps a repeated start command from adding a second view.
		if (myFV == null) {
			myFV = new FloatView(getApplicationContext(), wmParams);
			myFV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startClear();
				}
			});
			wm.addView(myFV, wmParams);
		}
	}
	
	private List<String> getHomes() {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Lists every activity that answers MAIN with HOME; a package with several such activities
		// appears more than once, which contains() in isHome tolerates.
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}
	
	public boolean isHome() {
		if (mActivityManager == null) {
			mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		}
		// Only the front task is requested, and an empty or null result counts as not home.
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		if (rti == null || rti.isEmpty()) {
			return false;
		}
		// Marks that the user is inside this app, which ends the poll in mHandler.
		if (rti.get(0).topActivity.getPackageName().equals(getPackageName())) {
			isOwnApp = true;
		}
		return homeList.contains(rti.get(0).topActivity.getPackageName());
    }
	
	


}
