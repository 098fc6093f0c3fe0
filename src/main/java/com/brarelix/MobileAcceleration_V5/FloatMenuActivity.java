/*
 * Shows the floating menu: a memory gauge, a clean button, toggles for brightness, Wi-Fi and
 * mobile data, and buttons that open FloatMenuSetActivity in one of its view types or
 * MainActivity. onCreate wires every button to onClick, registers ScreenObserver on the brightness
 * settings and UserPercentReceiver for usage, connectivity, screen-on and Wi-Fi broadcasts, then
 * sets the brightness icon. A clean runs ThreadKillProcess with mHandler, whose what=100 message
 * sets the gauge and shows a toast, while a second thread animates the gauge down. onDestroy
 * unregisters both listeners and sends 9001 through MsgManager.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.domain.AcceleratResault;
import com.brarelix.MobileAcceleration_V5.tool.MsgManager;
import com.brarelix.MobileAcceleration_V5.tool.ThreadKillProcess;
import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.brarelix.MobileAcceleration_V5.view.FloatMenuOvalView;
import com.umeng.analytics.MobclickAgent;

import java.util.Random;

/**
 * 悬浮窗(菜单)
 */
public class FloatMenuActivity extends Activity implements View.OnClickListener{
	/**
	 * Action name of the broadcast that carries the used-memory fraction as the float extra
	 * "usedPercent".
	 */
	public static final String UserPercentAction = "UserPercentAction";
	
	/**
	 * Set by startClear and cleared by the gauge animation thread or onResume. While it is true,
	 * UserPercentReceiver ignores usage updates so they do not fight the animation.
	 */
	public static boolean isCleanning = false;			//是否正在进行加速
	
	/**
	 * Written by the animation thread when a clean starts; startClear rejects a new clean within
	 * 30 seconds of it.
	 */
	private long lastClickTime = 0l;

	private TextView tv_float_usedmem;

	private FloatMenuOvalView float_menu_oval;

	private Button btn_float_menu_light;

	private View flayout_menu_bg;
	
	private View frame_startclear;
	
	private Button btn_float_menu_wifi;
	
	private Button btn_float_menu_data;
	
	private AcceleratResault resault;

	/**
	 * Fraction of memory in use, from 0 to 1, taken from the last usage broadcast; the gauge and
	 * the animation scale it by 100.
	 */
	private float usedPercent = 0f;

	private UserPercentReceiver receiver;
	
	private ScreenObserver screenObserver;

	/**
	 * Shows the menu background again, because each navigation method hides it before opening
	 * another screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isCleanning = false;
		if (flayout_menu_bg != null) {
			flayout_menu_bg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		if (screenObserver != null) {
			getContentResolver().unregisterContentObserver(screenObserver);
		}
		MsgManager.getInstance(this).sendMsg(9001);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features can't be requested once content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.float_parent_menu);
		flayout_menu_bg = findViewById(R.id.flayout_menu_bg);
		flayout_menu_bg.setOnClickListener(this);
		View flayout_menu_content = findViewById(R.id.flayout_menu_content);
		flayout_menu_content.setOnClickListener(this);
		btn_float_menu_light = (Button) findViewById(R.id.btn_float_menu_light);
		btn_float_menu_light.setOnClickListener(this);
		btn_float_menu_wifi = (Button) findViewById(R.id.btn_float_menu_wifi);
		btn_float_menu_wifi.setOnClickListener(this);
		btn_float_menu_data = (Button) findViewById(R.id.btn_float_menu_data);
		btn_float_menu_data.setOnClickListener(this);
		Button btn_float_menu_app = (Button) findViewById(R.id.btn_float_menu_app);
		btn_float_menu_app.setOnClickListener(this);
		Button btn_float_menu_sound = (Button) findViewById(R.id.btn_float_menu_sound);
		btn_float_menu_sound.setOnClickListener(this);
		Button btn_float_menu_more = (Button) findViewById(R.id.btn_float_menu_more);
		btn_float_menu_more.setOnClickListener(this);
		Button btn_float_menu_ok = (Button) findViewById(R.id.btn_float_menu_ok);
		btn_float_menu_ok.setOnClickListener(this);
		Button btn_float_menu_set = (Button) findViewById(R.id.btn_float_menu_set);
		btn_float_menu_set.setOnClickListener(this);
		tv_float_usedmem = (TextView) findViewById(R.id.tv_float_usedmem);
		float_menu_oval = (FloatMenuOvalView) findViewById(R.id.float_menu_oval);
		frame_startclear = findViewById(R.id.frame_startclear);
		frame_startclear.setOnClickListener(this);
		// The Handler is made on the main thread, so onChange, and with it setLightStatus, runs
		// there.
		screenObserver = new ScreenObserver(new Handler());
        Uri brightnessUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);  
        Uri brightnessModeUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE);  
        // Watches both the brightness level and the auto mode, so the icon follows changes made
        // from here or anywhere else.
        getContentResolver().registerContentObserver(brightnessUri, true, screenObserver);
        getContentResolver().registerContentObserver(brightnessModeUri, true, screenObserver);
		IntentFilter filter = new IntentFilter();
		filter.addAction(UserPercentAction); 
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); // Network Status Change
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    	if (receiver == null) {
    		receiver = new UserPercentReceiver();    		
    	}
    	// Registered once per onCreate and unregistered in onDestroy.
    	registerReceiver(receiver, filter);
    	setLightStatus();
    	
	}
	
    /**
     * Same arithmetic as the floating service's result handler, plus a gauge update. Example: 2048
     * MB total and 900 MB free give 1148 MB used, and 1148 * 100 / 2048 = 56 for setCurPos.
     */
    private Handler mHandler = new Handler(){
    	
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 100:
    			
        		int totalCleanAppMemory = msg.arg1;			// 实际清理的内存(M)
        		int totalCleanCount = msg.arg2;			// 清理进程数
        		int totalMemory = (int)(Tools.getTotalMemory() >> 20);	//总内存(M)
        		// Integer division: 300 MB of 2048 MB gives 14, not 14.6.
        		int tempPercent = (totalCleanAppMemory * 100) / totalMemory;		//内存的百分比
        		int rInt = (new Random()).nextInt(6);					//范围在0-5之间
        		int percent = tempPercent + rInt + 5;	//加速的百分比
        		ActivityManager mActivityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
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
        		
        		float_menu_oval.setCurPos(resault.usedMemory * 100 / totalMemory);
        		
        		showResult(resault);
        		break;

    		default:
    			break;
    		}
    	}
    };
	
	/**
	 * 清理结果显示
	 * @param ar
	 */
	private void showResult(AcceleratResault ar){
		if(ar != null){
			String processStr = getString(R.string.clear_progress) + ar.clearProcess
					+ getString(R.string.clear_num);
			String memoryStr = getString(R.string.clear_memory) + ar.clearMemory + "M";
			
			String availMemoryStr = getString(R.string.now_menory) + ar.availMemory + "M";
			Toast.makeText(FloatMenuActivity.this, processStr + "\n"
	                + memoryStr + "\n"
	                + availMemoryStr,Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Runs on the main thread, so it can touch the views directly.
	 */
	class UserPercentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// During a clean, a usage broadcast fails this test and matches none of the branches
			// below, so it is dropped.
			if ((!isCleanning) && intent != null && intent.getAction().equals(UserPercentAction)) {
				// A missing extra counts as 1.0, which shows 100%.
				usedPercent = intent.getFloatExtra("usedPercent", 1.f);
				if (tv_float_usedmem != null) {
					// Truncates: 0.634 becomes 63, shown as "63%".
					tv_float_usedmem.setText(((int)(usedPercent * 100)) + "%");
				}
				if (float_menu_oval != null) {
					float_menu_oval.setCurPos((int)(usedPercent * 100));
				}
			} else if (intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean dataenable = Tools.getMobileDataEnabled(getApplicationContext());
				if (btn_float_menu_data != null) {					
					if (dataenable) {
						btn_float_menu_data.setSelected(true);
					} else {
						btn_float_menu_data.setSelected(false);
					}
				}
			} else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				boolean dataenable = Tools.getMobileDataEnabled(getApplicationContext());
				if (btn_float_menu_data != null) {					
					if (dataenable) {
						btn_float_menu_data.setSelected(true);
					} else {
						btn_float_menu_data.setSelected(false);
					}
				}
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
	            // Only the final enabled and disabled states change the button; the enabling,
	            // disabling and unknown states fall to default and leave it as it is.
	            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
	            switch (wifiState) {
	                case WifiManager.WIFI_STATE_DISABLED:
	                	if (btn_float_menu_wifi != null) {
	                		btn_float_menu_wifi.setSelected(false);
	                	}
	                    break;
	                case WifiManager.WIFI_STATE_ENABLED:
	                	if (btn_float_menu_wifi != null) {
	                		btn_float_menu_wifi.setSelected(true);
	                	}
	                    break;
                    default:
                        break;
	            }
			}
		}
	}
	
	/**
	 * 开始清理
	 */
	private void startClear(){
		// Checked before isCleanning, so a tap within 30 seconds of the last clean always gets the
		// toast.
		if (System.currentTimeMillis() - lastClickTime < 30000) { // 30秒内不能触发二次加速
			Toast.makeText(this, getResources().getString(R.string.clear_times), Toast.LENGTH_SHORT).show();
		} else if (!isCleanning) {
			isCleanning = true;
			// Takes the total memory in MB, the same shift the result handler uses.
			Tools.setAccRecentLy(true, Tools.getTotalMemory() >> 20);
			ThreadKillProcess thread = new ThreadKillProcess(FloatMenuActivity.this, mHandler);
			thread.start();
			// Animates the gauge down from the current usage to 1 over about one second, separate
			// from the kill thread; isCleanning is cleared when this countdown ends, not when the
			// result arrives.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if (float_menu_oval != null) {
						float_menu_oval.setChanged(false);
						lastClickTime = System.currentTimeMillis();
						// Example: usedPercent 0.63 gives 63 steps of 1000 / 63 = 15 ms, about 945
						// ms. At 0 the loop body never runs, so the divisor below is never
						// evaluated.
						for (int i=(int)(usedPercent * 100);i>0;i--) {
							float_menu_oval.setCurrProgress(i);
							try {
								Thread.sleep(1000 / (int)(usedPercent * 100));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						float_menu_oval.setChanged(true);
						isCleanning = false;
					}
					
				}
			}).start();
		}

	}

	/**
	 * The content panel is also registered, so a tap on it reaches the default branch and does
	 * nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A tap on the background outside the panel closes the menu like the back key.
		case R.id.flayout_menu_bg:
			onBackPressed();
			break;
		case R.id.frame_startclear:
			startClear();
			break;
		case R.id.btn_float_menu_light:
			toLightActivity();
			break;
		case R.id.btn_float_menu_wifi:
			try {
				WifiManager wifiManager = (WifiManager) this
						.getSystemService(Context.WIFI_SERVICE);
				// The button shows the new state before the toggle, since the current state is
				// read first.
				if (!wifiManager.isWifiEnabled()) { //wifi断开的时候
					btn_float_menu_wifi.setSelected(true);
				} else { //wifi连接的时候
					btn_float_menu_wifi.setSelected(false);
				}
				// Any exception from the Wi-Fi calls is swallowed and the button keeps the state
				// set above.
				wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());
			} catch (Exception e) {
			}
			break;
		case R.id.btn_float_menu_data:
			// Same pattern as Wi-Fi: read the state, show its opposite, then apply it through
			// Tools.
			boolean dataenable = Tools.getMobileDataEnabled(getApplicationContext());
			if (!dataenable) {					
				btn_float_menu_data.setSelected(true);
			} else {
				btn_float_menu_data.setSelected(false);
			}
			Tools.setMobileDataEnabled(getApplicationContext(), !dataenable);
			break;
		case R.id.btn_float_menu_app:
			toUsedAppActivity();
			break;
		case R.id.btn_float_menu_sound:
			toSoundActivity();
			break;
		case R.id.btn_float_menu_more:
			toMoreActivity();
			break;
		case R.id.btn_float_menu_ok:
			toMainActivity();
			break;
		case R.id.btn_float_menu_set:
			toFloatSetActivity();
		default:
			break;
		}
	}

	/**
	 * The next four methods differ only in the view_type extra. Each hides the background until
	 * onResume shows it again, and starts with FLAG_ACTIVITY_NEW_TASK.
	 */
	private void toFloatSetActivity() {
		Intent intent = new Intent(this, FloatMenuSetActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("view_type", FloatMenuSetActivity.TYPE_FLOAT);
		startActivity(intent);
		if (flayout_menu_bg != null) {
			flayout_menu_bg.setVisibility(View.INVISIBLE);
		}		
	}

	private void toUsedAppActivity() {
		Intent intent = new Intent(this, FloatMenuSetActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("view_type", FloatMenuSetActivity.TYPE_APPS);
		startActivity(intent);
		if (flayout_menu_bg != null) {
			flayout_menu_bg.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Maps the value from Tools.getBrightness to an icon. 1 is taken as auto mode before the
	 * ranges, so the 1% range covers only 2 to 5, and values from 6 to 65, 66 to 125, 126 to 180
	 * and 181 to 254 pick the other four icons. 0 and 255 or more leave the icon as it is.
	 */
	private void setLightStatus() {
		int brightness = Tools.getBrightness(getApplicationContext());
		if (brightness == 1) {	// 自动光线模式
			if (btn_float_menu_light != null) {				
				btn_float_menu_light.setBackgroundResource(R.drawable.btn_light_auto);
			}
		} else if (brightness > 0 && brightness <= 5) {	// 1% 
			if (btn_float_menu_light != null) {				
				btn_float_menu_light.setBackgroundResource(R.drawable.btn_light_1);
			}
		} else if (brightness > 5 && brightness <= 65) {	// 25%
			if (btn_float_menu_light != null) {			
				btn_float_menu_light.setBackgroundResource(R.drawable.btn_light_25);
			}
		} else if (brightness > 65 && brightness <= 125) {	// 50%
			if (btn_float_menu_light != null) {			
				btn_float_menu_light.setBackgroundResource(R.drawable.btn_light_50);
			}
		} else if (brightness > 125 && brightness <= 180) {	// 75%
			if (btn_float_menu_light != null) {			
				btn_float_menu_light.setBackgroundResource(R.drawable.btn_light_75);
			}
		} else if (brightness > 180 && brightness <= 254) {	// 100%			
			if (btn_float_menu_light != null) {			
				btn_float_menu_light.setBackgroundResource(R.drawable.btn_light_100);
			}
		}
	}
	
	/**
	 * Steps brightness one level per tap: auto (1) goes to 5, 0 or 2 to 64 go to 65, then 125, 180
	 * and 254, and 250 or more switches to auto mode. Example: 254 fails every earlier test,
	 * passes the last one and turns on auto mode. ScreenObserver then redraws the icon through
	 * setLightStatus.
	 */
	private void toLightActivity() {
		int brightness = Tools.getBrightness(getApplicationContext());
		if (brightness == 1) {	// 自动光线模式
			Tools.setBrightness(FloatMenuActivity.this, 5);
		} else if (brightness >= 0 && brightness < 65) {	// 1% -> 25%
			Tools.setBrightness(FloatMenuActivity.this, 65);
		} else if (brightness >= 65 && brightness < 125) {	// 25% -> 50%
			Tools.setBrightness(FloatMenuActivity.this, 125);
		} else if (brightness >= 125 && brightness < 180) {	// 50% -> 75%
			Tools.setBrightness(FloatMenuActivity.this, 180);
		} else if (brightness >= 180 && brightness < 250) {	// 75% -> 100%
			Tools.setBrightness(FloatMenuActivity.this, 254);
		} else if (brightness >= 180) {	// 100% -> auto_light_mode
			Tools.setScreenMode(FloatMenuActivity.this, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}
	}
	
	private void toSoundActivity() {
		Intent intent = new Intent(this, FloatMenuSetActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("view_type", FloatMenuSetActivity.TYPE_SOUND);
		startActivity(intent);
		if (flayout_menu_bg != null) {
			flayout_menu_bg.setVisibility(View.INVISIBLE);
		}
	}

	private void toMoreActivity() {
		Intent intent = new Intent(this, FloatMenuSetActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("view_type", FloatMenuSetActivity.TYPE_MORE);
		startActivity(intent);
		if (flayout_menu_bg != null) {
			flayout_menu_bg.setVisibility(View.INVISIBLE);
		}
	}

	private void toMainActivity() {
		// Reports an analytics event before opening the main screen.
		MobclickAgent.onEvent(getApplicationContext(), "zhuomianxuanfuchuang");
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		if (flayout_menu_bg != null) {
			flayout_menu_bg.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Content observer for the two brightness settings registered in onCreate; each change
	 * refreshes the light button.
	 */
	public class ScreenObserver extends ContentObserver {

		public ScreenObserver(Handler handler) {
			super(handler);
		}
		
		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			setLightStatus();
		}
	}
	
}
