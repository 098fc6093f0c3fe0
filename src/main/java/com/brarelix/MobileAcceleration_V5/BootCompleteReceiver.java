/*
 * Reacts to system broadcasts. After boot it posts a notification showing the uptime at that
 * moment, then starts or stops auto acceleration according to the saved preference. On boot,
 * screen on, Wi-Fi state and connectivity changes it makes sure WorkService is running.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.brarelix.MobileAcceleration_V5.tool.Tools;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Guards the later getAction().equals calls against a null action.
		if(intent == null || context == null || intent.getAction() == null)
			return;
		
		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			// 显示开机时间
			long useTime = SystemClock.uptimeMillis() / 1000;//获取开机时间(毫秒)并换为（秒）
			String timeStr;
			// Uptimes from 60 to 360 seconds are split into minutes and seconds, e.g. 125 becomes
			// 2 minutes 5 seconds; anything else, such as 45 or 400, is shown as plain seconds.
			if(useTime >= 60 && useTime <= 360) // 超过1分钟且小于6分钟时显示分钟
			{
				timeStr = useTime / 60 + context.getString(R.string.minute)
						+ useTime % 60 + context.getString(R.string.second);
			} 
			else 
			{
				timeStr = useTime + context.getString(R.string.second);
			}
			NotificationManager nm = WorkService.channel(context);
			Notification noti = new Notification.Builder(context, WorkService.CHANNEL_ID)
					.setContentIntent(PendingIntent.getActivity(context, 100, new Intent(context,MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
					.setSmallIcon(R.drawable.ic_launcher)
					.setTicker(context.getString(R.string.bootacc_noti)+ timeStr)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(context.getString(R.string.bootacc_noti)+ timeStr).build();
			nm.notify(1098479371,noti);
			
			// The preference defaults to 3. A value of 0 stops auto acceleration, 30 is passed as
			// the second argument with 0 first, and any other value goes as the first argument
			// with 0 second.
			int acceleration_value = Tools.getSprInt(context, "auto_acceleration_value", 3);
			if (acceleration_value == 0) // 关闭自动加速
			{
				Tools.stopAutoAccelerate(context);
			} 
	 		else if (acceleration_value == 30)
			{
				Tools.startAutoAccelerate(context, 0, acceleration_value);
			} 
			else
			{
				Tools.startAutoAccelerate(context, acceleration_value, 0);
			}
			startWorkService(context);
		}
		else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
		{
			startWorkService(context);
		}
		else if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
		{
			startWorkService(context);
		}
		else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			startWorkService(context);
		}
	}
	
	private void startWorkService(Context context)
	{
		// WorkService is started only when Tools does not report it running, so repeated
		// broadcasts send no extra start requests.
		boolean workRun = Tools.isServiceRunning(context, WorkService.class.getName());
		if(!workRun)
		{
			Intent workService = new Intent(context,WorkService.class);
			context.startService(workService);
		}
	}

}
