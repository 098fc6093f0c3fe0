/*
 * Watches for a quick sideways shake of the phone while a home launcher or this app is in front,
 * and opens BlowActivity when it sees one. Each start command builds the list of home packages,
 * creates the screen receiver, sensor listener and accelerometer once, and arms a handler loop.
 * Every 3 seconds the loop checks the top task and registers or removes the accelerometer listener
 * to match. Screen-off stops the loop and the sensor; screen-on restarts the loop. The
 * isRegisterListener flag, shared by the handler, receiver and onDestroy, keeps the listener
 * registered at most once.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BlowService extends Service {


    private BroadcastReceiver screenBroadCast;
    /**
     * True only while sel is registered for accSensor; every register and unregister checks and
     * updates it, so the listener is never added twice or removed when absent.
     */
    private boolean isRegisterListener;

    /**
     * Holds the package names that count as "home" for isHome; rebuilt by getHomes on every start
     * command.
     */
    private List<String> homeList;

    /**
     * 正在清理当中
     */
    public static boolean isCleanning = false;


    private Sensor accSensor;
    private SensorEventListener sel;
    private SensorManager sm;

    int count;

    private static final int HANDLE_CHECK_ACTIVITY = 100;
    private ActivityManager mActivityManager;

    public BlowService() {
    }

    /**
     * Starts true; the receiver flips it on screen off and on, and onStartCommand arms the poll
     * loop only while it is true.
     */
    public boolean screenOn = true;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    //方案：底部摇晃 顶部摇晃
    private long xstartTime0 = -1;
    /**
     * A value of -1 means no time is recorded; pair 0 tracks a strong positive x reading and its
     * settle, pair 1 a strong negative one.
     */
    private long xstartTime1 = -1;
    private long xendTime0 = -1;
    private long xendTime1 = -1;
    /**
     * Each HANDLE_CHECK_ACTIVITY message re-posts itself, so the loop runs until a removeMessages
     * call in the receiver or onDestroy cancels it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what){
                case HANDLE_CHECK_ACTIVITY:{
                    if (isHome()) {
                        if(!isRegisterListener) {
                            sm.registerListener(sel, accSensor, SensorManager.SENSOR_DELAY_UI);
                            isRegisterListener = true;
                        }
                    }else{
                        if (isRegisterListener) {
                            sm.unregisterListener(sel, accSensor);
                            isRegisterListener = false;
                        }
                    }
                    mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_ACTIVITY,3 * 1000);
                }
                break;
            }
        };
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent,Service.START_STICKY,startId);

        isRegisterListener = false;

        // Rebuilt on each start, so launchers installed since the previous start are included.
        homeList = getHomes();

        // The receiver is made and registered once per service instance; onDestroy unregisters it.
        if (screenBroadCast == null) {
            screenBroadCast = new ScreenBroadCast();
            registerReceiver();
        }

        if (sm == null) {
            sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }

        if (sel == null) {
            sel = new SensorEventListener() {

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // values[0] is x-axis acceleration in m/s²; each reading above 16 moves the
                    // start time forward, and the end time is set only once a start exists and x
                    // settles back into [-4, 4].
                    if (event.values[0] > 16) {
                        xstartTime0 = new Date().getTime();
                    } else if (xstartTime0 != -1 && event.values[0] <= 4
                            && event.values[0] >= -4) {
                        xendTime0 = new Date().getTime();
                    }
                    // Mirror case for a swing toward negative x, with a lopsided settle window of
                    // [-5, 1].
                    if (event.values[0] < -16) {
                        xstartTime1 = new Date().getTime();
                    } else if (xstartTime1 != -1 && event.values[0] >= -5
                            && event.values[0] <= 1) {
                        xendTime1 = new Date().getTime();
                    }

                    if (xendTime0 != -1 && xstartTime0 != -1) {
                        // Example: start at 1000 ms and settle at 1100 ms gives 100 < 150, which
                        // launches the activity; a settle at 1200 ms gives 200, and the next check
                        // just clears both times.
                        if (xendTime0 - xstartTime0 < 150) {
                            startBlowActivity();
                            xstartTime0 = -1;
                            xendTime0 = -1;
                        }

                        // After a launch both times are -1, so this sees 0 and does nothing; a
                        // slow swing is discarded so the next one needs a fresh start.
                        if (xendTime0 - xstartTime0 >= 150) {
                            xstartTime0 = -1;
                            xendTime0 = -1;
                        }
                    }

                    if (xendTime1 != -1 && xstartTime1 != -1) {
                        if (xendTime1 - xstartTime1 < 150) {
                            startBlowActivity();
                            xstartTime1 = -1;
                            xendTime1 = -1;
                        }

                        if (xendTime1 - xstartTime1 >= 150) {
                            xstartTime1 = -1;
                            xendTime1 = -1;
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }

                private void startBlowActivity() {

                    Intent intent = new Intent(BlowService.this,
                            BlowActivity.class);
                    // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            };
        }

        if (accSensor == null) {
            accSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Polling only begins here while the screen is on; otherwise the screen-on broadcast
        // starts it. A further start command keeps the one loop.
        mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
        if (screenOn) {
            mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_ACTIVITY,3 * 1000);
        }
        // START_REDELIVER_INTENT asks the system to recreate the service after it is killed and
        // hand it the last intent again.
        return START_REDELIVER_INTENT;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenBroadCast, filter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenBroadCast);
        // Removing pending messages ends the poll loop, so no check runs on the nulled fields
        // below.
        mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
        if(isRegisterListener) {
            sm.unregisterListener(sel, accSensor);
            isRegisterListener = false;
        }
        // Nulling these makes a later onStartCommand create a new listener and sensor.
        sm = null;
        sel = null;
        accSensor = null;
    }

    /**
     * Collects the packages of all activities that answer MAIN with CATEGORY_HOME, then appends
     * this app's own package so shake detection also runs while it is in front.
     */
    private List<String> getHomes() {
        List<String> names = new ArrayList<String>();
        PackageManager packageManager = this.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resolveInfo) {
            names.add(ri.activityInfo.packageName);
        }
        names.add(this.getPackageName());
        return names;
    }

    /**
     * 判断当期页面是否是launcher页面
     */
    public boolean isHome() {
        // Fetched here too in case isHome runs before onStartCommand has set it.
        if(mActivityManager == null){
            mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        }
        // Only the top task is requested; the list can be empty.
        List<ActivityManager.RunningTaskInfo> rti = mActivityManager
                .getRunningTasks(1);
        if (rti == null || rti.isEmpty()) {
            return false;
        }
        // True when the top activity of the top task belongs to any package in homeList.
        return homeList.contains(rti.get(0).topActivity.getPackageName());
    }

    class ScreenBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && context != null
                    && intent.getAction() != null) {
                // Screen off drops the sensor and stops polling, so no shake is tracked while the
                // screen is off.
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    if (isRegisterListener) {
                        sm.unregisterListener(sel, accSensor);
                        isRegisterListener = false;
                    }
                    mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
                    screenOn = false;

                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    screenOn = true;
                    // Clearing first keeps a single loop when screen-on arrives more than once;
                    // the first check runs 3 seconds later.
                    mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
                    mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_ACTIVITY,3 * 1000);
                }
            }
        }

    }


}
