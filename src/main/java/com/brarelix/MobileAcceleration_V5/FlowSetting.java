/*
 * Shows and edits the traffic-monitoring preferences that Tools keeps in shared preferences.
 * onCreate builds the custom title bar and registers this activity as the listener on the rows and
 * check boxes. onResume calls setSettingValue every time the screen comes back, so values changed
 * in the three sub-screens it opens show up again. onClick saves the monitoring, floating-window
 * and movable-window switches and starts WorkService after the first two. onCheckedChanged saves
 * only the auto-hide switch.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.umeng.analytics.MobclickAgent;

/**
 * 流量相关设置
 */
public class FlowSetting extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private CheckBox cb_flow_listener;//流量监控
	private CheckBox cb_flow_window;
	private CheckBox cb_flow_window_gone;//自动隐藏
	private CheckBox cb_flow_window_dismove;//是否可以移动
	/**
	 * Block of settings below the monitoring switch; it is hidden while monitoring is off, both on
	 * resume and right after the switch is tapped.
	 */
	private View layout_flow_setting_other;
	private TextView tv_flow_meal_value;                   //套餐月资费显示
	private TextView tv_flow_start_day;                    //流量开始日期显示
	private TextView tv_flow_day_noti_value;               //日流量提醒设置显示
	private TextView tv_flow_day_noti_switch_lable;        //日流量提醒开关显示
	private TextView tv_flow_month_noti_value;             //月流量提醒设置显示
	private TextView tv_flow_month_noti_switch_lable;      //月流量提醒开关显示
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies when the window is created.
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		// The custom-title feature must be requested before setContentView, and setFeatureInt can
		// only install the title layout after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.flow_setting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);
		// btn_back and tv_title live in the title layout installed just above, so they can only be
		// found after setFeatureInt.
		View btn_back = findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.flow_setting_lable));
		View layout_setting_flow_meal = findViewById(R.id.layout_setting_flow_meal);
		layout_setting_flow_meal.setOnClickListener(this);
		View layout_flow_day_noti = findViewById(R.id.layout_flow_day_noti);
		layout_flow_day_noti.setOnClickListener(this);
		View layout_flow_month_noti = findViewById(R.id.layout_flow_month_noti);
		layout_flow_month_noti.setOnClickListener(this);
		
		tv_flow_meal_value = (TextView) findViewById(R.id.tv_flow_meal_value);
		tv_flow_start_day = (TextView) findViewById(R.id.tv_flow_start_day);
		tv_flow_day_noti_value = (TextView) findViewById(R.id.tv_flow_day_noti_value);
		tv_flow_day_noti_switch_lable = (TextView) findViewById(R.id.tv_flow_day_noti_switch_lable);
		tv_flow_month_noti_value = (TextView) findViewById(R.id.tv_flow_month_noti_value);
		tv_flow_month_noti_switch_lable = (TextView) findViewById(R.id.tv_flow_month_noti_switch_lable);
		
		// This box gets both listeners, but onCheckedChanged does nothing for it. Its value is
		// saved only in onClick, which fires on user taps and not on the setChecked call in
		// setSettingValue.
		cb_flow_listener = (CheckBox)findViewById(R.id.cb_flow_listener);
		cb_flow_listener.setOnCheckedChangeListener(this);
		cb_flow_listener.setOnClickListener(this);
		
		cb_flow_window = (CheckBox)findViewById(R.id.cb_flow_window);
		cb_flow_window.setOnClickListener(this);
		
		// Only a checked-change listener here, so the setChecked call in setSettingValue also
		// fires it and writes back the value that was just read.
		cb_flow_window_gone = (CheckBox)findViewById(R.id.cb_flow_window_gone);
		cb_flow_window_gone.setOnCheckedChangeListener(this);
		
		cb_flow_window_dismove = (CheckBox)findViewById(R.id.cb_flow_window_dismove);
		cb_flow_window_dismove.setOnClickListener(this);
		
		layout_flow_setting_other = findViewById(R.id.layout_flow_setting_other);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, not just the first one, so the labels show what the
		// sub-screens saved.
		setSettingValue();
	}

	private void setSettingValue(){
		// Defaults when nothing is stored: monitoring and the floating window are on, auto-hide
		// and dismove are off, the plan is 0, the start day is 1, the day alert is 0 and the month
		// alert is 80.
		boolean flowEnable = Tools.getSprBoolean(getApplicationContext(),"Flow_Listen_Switch",true);
		if(cb_flow_listener!=null){
			cb_flow_listener.setChecked(flowEnable);
		}
		
		if(layout_flow_setting_other!=null){
			if(!flowEnable){
				layout_flow_setting_other.setVisibility(View.GONE);
			}else{
				layout_flow_setting_other.setVisibility(View.VISIBLE);
			}
		}
		 
		boolean window_switch = Tools.getSprBoolean(getApplicationContext(), "Flow_Window_Switch", true);
		if(cb_flow_window!=null){
			cb_flow_window.setChecked(window_switch);
		}
		
		boolean window_auto_gone = Tools.getSprBoolean(getApplicationContext(), "Flow_Window_AUTO_GONE", false);
		if(cb_flow_window_gone!=null){
			cb_flow_window_gone.setChecked(window_auto_gone);
		}
		
		if(cb_flow_window_dismove!=null){
			cb_flow_window_dismove.setChecked(Tools.getSprBoolean(getApplicationContext(), "Flow_Window_dismove", false));
		}
		
		// The plan amount is formatted by Tools.getFlowString, while the start day is shown as a
		// bare number.
		long flow_meal_value = Tools.getSprLong(getApplicationContext(),"Flow_Month_Meal",0L);
		int flow_start_day = Tools.getSprInt(getApplicationContext(), "Flow_Month_Start_Day", 1);
		if(tv_flow_meal_value!=null){
			tv_flow_meal_value.setText(Tools.getFlowString(flow_meal_value));
		}
		if(tv_flow_start_day!=null){
			tv_flow_start_day.setText(""+flow_start_day);
		}
		
		// A day alert of 0 or less shows the not-set string; a stored 50 is shown as "50M".
		int dayNotiValue = Tools.getSprInt(getApplicationContext(), "Flow_Day_Noti_Value", 0);
		if(tv_flow_day_noti_value!=null && dayNotiValue>0){
			tv_flow_day_noti_value.setText(dayNotiValue+"M");
		}else{
			tv_flow_day_noti_value.setText(getString(R.string.flow_not_setting));
		}
		boolean daySwitch = Tools.getSprBoolean(getApplicationContext(), "Flow_Day_Noti_Switch", false);
		if(tv_flow_day_noti_switch_lable!=null){
			if(daySwitch){
				tv_flow_day_noti_switch_lable.setText(getString(R.string.flow_open_lable));
			}else{
				tv_flow_day_noti_switch_lable.setText(getString(R.string.flow_close_lable));
			}
		}
		boolean monthSwitch = Tools.getSprBoolean(getApplicationContext(), "Flow_Month_Noti_Switch", false);
		if(tv_flow_month_noti_switch_lable!=null){
			if(monthSwitch){
				tv_flow_month_noti_switch_lable.setText(getString(R.string.flow_open_lable));
			}else{
				tv_flow_month_noti_switch_lable.setText(getString(R.string.flow_close_lable));
			}
		}
		if(tv_flow_month_noti_value!=null){
			// With nothing stored, the label shows "80%"; a value of 0 or less shows the not-set
			// string instead.
			int prcValue = Tools.getSprInt(getApplicationContext(), "Flow_Month_Noti_Value", 80);
			if(prcValue>0){
				tv_flow_month_noti_value.setText(prcValue+"%");
			}else{
				tv_flow_month_noti_value.setText(getString(R.string.flow_not_setting));
			}
		}
	}
	
	/**
	 * 到套餐资费月结日期设置
	 */
	private void toFlowMealSetting(){
		Intent intent = new Intent(this,FlowMealSetting.class);
		startActivity(intent);
	}
	/**
	 * 到月流量使用情况提醒
	 */
	private void toFlowMonthSetting(){
		Intent intent = new Intent(this,FlowMonthNotiSetting.class);
		startActivity(intent);
	}
	/**
	 * 到日流量使用情况提醒
	 */
	private void toFlowDaySetting(){
		Intent intent = new Intent(this,FlowDayNotiSetting.class);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		// Check-box clicks arrive after the box has toggled, so isChecked in each case is already
		// the new state.
		switch(v.getId()){
			case R.id.cb_flow_listener://流量监控开关
				try{
					boolean isChecked = cb_flow_listener.isChecked();
					Tools.saveSprBoolean(getApplicationContext(), "Flow_Listen_Switch", isChecked);
					
					if(layout_flow_setting_other!=null){
						if(!isChecked){
							// When monitoring is turned off, the code records an analytics event,
							// hides the other settings, and resets "Flow_User_Old_Used_Flow" to 0
							// and "Flow_Month_Add_Day" to an empty string.
							MobclickAgent.onEvent(getApplicationContext(), "liuliangjiankong-guan");
							layout_flow_setting_other.setVisibility(View.GONE);
							Tools.saveSprLong(getApplicationContext(),"Flow_User_Old_Used_Flow",0L);
							Tools.saveSprStr(getApplicationContext(),"Flow_Month_Add_Day","");
						}else{
							layout_flow_setting_other.setVisibility(View.VISIBLE);
							MobclickAgent.onEvent(getApplicationContext(), "liuliangjiankong-kai");
						}
					}
					// The service is started whether the switch went on or off, and always after
					// the new value has been written.
					Intent flowServiceIntent = new Intent(this,WorkService.class);
					startService(flowServiceIntent);
				}catch(Exception e){
				}
				
				break;
			case R.id.cb_flow_window:
				try{
					boolean isChecked = cb_flow_window.isChecked();
					if(isChecked){
						MobclickAgent.onEvent(getApplicationContext(), "liuliangxuanfuchuang-kai");
					}else{
						MobclickAgent.onEvent(getApplicationContext(), "liuliangxuanfuchuang-guan");
					}
					// Saved before WorkService is started, in the same order as the monitoring
					// switch.
					Tools.saveSprBoolean(getApplicationContext(), "Flow_Window_Switch", isChecked);
					Intent flowServiceIntent = new Intent(this,WorkService.class);
					startService(flowServiceIntent);
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case R.id.cb_flow_window_dismove:
				// The movable-window flag is only saved; unlike the two switches above, it does
				// not start the service.
				boolean check = cb_flow_window_dismove.isChecked();
				Tools.saveSprBoolean(getApplicationContext(), "Flow_Window_dismove", check);
				break;
			case R.id.layout_setting_flow_meal://套餐设置
				// Only the plan row records an analytics event before opening its screen; the day
				// and month rows open theirs directly.
				MobclickAgent.onEvent(getApplicationContext(), "taocanxianeyujifeiri");
				toFlowMealSetting();
				break;
			case R.id.layout_flow_day_noti://日流量预警
				toFlowDaySetting();
				break;
			case R.id.layout_flow_month_noti://月流量使用预警
				toFlowMonthSetting();
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The monitoring box's branch is left empty because onClick already handles it; only the
		// auto-hide box is acted on here.
		if(buttonView!=null && cb_flow_listener!=null && cb_flow_listener==buttonView){
			
		}else if(
				buttonView!=null 
				&& cb_flow_window_gone!=null
				&& cb_flow_window_gone==buttonView
				){
			if(isChecked){
				MobclickAgent.onEvent(getApplicationContext(), "zidongyincang-kai");
			}else{
				MobclickAgent.onEvent(getApplicationContext(), "zidongyincang-guan");
			}
			// An event is recorded for each new state, then the state is saved under
			// "Flow_Window_AUTO_GONE", the key setSettingValue reads.
			Tools.saveSprBoolean(getApplicationContext(), "Flow_Window_AUTO_GONE", isChecked);
			
		}
	}
	
	
	
}
