/*
 * Lists every SMS stored for the single address passed in the intent, with a per-row selection
 * checkbox, a running count and a delete button. The list comes from SmsHelper.getDetailList and
 * is reloaded by mHandler on message 0 (also sent from onResume); message 1 only shows the
 * deletion toast. mSelectNum, mSmsList and the button label are shared by the handler, the delete
 * click and the adapter's checkbox clicks, all of which run on the UI thread. SMS_SELECTED in the
 * intent decides whether every row starts selected.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.model.SmsHelper;
import com.brarelix.MobileAcceleration_V5.model.SmsHelper.SmsDetail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/***
 * 短信管理
 * 
 */
public class SmsActivity extends Activity {

	/**
	 * Intent extra keys: the conversation address and the initial selected state for all rows.
	 */
	public static final String SMS_ADDRESS = "sms_address";
	public static final String SMS_SELECTED = "sms_select";

	private ListView mList;
	private Button mDeleteBtn;
	private TextView mNum;
	/**
	 * Stays null until onCreate reads the intent; if it is empty, the list is never loaded and
	 * stays empty.
	 */
	private String mAddress = null;
	private List<SmsDetail> mSmsList = new ArrayList<SmsDetail>();
	private SmsHelper mSmsHelper;
	/**
	 * Count of selected rows. The checkbox handler keeps it between 0 and the list size, and it is
	 * reset to 0 after a delete.
	 */
	private int mSelectNum = 0;
	private String mDeleteShow;
	private SmsAdapter mAdapter;
	/**
	 * Refreshes the delete label from mSelectNum on every message. A what greater than 0 only
	 * shows the deletion toast; 0 reloads the list and the count from SmsHelper.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mSelectNum > 0) {
				mDeleteBtn.setText(mDeleteShow+ "(" + mSelectNum + ")");
			} else {
				mDeleteBtn.setText(mDeleteShow);
			}
			if (msg.what > 0) {
				// 删除提示
				Toast.makeText(SmsActivity.this,
						R.string.secret_person_sms_del_msg, Toast.LENGTH_SHORT)
						.show();
			} else {
				// 刷新list
				if (mSmsHelper != null && !TextUtils.isEmpty(mAddress)) {
					mSmsList = mSmsHelper.getDetailList(mAddress);
				}
				if (mSmsList != null) {
					mNum.setText("" + mSmsList.size());
				} else {
					mNum.setText("" + 0);
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate, and the custom title must be requested before
		// setContentView, or the window rejects the feature.
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sms_manager);
		// The title layout can only be installed after setContentView, once the custom title
		// feature has been granted.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.layout_title);

		Intent i = getIntent();
		mAddress = i.getStringExtra(SMS_ADDRESS);

		mSmsHelper = SmsHelper.getInstance(this);
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(mSmsHelper.getAdr(mAddress));

		mDeleteShow = getString(R.string.media_delete_btn);
		
		View btn_back = findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SmsActivity.this.finish();
			}
		});

		mList = (ListView) findViewById(R.id.sms_manager_list);
		mNum = (TextView) findViewById(R.id.sms_list_count);
		mDeleteBtn = (Button) findViewById(R.id.sms_manager_delete);
		mAdapter = new SmsAdapter();

		// sms List
		if (mSmsHelper != null && !TextUtils.isEmpty(mAddress)) {
			mSmsList = mSmsHelper.getDetailList(mAddress);
		}
	
		// 按传入参数设置选中状态
		for (SmsDetail s : mSmsList) {
			s.mSelected = i.getBooleanExtra(SMS_SELECTED, false);
		}
		if (i.getBooleanExtra(SMS_SELECTED, false)) {
			mSelectNum = mSmsList.size();
			mDeleteBtn.setText(mDeleteShow + "(" + mSmsList.size() + ")");
		}
		mList.setAdapter(mAdapter);
		mDeleteBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// deleteSms is given only the address. Both messages are handled after this click
				// returns, so by then mSelectNum is already 0 and the label shows no count;
				// message 0 reloads the list before message 1 shows the toast.
				mSmsHelper.deleteSms(mAddress);
				mHandler.sendEmptyMessage(0);
				mHandler.sendEmptyMessage(1);
				mSelectNum = 0;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the messages each time the activity returns to the foreground, so changes made
		// elsewhere show up.
		mHandler.sendEmptyMessage(0);
	}

	private class SmsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mSmsList != null ? mSmsList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return placeholders; getView reads mSmsList directly by
			// position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SmsDetail mSms = mSmsList.get(position);
			Holder view;
			// Inflates a row only when no recycled view is offered, and caches its child views in
			// a Holder tag so reused rows skip findViewById.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.secret_sms_item, null);
				view = new Holder();
				view.SmsAdr = (TextView) convertView
						.findViewById(R.id.item_sms_adr);
				view.Num = (TextView) convertView
						.findViewById(R.id.item_sms_num);
				view.Content = (TextView) convertView
						.findViewById(R.id.item_sms_context);
				view.Select = (CheckBox) convertView
						.findViewById(R.id.item_sms_select);
				view.Open = convertView.findViewById(R.id.item_sms_open);
				view.Date = (TextView) convertView
						.findViewById(R.id.item_sms_date);
				convertView.setTag(view);
			} else {
				view = (Holder) convertView.getTag();
			}
			// Inbox messages are labelled with the sender name from getAdr; every other type is
			// labelled with the "me" string.
			if (mSms.mType == Telephony.Sms.MESSAGE_TYPE_INBOX) {
				view.SmsAdr.setText(mSmsHelper.getAdr(mSms.mAddress) + ":");
			} else {
				view.SmsAdr.setText(getResources().getString(
						R.string.secret_sms_item_me));
			}
			view.Num.setVisibility(View.GONE);
			view.Content.setText(mSms.mBody);

			if (mSms.mSelected) {
				view.Select.setButtonDrawable(getResources().getDrawable(
						R.drawable.check_selected));
			} else {
				view.Select.setButtonDrawable(getResources().getDrawable(
						R.drawable.check_no_select));
			}

			// Shows the message timestamp (milliseconds) as a date only, with no time of day.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date d = new Date(mSms.mDate);

			view.Date.setText(dateFormat.format(d));

			// 切换选中状态
			view.Select.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mSms.mSelected) {
						mSms.mSelected = false;
						if (mSelectNum > 0) {
							mSelectNum--;
						}
					} else {					
						mSms.mSelected = true;
						if (mSelectNum < mSmsList.size()) {
							mSelectNum++;
						}
					}
					if (mSelectNum > 0) {
						mDeleteBtn.setText(mDeleteShow + "(" + mSelectNum + ")");
					} else {
						mDeleteBtn.setText(mDeleteShow);
					}
					notifyDataSetChanged();
				}
			});

			view.Open.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			return convertView;
		}

		private class Holder {
			TextView SmsAdr, Num, Content, Date;
			CheckBox Select;
			View Open;
		}
	}
}
