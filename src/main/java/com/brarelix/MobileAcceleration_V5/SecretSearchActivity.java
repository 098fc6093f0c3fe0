package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.model.AddressHelper;
import com.brarelix.MobileAcceleration_V5.model.AddressHelper.AdrItem;
import com.brarelix.MobileAcceleration_V5.model.RecordManager;
import com.brarelix.MobileAcceleration_V5.model.SmsMng;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds private contacts: all contacts, filtered by name or sort-key initials; the selected ones
 * become private and their SMS and call records move into the app's own stores.
 */
public class SecretSearchActivity extends Activity implements View.OnClickListener {
	private final List<AdrItem> mAll = new ArrayList<AdrItem>();
	private final List<AdrItem> mShown = new ArrayList<AdrItem>();
	private final List<AdrItem> mSelected = new ArrayList<AdrItem>();
	private AddressHelper mAdrHelper;
	private BaseAdapter mAdapter;
	private EditText mSearch;
	private View mLoading;

	private final Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == AddressHelper.GET_ADDRESS_END && msg.obj != null) {
				mAll.clear();
				mAll.addAll((List<AdrItem>) msg.obj);
				mLoading.setVisibility(View.GONE);
				filter();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.secret_search_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);
		View btn_back = findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.secret_add_hide));
		mLoading = findViewById(R.id.secret_adr_progressBar);
		mSearch = (EditText) findViewById(R.id.search_edit);
		mSearch.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				filter();
			}
		});
		findViewById(R.id.btn_search_clear).setOnClickListener(this);
		findViewById(R.id.secret_search_add_btn).setOnClickListener(this);
		mAdapter = new BaseAdapter() {
			public int getCount() {
				return mShown.size();
			}

			public Object getItem(int position) {
				return mShown.get(position);
			}

			public long getItemId(int position) {
				return mShown.get(position).mAId;
			}

			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = getLayoutInflater().inflate(R.layout.secret_friend_item, parent, false);
				final AdrItem adr = mShown.get(position);
				((TextView) view.findViewById(R.id.item_friend_name)).setText(adr.mName);
				view.findViewById(R.id.item_msg_sms).setVisibility(View.GONE);
				view.findViewById(R.id.item_msg_rec).setVisibility(View.GONE);
				view.findViewById(R.id.item_friend_go).setVisibility(View.GONE);
				CheckBox cb = (CheckBox) view.findViewById(R.id.item_friend_select);
				cb.setOnCheckedChangeListener(null);
				cb.setChecked(mSelected.contains(adr));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton b, boolean checked) {
						if (checked && !mSelected.contains(adr))
							mSelected.add(adr);
						else if (!checked)
							mSelected.remove(adr);
					}
				});
				return view;
			}
		};
		((ListView) findViewById(R.id.secret_adr_list)).setAdapter(mAdapter);
		mAdrHelper = AddressHelper.getInstance(this);
		mAdrHelper.registOb(mHandler);
		mAdrHelper.getAllList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAdrHelper.unregistOb(mHandler);
	}

	/** Contacts whose name contains the text or whose sort key holds its letters in order. */
	private void filter() {
		String text = mSearch.getText().toString().trim();
		mShown.clear();
		for (AdrItem a : mAll)
			if (TextUtils.isEmpty(text) || a.equals(text))
				mShown.add(a);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_search_clear:
			mSearch.setText("");
			break;
		case R.id.secret_search_add_btn:
			if (mSelected.isEmpty()) {
				Toast.makeText(this, R.string.person_delete_friend_null, Toast.LENGTH_SHORT).show();
				return;
			}
			final List<AdrItem> add = new ArrayList<AdrItem>(mSelected);
			mAdrHelper.addSelectAdrs(add);
			RecordManager.getInstance(this).hidePerson(add);
			new Thread() {
				public void run() {
					SmsMng.getInstance(SecretSearchActivity.this).hidePerson(add);
				}
			}.start();
			Toast.makeText(this, R.string.secret_add_ok, Toast.LENGTH_SHORT).show();
			finish();
			break;
		}
	}
}
