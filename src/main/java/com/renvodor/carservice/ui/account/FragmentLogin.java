/*
 * Login screen that checks the mobile number and password entered, then asks mSimpleRPC to log in.
 * The result comes back through onLogin, which opens ActivityMain and closes the host activity.
 * The same form also requests password recovery, whose reply onFind shows in an alert, and logs in
 * with the demo account from AppConfig. It can also push the register screen or another login
 * screen onto the back stack. Views are looked up in onCreateView, and listeners are attached in
 * onActivityCreated, after the views exist.
 */
package com.renvodor.carservice.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.main.ActivityMain;
import com.renvodor.entity.AppConfig;
import com.renvodor.util.StringUtil;

import java.util.Map;

public class FragmentLogin extends CommonRPCFragment implements TextWatcher, View.OnClickListener {
	private EditText mMobileEditText;
	private EditText mPasswordEditText;
	private TextView mMobileTextView;
	private TextView mPasswordTextView;
	private View mLoginView;
	private TextView mGetBackTextView;
	private View mDemoLoginView;
	private ProgressBar mProgressBar;
	private View mYNoteLoginView;

	public static FragmentLogin newInstance(String title) {
		FragmentLogin f = new FragmentLogin();
		f.setTitle(title);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_login, container, false);
		mDemoLoginView = view.findViewById(R.id.demologin);
		mYNoteLoginView = view.findViewById(R.id.ynotelogin);
		mMobileEditText = (EditText) view.findViewById(R.id.mobile);
		mPasswordEditText = (EditText) view.findViewById(R.id.password);
		mMobileTextView = (TextView) view.findViewById(R.id.mobile_warning);
		mPasswordTextView = (TextView) view.findViewById(R.id.password_warning);
		mLoginView = view.findViewById(R.id.login);
		mGetBackTextView = (TextView) view.findViewById(R.id.getback);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressbar);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		mMobileEditText.addTextChangedListener(this);
		mPasswordEditText.addTextChangedListener(this);

		mLoginView.setOnClickListener(this);
		mGetBackTextView.setOnClickListener(this);

		mDemoLoginView.setOnClickListener(this);
		mYNoteLoginView.setOnClickListener(this);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(R.string.register).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * Register is the only item added, so any selection pushes the register screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		addToBackStack(FragmentRegister.newInstance("注册"));
		return true;
	}

	@Override
	public void onClick(View view) {
		// Both fields are read before the switch, so every button sees the current text.
		String mobile = mMobileEditText.getText().toString();

		String password = mPasswordEditText.getText().toString();
		switch (view.getId()) {
		case R.id.login:
			// Checks run in order and only the first failure is shown. An empty number fails the
			// first check, and "123" fails StringUtil.isMobileNum. A valid number with an empty
			// password sets the password warning. Warnings stay until the next keystroke clears
			// them.
			if (mobile.length() < 1) {
				mMobileTextView.setText("手机号不能为空");
			} else if (!StringUtil.isMobileNum(mobile)) {
				mMobileTextView.setText("手机号格式不正确");
			} else if (password.length() < 1) {
				mPasswordTextView.setText("密码不能为空");
			} else {
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden only when an input method is active, before the request
				// is sent.
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
				}
				mSimpleRPC.login(mobile, password);
			}
			break;
		case R.id.getback:
			// Both failure cases show the same prompt; only a number that passes isMobileNum is
			// sent for recovery.
			if (mobile.length() < 1) {
				mMobileTextView.setText("请输入11位手机号码");
			} else if (!StringUtil.isMobileNum(mobile)) {
				mMobileTextView.setText("请输入11位手机号码");
			} else {
				mSimpleRPC.findPassword(mobile);
			}
			break;
		case R.id.demologin:
			mSimpleRPC.login(AppConfig.mDemoMobile, AppConfig.mDemoPassword);
			break;
		case R.id.ynotelogin:
			addToBackStack(FragmentYNoteLogin.newInstance("登陆有道云笔记"));
			break;
		}
	}

	@Override
	public void onLogin(Map<String, Object> event) {
		// The main screen is started before the host is finished, with a fade replacing the
		// default transition; the event is then passed to checkEvent.
		Intent intent = new Intent(getActivity(), ActivityMain.class);
		startActivity(intent);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		getActivity().finish();
		checkEvent(event);
	}

	
	@Override
	public void onFind(String password) {
		alertMessage(password);
		
	}
	
	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Registered on both fields, so typing in either one clears both warnings.
		mMobileTextView.setText("");
		mPasswordTextView.setText("");
		
	}


}
