/*
 * Sets or checks the privacy-space password, stored as a string preference, and then moves on. The
 * mode comes from "password type", or, without that extra, from whether a password is stored yet.
 * Set mode shows a second box and requires both entries to match. After success, the "show id"
 * extra (with "from noti") is forwarded to PersonalActivity; without it, SecretActivity opens.
 * Either way this screen finishes, so Back does not return to the lock.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.brarelix.MobileAcceleration_V5.tool.Tools;

/**
 * The privacy space's lock. "password type" 40051 sets the password (typed twice, the same and not
 * empty), 40050 asks for it. Then it opens SecretActivity, or PersonalActivity for the contact
 * in "show id" when the new-message notification started it.
 */
public class PasswordActivity extends Activity implements View.OnClickListener {
	public static final int TYPE_CHECK = 40050;
	public static final int TYPE_SET = 40051;

	private int mType;
	private EditText mTop;
	private EditText mBottom;
	private TextView mError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.secret_password);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);
		View btn_back = findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.secrectmanager));
		String stored = Tools.getSprStr(this, "password set", "");
		// An explicit extra wins. Otherwise an empty stored password means set mode and any stored
		// one means check mode.
		mType = getIntent().getIntExtra("password type", TextUtils.isEmpty(stored) ? TYPE_SET : TYPE_CHECK);
		mTop = (EditText) findViewById(R.id.password_top_edit);
		mBottom = (EditText) findViewById(R.id.password_bottom_edit);
		mError = (TextView) findViewById(R.id.password_show_error);
		findViewById(R.id.btn_dialog_ok).setOnClickListener(this);
		// In check mode the second box is hidden and not read.
		boolean set = mType == TYPE_SET;
		((TextView) findViewById(R.id.password_top_title)).setText(set ? R.string.secret_password_set
				: R.string.secret_password_in);
		findViewById(R.id.password_bottom_title).setVisibility(set ? View.VISIBLE : View.GONE);
		mBottom.setVisibility(set ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
			return;
		}
		String top = mTop.getText().toString();
		// An empty entry is refused in both modes, so an empty password is never saved or
		// accepted.
		if (TextUtils.isEmpty(top)) {
			mError.setText(R.string.secret_password_input_long);
			return;
		}
		if (mType == TYPE_SET) {
			if (!top.equals(mBottom.getText().toString())) {
				mError.setText(R.string.secret_password_input_different);
				return;
			}
			Tools.saveSprStr(this, "password set", top);
		} else if (!top.equals(Tools.getSprStr(this, "password set", ""))) {
			mError.setText(R.string.secret_password_error);
			// A wrong entry is cleared so the user can retype; the screen stays open.
			mTop.setText("");
			return;
		}
		Intent next;
		if (getIntent().hasExtra("show id")) {
			next = new Intent(this, PersonalActivity.class);
			// 0 is only the fallback for a mistyped extra, since hasExtra already holds here.
			next.putExtra("show id", getIntent().getLongExtra("show id", 0));
			next.putExtra("from noti", getIntent().getBooleanExtra("from noti", false));
		} else {
			next = new Intent(this, SecretActivity.class);
		}
		startActivity(next);
		finish();
	}
}
