/*
 * Shows one private contact's SMS and call records in a single list, and the adapter switches
 * between the two by mShowSms. onCreate registers mHandler with AddressHelper and RecordManager,
 * then asks for the selected list. The reply resolves mAdr from the "show id" extra, and load()
 * then reads the SMS at once and requests the records, which come back on the handler as
 * GET_SEC_REC. While the screen is resumed, AddressHelper is told through setSmsNoti which contact
 * is on screen, and this is cleared on pause. Each row's check box writes into its item's
 * mIsSelected, which the delete button reads.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.dao.ListItem;
import com.brarelix.MobileAcceleration_V5.model.AddressHelper;
import com.brarelix.MobileAcceleration_V5.model.AddressHelper.AdrItem;
import com.brarelix.MobileAcceleration_V5.model.RecordManager;
import com.brarelix.MobileAcceleration_V5.model.RecordManager.RecItem;
import com.brarelix.MobileAcceleration_V5.model.SmsMng;
import com.brarelix.MobileAcceleration_V5.model.SmsMng.SmsItem;
import com.brarelix.MobileAcceleration_V5.tool.TextFormatHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One private contact ("show id"): its private SMS and its call records, each list with select and
 * delete. Opened from the new-message notification ("from noti" true for an SMS) it starts on
 * the messages, else on the calls.
 */
public class PersonalActivity extends Activity implements View.OnClickListener {
	private AddressHelper mAdrHelper;
	/**
	 * Null until the selected list arrives and holds the "show id" contact; every handler branch
	 * and onResume check it before use.
	 */
	AdrItem mAdr;
	final List<SmsItem> mSms = new ArrayList<SmsItem>();
	final List<RecItem> mRecs = new ArrayList<RecItem>();
	/**
	 * True shows mSms and false shows mRecs; the adapter, the tab buttons and the delete button
	 * all read it.
	 */
	boolean mShowSms;
	private BaseAdapter mAdapter;
	private View mLoading;

	private final Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AddressHelper.GET_SELECTED_LIST: // also sent when a new message of mAdr arrives
				// Only the first reply resolves the contact; later replies, sent when new messages
				// arrive, just reload the same contact's lists.
				if (mAdr == null)
					mAdr = mAdrHelper.getSelectAdr(getIntent().getLongExtra("show id", 0));
				if (mAdr != null)
					load();
				break;
			case RecordManager.GET_SEC_REC:
				// Only replies whose arg2 matches this contact's id, cast to int, are taken;
				// replies for other contacts are ignored.
				if (mAdr != null && msg.arg2 == (int) mAdr.mAId) {
					mRecs.clear();
					mRecs.addAll((List<RecItem>) msg.obj);
					// The spinner is hidden only once records arrive, since load() has already
					// filled the SMS list by then.
					mLoading.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case RecordManager.ADD_SEC_REC:
				if (mAdr != null && msg.arg2 == (int) mAdr.mAId)
					RecordManager.getInstance(PersonalActivity.this).getRec(mAdr);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.secret_sms_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);
		View btn_back = findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		// The default is true, so an intent without the extra opens on the messages.
		mShowSms = getIntent().getBooleanExtra("from noti", true);
		mLoading = findViewById(R.id.person_sms_progressBar);
		findViewById(R.id.secret_sms_btn).setOnClickListener(this);
		findViewById(R.id.secret_history_btn).setOnClickListener(this);
		findViewById(R.id.person_sms_delete_btn).setOnClickListener(this);
		mAdapter = new BaseAdapter() {
			public int getCount() {
				return mShowSms ? mSms.size() : mRecs.size();
			}

			public Object getItem(int position) {
				return mShowSms ? mSms.get(position) : mRecs.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View view, ViewGroup parent) {
				// The recycled view is ignored and a fresh row is inflated every time, so a row
				// never carries an old item's listener.
				return mShowSms ? smsView(mSms.get(position), parent) : recView(mRecs.get(position), parent);
			}
		};
		((ListView) findViewById(R.id.person_sms_list)).setAdapter(mAdapter);
		mAdrHelper = AddressHelper.getInstance(this);
		// Registers before requesting, so the GET_SELECTED_LIST reply reaches this handler.
		mAdrHelper.registOb(mHandler);
		RecordManager.getInstance(this).registOb(mHandler);
		mAdrHelper.getSelectedList();
		// Called before any data arrives, this only marks the starting tab; the lists fill in
		// later through the handler.
		showTab();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mAdr is still null if the selected list has not arrived yet; load() makes the same
		// setSmsNoti call once it does.
		if (mAdr != null)
			mAdrHelper.setSmsNoti(mAdr);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAdrHelper.setSmsNoti(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAdrHelper.unregistOb(mHandler);
		RecordManager.getInstance(this).registOb(null);
	}

	private void load() {
		((TextView) findViewById(R.id.tv_title)).setText(mAdr.mName);
		// Tells AddressHelper which contact is open, the same call onResume makes.
		mAdrHelper.setSmsNoti(mAdr);
		mSms.clear();
		mSms.addAll(SmsMng.getInstance(this).getSms(mAdr));
		RecordManager.getInstance(this).getRec(mAdr);
		mAdapter.notifyDataSetChanged();
	}

	private void showTab() {
		findViewById(R.id.secret_sms_btn).setSelected(mShowSms);
		findViewById(R.id.secret_history_btn).setSelected(!mShowSms);
		mAdapter.notifyDataSetChanged();
	}

	private void bindSelect(View view, int id, final ListItem item) {
		CheckBox cb = (CheckBox) view.findViewById(id);
		// The listener is removed before setChecked, so restoring the state does not write back
		// into the item.
		cb.setOnCheckedChangeListener(null);
		cb.setChecked(item.mIsSelected);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean checked) {
				item.mIsSelected = checked;
			}
		});
	}

	private View smsView(SmsItem s, ViewGroup parent) {
		View view = getLayoutInflater().inflate(R.layout.secret_sms_item, parent, false);
		((TextView) view.findViewById(R.id.item_sms_adr)).setText(s.mType == Telephony.Sms.MESSAGE_TYPE_INBOX
				? mAdr.mName + ":" : getString(R.string.secret_sms_item_me));
		view.findViewById(R.id.item_sms_num).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.item_sms_context)).setText(s.mBody);
		((TextView) view.findViewById(R.id.item_sms_date)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm")
				.format(new Date(s.mDate)));
		bindSelect(view, R.id.item_sms_select, s);
		return view;
	}

	private View recView(RecItem r, ViewGroup parent) {
		View view = getLayoutInflater().inflate(R.layout.secret_rec_item, parent, false);
		((TextView) view.findViewById(R.id.item_rec_date)).setText(TextFormatHelper.getRecordTime(r.mDate,
				getResources()));
		((TextView) view.findViewById(R.id.item_rec_time)).setText(TextFormatHelper.getRecordDua(r.mDuration,
				getResources()));
		((TextView) view.findViewById(R.id.item_rec_status)).setText(r.mType == RecordManager.REC_TYPE_OUT
				? R.string.person_record_out : r.mType == RecordManager.REC_TYPE_IN ? R.string.person_record_in
						: R.string.person_record_not);
		bindSelect(view, R.id.item_rec_select, r);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.secret_sms_btn:
			mShowSms = true;
			showTab();
			break;
		case R.id.secret_history_btn:
			mShowSms = false;
			showTab();
			break;
		case R.id.person_sms_delete_btn:
			boolean any = false;
			// Iterates a copy typed as ListItem so the SMS and record lists share one loop; any
			// becomes true as soon as one item is selected.
			for (ListItem i : mShowSms ? new ArrayList<ListItem>(mSms) : new ArrayList<ListItem>(mRecs))
				any |= i.mIsSelected;
			if (!any) {
				Toast.makeText(this, mShowSms ? R.string.person_delete_sms_null : R.string.person_delete_rec_null,
						Toast.LENGTH_SHORT).show();
			} else if (mShowSms) {
				// The whole list goes to the manager, not only the selected items.
				SmsMng.getInstance(this).deleteSms(mSms);
			} else {
				RecordManager.getInstance(this).deleteRec(mRecs);
			}
			mAdapter.notifyDataSetChanged();
			break;
		}
	}
}
