/*
 * Background service that runs one cleanup pass through ClearBusiness when it is started. When the
 * pass reports its acceleration result, the service may post a summary notification and then stops
 * itself. It acts as the ClearBusiness.CleanOver listener, but the per-step callbacks have empty
 * bodies, so only showAcceleration leads anywhere.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brarelix.MobileAcceleration_V5.domain.AcceleratResault;
import com.brarelix.MobileAcceleration_V5.tool.ClearBusiness;
import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.umeng.analytics.MobclickAgent;

public class AutoAccelerateService extends Service implements ClearBusiness.CleanOver {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The analytics session opened here is closed again in onDestroy.
		MobclickAgent.onResume(this); // UMeng
		MobclickAgent.onEvent(getApplicationContext(), "autoacceleration");
		//启动自动清理任务
		new ClearBusiness(getApplicationContext(), this).doClear();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		MobclickAgent.onPause(this); // UMeng
	}
	@Override
	public void showClearMemory() {

	}

	@Override
	public void showClearProcess() {

	}

	@Override
	public void showClearCache() {

	}

	@Override
	public void showClearAutoBoot() {

	}

	@Override
	public void showClearHistory() {

	}

	@Override
	public void showUnClearAutoBoot() {

	}

	@Override
	public void showAcceleration(AcceleratResault ar) {
		showResult(ar);
	}
	
	//显示清理结果
	private void showResult(AcceleratResault ar)
	{
		// The notification appears only when this preference is on (it defaults to off) and a
		// result arrived; stopSelf below runs in either case.
		boolean autoaccelenotiShow = Tools.getSprBoolean(getApplicationContext(), "show_acceleration_noti", false);
		if(autoaccelenotiShow && ar != null)
		{
			NotificationManager nm = WorkService.channel(getApplicationContext());
	    	// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 105 for
	    	// the same target, and FLAG_IMMUTABLE is required for pending intents on recent
	    	// Android versions.
	    	Notification noti = new Notification.Builder(getApplicationContext(), WorkService.CHANNEL_ID)
	    			.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 105, new Intent (this,MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
	    			.setSmallIcon(R.drawable.ic_launcher)
	    			.setContentTitle(getString(R.string.app_name))
	    			.setContentText(Tools.string(getString(R.string.clear_memory)+ar.clearMemory,getString(R.string.memory_unit))+"  "+Tools.string(getString(R.string.autosetting_done_info),ar.clearAcceleration ,"%")).build();
	    	// A fixed id, so a later run replaces this notification instead of stacking another;
	    	// it differs from the boot notification's id, so the two never replace each other.
	    	nm.notify(1098479370,noti); 
		}
		this.stopSelf();
	}

}
