/*
 * Runs a three-page screen of hidden items: media counts on page 0, app history entries on page 1
 * and hidden contacts on page 2. Each page is drawn by an inner adapter that reads a list field of
 * the activity. The helpers registered with mHandler report finished loads as messages, and the
 * handler swaps or refreshes those lists and toggles the loading spinner and the contact edit
 * button. Tab buttons snap the ScrollLayout, and onViewChange slides the blue indicator and
 * recolours the tabs. Tapping a history entry opens the system app details page and queues a
 * floating hint that shows while the activity is paused and is hidden on return or when
 * WorkService reports the home screen.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.model.AddressHelper;
import com.brarelix.MobileAcceleration_V5.model.AddressHelper.AdrItem;
import com.brarelix.MobileAcceleration_V5.model.MediaHelper;
import com.brarelix.MobileAcceleration_V5.model.RecordManager;
import com.brarelix.MobileAcceleration_V5.model.SmsMng;
import com.brarelix.MobileAcceleration_V5.model.WebSearchModel;
import com.brarelix.MobileAcceleration_V5.model.WebSearchModel.HisDetail;
import com.brarelix.MobileAcceleration_V5.tool.Tools;
import com.brarelix.MobileAcceleration_V5.view.RotateBar;
import com.brarelix.MobileAcceleration_V5.widget.ScrollLayout;
import com.brarelix.MobileAcceleration_V5.widget.ScrollLayout.ScrollLayoutChange;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SecretActivity extends Activity implements OnClickListener,
		ScrollLayoutChange, OnItemClickListener {

	/**
	 * These codes share mHandler with GET_SELECTED_LIST, GET_APP_MESSAGE, MSG_REFRESHED and 0,
	 * which the handler treats as load-completion messages and the hint polling tick. They must
	 * stay distinct from those.
	 */
	private static final int REFRESH_FRIEND_LIST = 10102;
	/**
	 * SHOW_FLOAT_MSG is posted from onPause a second after leaving the screen. HIDE_FLOAT_MSG
	 * comes from onResume, onDestroy or the polling tick once the home screen is reached.
	 */
	private static final int	HIDE_FLOAT_MSG				= 210103;
	private static final int	SHOW_FLOAT_MSG				= 210104;

	protected Button secret_media_btn, secret_history_btn, secret_sms_btn;
	private Button mFriendDeleteBtn;
	protected TextView tv_noapp_lable1, tv_noapp_lable2;
	private TextView mFriendEdit;
	private CheckBox mFriendSelect;
	private RelativeLayout	rl_move_view;
	protected ListView friend_list, history_list, media_list;
	private View move_view,mGuideView;
	private TextView mSmsMsgView;
	/**
	 * True while contacts are in multi-select mode. FriendAdapter reads it to choose between
	 * checkbox rows and rows with new-message counts.
	 */
	private boolean mIsEdit = false;
	/**
	 * mSelectedList holds the AdrItem objects marked as selected. mFriendList is cleared and
	 * refilled in place, never reassigned after onCreate, so FriendAdapter always reads the same
	 * instance.
	 */
	private List<AdrItem> mFriendList = null, mSelectedList;
	private List<HisDetail> mHisList = null;
	private List<Integer> mMeList = null;
	/**
	 * Record whether the first contact load and the first media load have finished, and whether a
	 * floating hint is pending or visible.
	 */
	private boolean mGetAllFriends = false,mGetAllFiles =false,mMakeGuideShow=false;
	/**
	 * Count of selected contacts, kept between 0 and mFriendList.size() by the click handlers.
	 * When it equals the list size, the header checkbox shows checked.
	 */
	private int mSelectNum = 0;
	
	/**
	 * startX is the indicator's current offset from the left edge and the starting point of its
	 * next slide.
	 */
	int startX, endX;
	private int screenWidth;

	protected ScrollLayout scrolllayout;
	private Dialog	pbdialog;
	private ProgressBar	pb_move;
	private RotateBar  mLoadingView;
	
	private HistoryAdapter mHisAdapter;
	private FriendAdapter mFriendAdapter;
	private MeAdapter mMeAdapter;

	private MediaHelper mMeHelper;
	private WebSearchModel mAppHelper;
	private AddressHelper mAdrHelper;

	/**
	 * Built during construction on the main thread, so it runs on the main looper. Messages sent
	 * to it run only after the current callback returns.
	 */
	private Handler	mHandler	= new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// 联系人列表读取完成
				case AddressHelper.GET_SELECTED_LIST:
					// A null result leaves the old list in place but still counts as a finished
					// load.
					if (msg.obj != null)
					{
						// Cleared and refilled rather than reassigned, so the adapter keeps
						// reading this same list.
						mFriendList.clear();
						mFriendList.addAll((List<AdrItem>) msg.obj);
						mFriendAdapter.notifyDataSetChanged();
					}
					if (mFriendList.size() > 0)
					{
						mFriendEdit.setVisibility(View.VISIBLE);
					}
					else
					{
						mFriendEdit.setVisibility(View.GONE);
					}
					// init and screen 2 of onViewChange read mGetAllFriends to decide whether the
					// spinner shows.
					mGetAllFriends = true;
					mLoadingView.setVisibility(View.GONE);
					break;
				// Posted by the delete dialog before it removes the deleted contacts from
				// mFriendList. The message runs after that click callback returns, so it sees the
				// shortened list. For example, with 5 contacts and 2 deleted, it sees 3 and keeps
				// the edit button visible.
				case REFRESH_FRIEND_LIST:
					if(mFriendList.size()>0)
					{
						mFriendEdit.setVisibility(View.VISIBLE);
					}else
					{
						mFriendEdit.setVisibility(View.GONE);
					}
					mFriendAdapter.notifyDataSetChanged();
					break;
				// 历史记录刷新完成
				case WebSearchModel.GET_APP_MESSAGE:
					// The history list is replaced by whatever reference the helper now returns,
					// and onItemClick reads it again on each tap.
					mHisList = mAppHelper.getHisList();
					if (mHisAdapter != null)
					{
						mHisAdapter.notifyDataSetChanged();
					}
					break;
				// 媒体文件读取完成
				case MediaHelper.MSG_REFRESHED:
					mGetAllFiles = true;
					mLoadingView.setVisibility(View.INVISIBLE);
					// MeAdapter draws index 0 of these counts as the pictures row and index 1 as
					// the videos row.
					mMeList = mMeHelper.getAllNum();
					if (mMeAdapter != null)
					{
						mMeAdapter.notifyDataSetChanged();
					}
					break;
				case HIDE_FLOAT_MSG:
					if (wm != null && msgView != null)
					{
						// not yet attached when the screen comes back within the second
						if (msgView.getParent() != null)
							wm.removeView(msgView);
						msgView = null;
					}
					break;
				case SHOW_FLOAT_MSG:
					if (wm != null && msgView != null)
					{
						// Adds the hint window built by showClearGuider, then starts the polling
						// tick that watches for the home screen.
						wm.addView(msgView, wmParams);
						this.sendEmptyMessage(0);
					}
					break;
				// Message 0 lands here. While a hint is pending and the home screen is not
				// reported, it reposts itself every 100 ms. Once the home screen is reported it
				// hides the hint and clears the flag, so nothing reposts and polling stops.
				default:
					// 回到桌面时隐藏悬窗提示，否则继续轮询
					if (WorkService.mAtHomePage)
					{
						if (mMakeGuideShow)
						{
							mHandler.sendEmptyMessage(HIDE_FLOAT_MSG);
							mMakeGuideShow = false;
						}
					} else
					{
						if (mMakeGuideShow)
							this.sendEmptyMessageDelayed(0, 100);
					}
					break;
			}
		}
	};
	private TextView msgView;
	private WindowManager	wm;
	private LayoutParams	wmParams;
	private int mBlue=0,mGray=0,mWhite=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and the custom title feature must be set before setContentView. setFeatureInt
		// then fills the title bar with layout_title.
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.secret_manager);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_title);

		mBlue = getResources().getColor(R.color.color_result_blue);
		mGray =getResources().getColor(R.color.color_gray_label);
		mWhite = getResources().getColor(R.color.color_result_white);
		
		// Stores false under "receive message" in the app's saved preferences each time this
		// screen is created.
		Tools.saveSprBoolean(SecretActivity.this, "receive message", false);
		MobclickAgent.onEvent(getApplicationContext(), "secretmanagementopen");

		mAdrHelper = AddressHelper.getInstance(SecretActivity.this);
		mFriendList = new ArrayList<AdrItem>();
		mSelectedList = new ArrayList<AddressHelper.AdrItem>();
		mAppHelper = new WebSearchModel(SecretActivity.this);
		// Both helpers report their finished loads to mHandler.
		mAppHelper.registOb(mHandler);
		
		mMeHelper = MediaHelper.getInstance(SecretActivity.this);
		mMeHelper.registOb(mHandler);
		View btn_back=findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		mFriendEdit = (TextView) findViewById(R.id.btn_secret_edit);
		mFriendEdit.setText(R.string.person_edit_btn);
		mFriendEdit.setBackgroundResource(R.drawable.btn_secret_edit_gray);
		// Padding is set after the background because setting a background drawable replaces the
		// view's padding with the drawable's own. Every later background change re-applies it for
		// the same reason.
		mFriendEdit.setPadding(25, 15, 25, 17);
		mFriendEdit.setOnClickListener(this);
		//还原标题
		TextView tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(getString(R.string.secrectmanager));
		
		// The progress dialog is built here, and its cancel button cancels it.
		pbdialog = new Dialog(this);
		pbdialog.setOnDismissListener(new OnDismissListener()
		{

			public void onDismiss(DialogInterface dialog)
			{
			}
		});
		pbdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pbdialog.getWindow().getDecorView().setBackgroundDrawable(null);
		pbdialog.setContentView(R.layout.progressdialog);
		pb_move=(ProgressBar)pbdialog.findViewById(R.id.pb_move);
		//移动提示的取消按钮
		View btn_dialog_cancel=pbdialog.findViewById(R.id.btn_dialog_cancel);
		btn_dialog_cancel.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(pbdialog!=null)
					pbdialog.cancel();
			}
		});
		// init must run before the refresh calls, because the handler cases they lead to use
		// mLoadingView and the adapters that init creates.
		init();
		mAppHelper.refreshHisList();
		mMeHelper.refreshData();
	}
	/**
	 * Builds the tab indicator and wires the three tab buttons. It adds the pages to the
	 * ScrollLayout in the order that fixes their screen numbers: media list 0, history list 1,
	 * contact page 2.
	 */
	private void init(){
		screenWidth =SecretActivity.this.getResources().getDisplayMetrics().widthPixels;
		
		rl_move_view = (RelativeLayout) findViewById(R.id.secret_remove_view);
		move_view = new View(SecretActivity.this);
		move_view.setBackgroundColor(mBlue);
		// The indicator is a third of the screen wide and 10 px tall, so on a 1080 px screen it is
		// 360 px, the width of one tab.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(screenWidth / 3, 10);
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		rl_move_view.addView(move_view, param);
		
		View view = null;
		view = findViewById(R.id.secret_sms_btn);
		if (view != null) {
			if (view instanceof Button) {
				secret_sms_btn = (Button) view;
				secret_sms_btn.setOnClickListener(this);
			}
		}

		view = findViewById(R.id.secret_history_btn);
		if (view != null) {
			if (view instanceof Button) {
				secret_history_btn = (Button) view;
				secret_history_btn.setOnClickListener(this);
			}
		}

		view = findViewById(R.id.secret_media_btn);
		if (view != null) {
			if (view instanceof Button) {
				secret_media_btn = (Button) view;
				secret_media_btn.setOnClickListener(this);
			}
		}

		view = findViewById(R.id.secret_scrolllayout);
		if (view != null) {
			if (view instanceof ScrollLayout) {
				scrolllayout = (ScrollLayout) view;
				scrolllayout.setOnViewChangeListener(this);
			}
		}

		view =new ListView(this);
		if (view != null && scrolllayout != null) {
			((ListView) view).setCacheColorHint(Color.parseColor("#00000000"));
			((ListView) view).setDivider(getResources().getDrawable(R.drawable.software_manage_topline));
			((ListView) view).setDividerHeight(1);
			((ListView) view).setDuplicateParentStateEnabled(true);
			((ListView) view).setOnItemClickListener(this);
			scrolllayout.addView(view);
			mMeAdapter = new MeAdapter();
			((ListView) view).setAdapter(mMeAdapter);
		}
		view = null;
		
		view =new ListView(this);
		view.setBackgroundResource(R.color.color_secret_bg);
		if (view != null && scrolllayout != null) {
			((ListView) view).setCacheColorHint(Color.parseColor("#00000000"));
			((ListView) view).setDivider(getResources().getDrawable(R.drawable.software_manage_topline));
			((ListView) view).setDividerHeight(2);
			((ListView) view).setDuplicateParentStateEnabled(true);
			((ListView) view).setOnItemClickListener(this);
			scrolllayout.addView(view);
			mHisAdapter = new HistoryAdapter();
			((ListView) view).setAdapter(mHisAdapter);
		}
		view = null;
		
		view = getLayoutInflater()
				.inflate(R.layout.secret_friend_list, null);
		if (view != null && scrolllayout != null) {
			View friendView = view;
			scrolllayout.addView(friendView);

			// Unlike the other two pages, the contact list gets no item click listener.
			// FriendAdapter binds clicks on each row instead.
			view = friendView.findViewById(R.id.secret_friend_list);
			if (view != null) {
				if (view instanceof ListView) {
					friend_list = (ListView) view;
					mFriendAdapter = new FriendAdapter();
					friend_list.setAdapter(mFriendAdapter);
				}
			}

			view = friendView.findViewById(R.id.secret_friend_delete_btn);
			if (view != null) {
				if (view instanceof Button) {
					mFriendDeleteBtn = (Button) view;
					mFriendDeleteBtn.setOnClickListener(this);
				}
			}
			mFriendSelect = (CheckBox) friendView.findViewById(R.id.secret_friend_delete_select);
			mFriendSelect.setButtonDrawable(getResources().getDrawable(
					R.drawable.check_no_select));
			mFriendSelect.setVisibility(View.INVISIBLE);
			mGuideView=friendView.findViewById(R.id.secret_friend_guide);
			mGuideView.setVisibility(View.VISIBLE);

			mFriendSelect.setOnClickListener(new OnClickListener() {

				// Selects all when fewer than all are selected, and clears otherwise. With 4
				// contacts and 2 selected, 2 < 4, so all 4 are marked and mSelectNum becomes 4. A
				// second tap finds 4 == 4 and clears every mark.
				public void onClick(View v) {
					// 全选 / 取消全选
					if (mSelectNum < mFriendList.size()) {
						for (AdrItem s : mFriendList) {
							s.mIsSelected = true;
							if (!mSelectedList.contains(s))
								mSelectedList.add(s);
						}
						mSelectNum = mFriendList.size();
						mFriendSelect.setButtonDrawable(getResources()
								.getDrawable(R.drawable.check_selected));
					} else {
						for (AdrItem s : mFriendList) {
							s.mIsSelected = false;
							if (mSelectedList.contains(s))
								mSelectedList.remove(s);
						}
						mSelectNum = 0;
						mFriendSelect.setButtonDrawable(getResources()
								.getDrawable(R.drawable.check_no_select));
					}
					mFriendAdapter.notifyDataSetChanged();
				}
			});
		}
		
		mLoadingView = (RotateBar) findViewById(R.id.secret_loading_progressBar);
		mSmsMsgView = (TextView) findViewById(R.id.sms_no_p);

		// On first creation mGetAllFriends is false, so the spinner starts visible.
		if (!mGetAllFriends) {
			mLoadingView.setVisibility(View.VISIBLE);
		} else {
			mLoadingView.setVisibility(View.INVISIBLE);
		}
		
		if (scrolllayout != null) {
			// Starts on the media page. Page-specific spinner and edit button state are set by
			// onViewChange.
			scrolllayout.snapToScreen(0);
		}
		
	}
	/**
	 * Handles the edit toggle, the add/remove button and the three tab buttons.
	 */
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.btn_secret_edit:
					// Leaving edit mode unmarks every selected contact and empties the selection,
					// so entering it again starts from none.
					if (mIsEdit) {
						// 完成多选
						mIsEdit = false;
						for (AdrItem a : mSelectedList)
							a.mIsSelected = false;
						mSelectedList.clear();
						mFriendEdit.setText(R.string.person_edit_btn);
						mFriendEdit
								.setBackgroundResource(R.drawable.btn_secret_edit_gray);
						mFriendEdit.setTextColor(mGray);
						mFriendEdit.setPadding(25, 15, 25, 17);
						mFriendDeleteBtn.setText(R.string.secret_add_hide);
						
						mSelectNum = 0;
						mFriendSelect.setButtonDrawable(getResources()
								.getDrawable(R.drawable.check_no_select));
						mFriendSelect.setVisibility(View.INVISIBLE);
					} else {
						mIsEdit = true;
						mFriendDeleteBtn.setText(R.string.secret_cancel_hide);
						mFriendEdit.setText(R.string.person_cancel_btn);
						mFriendEdit.setTextColor(mWhite);
						mFriendEdit
								.setBackgroundResource(R.drawable.btn_secret_edit_blue);
						mFriendSelect.setVisibility(View.VISIBLE);
						mFriendEdit.setPadding(25, 15, 25, 17);
					}
					mFriendAdapter.notifyDataSetChanged();
				break;
			// In edit mode this button removes the selection after a confirm dialog, or warns if
			// nothing is selected. Otherwise it opens the search screen for adding contacts.
			case R.id.secret_friend_delete_btn:
				MobclickAgent.onEvent(getApplicationContext(), "Add Private Friends");
				// 添加私密联系人/添加私密应用
				if (mIsEdit) {
					// 删除已选联系人
					if (mSelectedList.size() > 0) {
						showDialog();
					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.person_delete_friend_null),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Intent i = new Intent(SecretActivity.this,
							SecretSearchActivity.class);
					startActivity(i);
				}
				break;
			// Snap targets follow the page order set up in init.
			case R.id.secret_media_btn:
				if (scrolllayout != null) {
					scrolllayout.snapToScreen(0);
				}
				break;
			case R.id.secret_history_btn:
				if (scrolllayout != null) {
					scrolllayout.snapToScreen(1);
				}
				break;
			case R.id.secret_sms_btn:
				if (scrolllayout != null) {
					scrolllayout.snapToScreen(2);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * TranslateAnimation offsets are relative to the view's laid-out position, which for the
	 * indicator is the left edge, so startX and toX act as x offsets from there. fillAfter keeps
	 * the view drawn at toX once the 180 ms slide ends.
	 */
	public static void moveFrontBg(View v, int startX, int toX, int startY,
			int toY) {
		TranslateAnimation anim = new TranslateAnimation(startX, toX, startY,
				toY);
		anim.setDuration(180);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}

	@Override
	public void onViewChange(int curScreen) {
		switch (curScreen) {
		case 0:
			// media
			moveFrontBg(move_view, startX, secret_media_btn.getLeft(), 0, 0);

			if (secret_sms_btn != null) {
				secret_sms_btn.setTextColor(mGray);
			}
			if (secret_history_btn != null) {
				secret_history_btn.setTextColor(mGray);
			}
			if (secret_media_btn != null) {
				secret_media_btn.setTextColor(mBlue);
			}
			startX = secret_media_btn.getLeft();
			// the contact list's edit control has no use here either
			mFriendEdit.setVisibility(View.GONE);
			// Shows the spinner only while the media counts are still loading.
			if (!mGetAllFiles) {
				mLoadingView.setVisibility(View.VISIBLE);
			} else {
				mLoadingView.setVisibility(View.INVISIBLE);
			}
			break;
		case 1:
			// app
			moveFrontBg(move_view, startX, secret_history_btn.getLeft(), 0, 0);

			if (secret_sms_btn != null) {
				secret_sms_btn.setTextColor(mGray);
			}
			if (secret_history_btn != null) {
				secret_history_btn.setTextColor(mBlue);
			}
			if (secret_media_btn != null) {
				secret_media_btn.setTextColor(mGray);
			}
			startX = secret_history_btn.getLeft();

			// The history page never shows the spinner.
			mLoadingView.setVisibility(View.INVISIBLE);
			mFriendEdit.setVisibility(View.GONE);
			break;
		case 2:
			// sms
			moveFrontBg(move_view, startX, secret_sms_btn.getLeft(), 0, 0);

			if (secret_sms_btn != null) {
				secret_sms_btn.setTextColor(mBlue);
			}
			if (secret_history_btn != null) {
				secret_history_btn.setTextColor(mGray);
			}
			if (secret_media_btn != null) {
				secret_media_btn.setTextColor(mGray);
			}
			startX = secret_sms_btn.getLeft();

			if (!mGetAllFriends) {
				mLoadingView.setVisibility(View.VISIBLE);
			} else {
				mLoadingView.setVisibility(View.INVISIBLE);
			}
			// The edit button appears only on the contact page and only when there are contacts.
			if (mFriendList.size() > 0) {
				mFriendEdit.setVisibility(View.VISIBLE);
			} else {
				mFriendEdit.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		// Registers mHandler with the contact helper each time the activity becomes visible.
		super.onStart();
		//注册监听
		mAdrHelper.registOb(mHandler);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Redraws the contact rows on returning from another screen, before the reload asked for
		// in onResume arrives.
		mFriendAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Asks for the hidden contacts again on every resume, so contacts added on the search
		// screen show up. The handler's GET_SELECTED_LIST case takes in the result.
		mAdrHelper.getSelectedList(); 
		// Coming back removes a hint that is showing, or drops one that was queued but not yet
		// added.
		if (mMakeGuideShow) {
			mHandler.sendEmptyMessage(HIDE_FLOAT_MSG);
			mMakeGuideShow = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMakeGuideShow) {
			// The hint is added a second after pausing. If the activity resumes within that
			// second, HIDE_FLOAT_MSG nulls msgView first and this SHOW message does nothing.
			mHandler.sendEmptyMessageDelayed(SHOW_FLOAT_MSG, 1000);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAppHelper != null) {
			mAppHelper.clearData();
			mAppHelper = null;
		}
		// Takes the hint down so the overlay does not outlive the activity. The message is still
		// delivered because the handler runs on the main looper, not on this activity.
		if (mMakeGuideShow) {
			mHandler.sendEmptyMessage(HIDE_FLOAT_MSG);
			mMakeGuideShow = false;
		}
		if (mAdrHelper != null) {
			mAdrHelper.unregistOb(mHandler);
			mAdrHelper = null;
		}
		mMeHelper.unregistOb(mHandler);
	}

	/**
	 * Binds mHisList rows, showing each entry's icon, name and a type text.
	 */
	private class HistoryAdapter extends BaseAdapter {

		public HistoryAdapter() {
		}

		public int getCount() {
			// Shows zero rows until GET_APP_MESSAGE first sets mHisList.
			return (mHisList != null ? mHisList.size() : 0);
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Holder views;
			HisDetail h = mHisList.get(position);
			if (convertView != null) {
				views = (Holder) convertView.getTag();
			} else {
				convertView = getLayoutInflater().inflate(R.layout.secret_his_item,
						null);
				views = new Holder();
				views.Icon = (ImageView) convertView.findViewById(R.id.item_his_icon);
				views.Label = (TextView) convertView.findViewById(R.id.item_his_label);
				views.Content = (TextView) convertView
						.findViewById(R.id.item_his_content);
				convertView.setTag(views);
			}
			views.Icon.setImageDrawable(h.mIcon);
			views.Label.setText(h.mName);
			// mType 1 shows the account text, 2 the search text, and any other value the browser
			// text. onItemClick appends the same strings to its hint.
			switch (h.mType) {
			case 1:
				views.Content.setText(R.string.secret_history_account);
				break;
			case 2:
				views.Content.setText(R.string.secret_history_search);
				break;
			default:
				views.Content.setText(R.string.secret_history_browser);
				break;
			}
			return convertView;
		}

		private class Holder {
			ImageView Icon;
			TextView Label, Content;
		}

	}

	/**
	 * Binds contact rows in two modes driven by mIsEdit: checkbox rows while editing, and rows
	 * with an arrow and new-message counts otherwise.
	 */
	private class FriendAdapter extends BaseAdapter {

		public FriendAdapter() {
		}

		public int getCount() {
			return (mFriendList != null ? mFriendList.size() : 0);
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Holder views;
			final AdrItem adr = (AdrItem) mFriendList.get(position);
			if (convertView != null) {
				views = (Holder) convertView.getTag();
			} else {
				convertView = getLayoutInflater().inflate(R.layout.secret_friend_item,
						null);
				views = new Holder();
				views.Label = (TextView) convertView.findViewById(R.id.item_friend_name);
				views.Select = (CheckBox) convertView.findViewById(R.id.item_friend_select);
				views.Sms = (TextView) convertView.findViewById(R.id.item_msg_sms);
				views.Rec = (TextView) convertView.findViewById(R.id.item_msg_rec);
				views.Go = convertView.findViewById(R.id.item_friend_go);
				convertView.setTag(views);
			}
			
			views.Label.setText(adr.mName);
			// Click listeners are rebound on every call because a recycled row still holds
			// listeners for the contact it showed before. The name opens PersonalActivity in
			// either mode.
			views.Label.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					Intent i = new Intent(SecretActivity.this, PersonalActivity.class);
					i.putExtra("show id", adr.mAId);
					startActivity(i);
				}
			});
			convertView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// In edit mode a row tap toggles like its checkbox. mSelectNum moves only when
					// list membership actually changes, and stays clamped to 0 through the list
					// size. With 3 contacts and 2 selected, tapping the third gives 3 == 3 and
					// checks the header box.
					if (mIsEdit) {
						if (adr.mIsSelected) {
							adr.mIsSelected = false;
							if (mSelectedList.contains(adr)) {
								mSelectedList.remove(adr);
								if (mSelectNum > 0) {
									mSelectNum--;
								}
							}
						} else {
							adr.mIsSelected = true;
							if (!mSelectedList.contains(adr)) {
								mSelectedList.add(adr);
								if (mSelectNum < mFriendList.size()) {
									mSelectNum++;
								}
							}
						}
						if (mSelectNum == mFriendList.size()) {
							mFriendSelect.setButtonDrawable(getResources()
									.getDrawable(R.drawable.check_selected));
						} else {
							mFriendSelect
									.setButtonDrawable(getResources()
											.getDrawable(
													R.drawable.check_no_select));
						}

						notifyDataSetChanged();
					} else {
						Intent i = new Intent(SecretActivity.this,
								PersonalActivity.class);
						i.putExtra("show id", adr.mAId);
						// "from noti" is set to false only when the contact has no new SMS but at
						// least one new record. Otherwise the extra is left out.
						if(adr.mNewSms==0&&adr.mNewRec>0)
						i.putExtra("from noti", false);
						startActivity(i);
					}
				}
			});
			if (mIsEdit) {
				views.Select.setVisibility(View.VISIBLE);
				if (adr.mIsSelected) {
					views.Select.setButtonDrawable(getResources().getDrawable(
							R.drawable.check_selected));
				} else {
					views.Select.setButtonDrawable(getResources().getDrawable(
							R.drawable.check_no_select));
				}

				views.Go.setVisibility(View.GONE);
				views.Sms.setVisibility(View.GONE);
				views.Rec.setVisibility(View.GONE);
			} else {
				views.Select.setVisibility(View.GONE);

				views.Go.setVisibility(View.VISIBLE);
				// The count is appended to the label text, so 2 new messages shows as the new-SMS
				// label followed by 2.
				if (adr.mNewSms > 0) {
					views.Sms.setVisibility(View.VISIBLE);
					views.Sms.setText(getString(R.string.secret_new_sms)
							+ adr.mNewSms);
				} else {
					views.Sms.setVisibility(View.GONE);
				}
				if (adr.mNewRec > 0) {
					views.Rec.setVisibility(View.VISIBLE);
					views.Rec.setText(getString(R.string.secret_new_rec)
							+ adr.mNewRec);
				} else {
					views.Rec.setVisibility(View.GONE);
				}
			}
			
			views.Select.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (adr.mIsSelected) {
						adr.mIsSelected = false;
						if (mSelectedList.contains(adr)) {
							mSelectedList.remove(adr);
							if (mSelectNum > 0) {
								mSelectNum--;
							}
						}
					} else {
						adr.mIsSelected = true;
						if (!mSelectedList.contains(adr)) {
							mSelectedList.add(adr);
							if (mSelectNum < mFriendList.size()) {
								mSelectNum++;
							}
						}
					}
					if (mSelectNum == mFriendList.size()) {
						mFriendSelect.setButtonDrawable(getResources().getDrawable(
								R.drawable.check_selected));
					} else {
						mFriendSelect
								.setButtonDrawable(getResources().getDrawable(
										R.drawable.check_no_select));
					}

					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		private class Holder {
			TextView Label, Sms, Rec;
			CheckBox Select;
			View Go;
		}

	}

	/**
	 * Shows one row per entry of mMeList, using that entry as the count for its media type.
	 */
	private class MeAdapter extends BaseAdapter {

		public MeAdapter() {
		}

		public int getCount() {
			return (mMeList != null ? mMeList.size() : 0);
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Holder views;
			int num = mMeList.get(position);
			if (convertView != null) {
				views = (Holder) convertView.getTag();
			} else {
				convertView = getLayoutInflater().inflate(R.layout.secret_his_item,
						null);
				views = new Holder();
				views.Icon = (ImageView) convertView.findViewById(R.id.item_his_icon);
				views.Label = (TextView) convertView.findViewById(R.id.item_his_label);
				views.Content = (TextView) convertView
						.findViewById(R.id.item_his_content);
				views.Go = convertView
						.findViewById(R.id.item_his_go);
				convertView.setTag(views);
			}

			// Only positions 0 and 1 set the icon and label, each with its count in brackets.
			switch (position) {
			case 0:
				views.Icon.setImageResource(R.drawable.media_pic_icon);
				views.Label.setText(getString(R.string.media_pic_list) + "("
						+ num + ")");
				break;
			case 1:
				views.Icon.setImageResource(R.drawable.media_aud_icon);
				views.Label.setText(getString(R.string.media_video_list) + "("
						+ num + ")");
				break;
			}

			views.Content.setVisibility(View.GONE);
			
			// The arrow appears only for a non-empty type. This matches onItemClick, which opens
			// MediaActivity only when the count is above zero.
			if (num > 0) {
				views.Go.setVisibility(View.VISIBLE);
			} else {
				views.Go.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		private class Holder {
			ImageView Icon;
			TextView Label, Content;
			View Go;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Reached from the media and history lists. The current ScrollLayout page decides which list
	 * the position refers to.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		int num = scrolllayout.getCurScreen();
		// mHisList can be replaced by message GET_APP_MESSAGE at any time, so the position is checked
		// against the current list.
		if (num ==1 ) {
			if (position < mHisList.size())
			{
				HisDetail h = mHisList.get(position);
				// The hint text is the guide string with the app name filled in, followed by the
				// same type text the row shows.
				String msg=String.format(getString(R.string.secret_history_guide), h.mName);
				switch (h.mType) {
				case 1:
					msg=msg+getString(R.string.secret_history_account);
					break;
				case 2:
					msg=msg+getString(R.string.secret_history_search);
					break;
				default:
					msg=msg+getString(R.string.secret_history_browser);
					break;
				}
				// The hint is prepared before leaving, so onPause can queue it. The intent opens
				// the system details page for the entry's package.
				showClearGuider(msg);
				Uri packageUri = Uri.parse("package:" + h.mPkgName);
				Intent i = new Intent(
						Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						packageUri);
				startActivity(i);
			}
		} else if(num==0){
			// Position 0 opens MediaActivity with "media type" 0, and position 1 with 1, matching
			// MeAdapter's rows.
			if (mMeList.get(position)>0) {
				Intent me=new Intent(SecretActivity.this, MediaActivity.class);
				switch (position) {
				case 0:
					me.putExtra("media type", 0);
					break;
				case 1:
					me.putExtra("media type", 1);
					break;
				default:
					break;
				}
				startActivity(me);
			}
		}
	}
	
	/**
	 * Asks to confirm taking the selected contacts out of the hidden set. On OK it does so and
	 * resets edit mode.
	 */
	private void showDialog() {
		final Dialog dialog = new Dialog(SecretActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().getDecorView().setBackgroundDrawable(null);
		dialog.setContentView(R.layout.secret_delete_dialog);
		TextView msg = (TextView) dialog
				.findViewById(R.id.secret_dialog_msg);
		View btn_dialog_ok = dialog.findViewById(R.id.btn_secret_dialog_ok);
		View btn_dialog_cancel = dialog
				.findViewById(R.id.btn_secret_dialog_cancel);
		msg.setText("确定取消私密状态？");
		btn_dialog_ok.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The helpers receive mSelectedList before it is cleared below, so these calls
				// must stay ahead of that clear.
				mAdrHelper.deleteAdr(mSelectedList);
				mHandler.sendEmptyMessage(REFRESH_FRIEND_LIST);

				SmsMng.getInstance(SecretActivity.this).showPerson(mSelectedList);
				RecordManager.getInstance(SecretActivity.this).showPerson(mSelectedList);

				// Removing the selected items here is what the queued REFRESH_FRIEND_LIST then
				// shows.
				for (AdrItem a : mSelectedList) {
					if (mFriendList.contains(a))
						mFriendList.remove(a);
				}
				mSelectedList.clear();
				mSelectNum = 0;
				mFriendEdit.setText(R.string.person_edit_btn);
				mFriendEdit
						.setBackgroundResource(R.drawable.btn_secret_edit_gray);
				mFriendEdit.setPadding(25, 15, 25, 17);
				mFriendEdit.setTextColor(mGray);
				mFriendSelect.setVisibility(View.INVISIBLE);
				mFriendSelect.setButtonDrawable(getResources().getDrawable(
						R.drawable.check_no_select));
				mIsEdit = false;
				mFriendDeleteBtn.setText(R.string.secret_add_hide);
				
				mGuideView.setVisibility(View.VISIBLE);
				mFriendAdapter.notifyDataSetChanged();

				dialog.dismiss();
			}
		});

		btn_dialog_cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	   //取消隐私悬窗提示
	private void showClearGuider(String msg) {

		// Builds the hint only when none is pending, so later taps keep the first message until it
		// is hidden. The window itself is added later by SHOW_FLOAT_MSG.
		if (!mMakeGuideShow) {
			// Uses the application context's window manager, so the hint is not tied to this
			// activity's window.
			wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
	        wmParams = new WindowManager.LayoutParams();
	        // An overlay window stays above other applications' windows.
	        wmParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
	        wmParams.format = PixelFormat.RGBA_8888;
	        
	        // The hint takes no key focus, and touches outside it pass to the windows beneath.
	        wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
	        wmParams.gravity = Gravity.TOP | Gravity.RIGHT;
	        wmParams.width = LayoutParams.WRAP_CONTENT;
	        wmParams.height = LayoutParams.WRAP_CONTENT;
	        
	        msgView = new TextView(this);
	        msgView.setLayoutParams(wmParams);
	        msgView.setText(msg);
	        msgView.setBackgroundResource(R.drawable.icon_clean);
	        msgView.setTextColor(Color.parseColor("#ffffffff"));
	        msgView.setPadding(24, 36, 24, 34);
	        mMakeGuideShow = true;
		}
	
	}

}
