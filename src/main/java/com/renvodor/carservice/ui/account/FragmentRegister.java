/*
 * Runs a sign-up screen where the user gets an SMS code for a mobile number and then registers
 * with a password typed twice. onClick checks the input and calls mSimpleRPC.requestSmsAuth or
 * registerByMobile. The replies come back through onSmsAuth, onResponseFailure and onLogin.
 * onSmsAuth stores the code and starts the handler countdown, and onLogin stops the countdown and
 * switches to the main activity. A view's selected state works as its disabled flag: onClick
 * ignores a selected view, the code button stays selected while a request or countdown runs, and
 * the register button stays selected until the agreement is ticked.
 */
package com.renvodor.carservice.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.main.ActivityMain;
import com.renvodor.util.StringUtil;

import java.util.Map;

public class FragmentRegister extends CommonRPCFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private EditText mMobileEditText;
    private EditText mAuthEditText;
    private EditText mPasswordEditText;
    private EditText mPassConfirmEditText;
    private CheckBox mAgreeCheckBox;
    private TextView mAgreementTextView;

    private TextView mMobileTextView;
    private TextView mPasswordTextView;
    private TextView mAuthTextView;
    private View mAuthView;
    private View mRegisterView;

    /**
     * Starts false, so onCreateView shows the register button selected and its taps do nothing
     * until the box is ticked.
     */
    private boolean mAgreed = false;
    /**
     * Set only after the number passes both the empty check and the format check in onClick.
     */
    private String mMobileNum;
    /**
     * Holds the code handed to onSmsAuth. It stays null until then, and onClick compares it with
     * the typed code.
     */
    private String mAuthCode;
    /**
     * Seconds in the countdown, counting from 90 down to 1.
     */
    private static final int mAuthTimeout = 90;

    // Counts down the SMS auth timeout once per second; what == -1 stops the countdown
    private Handler mHandler = new Handler() {
        // Holds the what value of the message still pending, so a -1 message can remove that exact
        // message.
        private int mTimes = 0;
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -1) {
                // The pending countdown message was sent with what equal to mTimes, so this
                // cancels it before the button is reset.
                removeMessages(mTimes);
                mAuthView.setSelected(false);
                mAuthTextView.setText("获取验证码");
            } else {
                // For example, onSmsAuth sends 90, which shows 89 and queues 89 one second later;
                // the message with what 2 shows 1, and the one with what 1 gives 0 and frees the
                // button about 89 seconds after the code arrived.
                mTimes = msg.what - 1;
                if (mTimes > 0) {
                    sendEmptyMessageDelayed(mTimes, 1000);
                    mAuthTextView.setText("输入验证码(" + mTimes + ")");
                } else {
                    mAuthView.setSelected(false);
                    mAuthTextView.setText("获取验证码");
                }
            }
        }
    };

    public static FragmentRegister newInstance(String title) {
        FragmentRegister f = new FragmentRegister();
        f.setTitle(title);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.account_register, container, false);
        mMobileEditText = (EditText) view.findViewById(R.id.mobile);
        mAuthEditText = (EditText) view.findViewById(R.id.authcode);
        mPasswordEditText = (EditText) view.findViewById(R.id.passwordnew);
        mPassConfirmEditText = (EditText) view.findViewById(R.id.passwordconfirm);
        mAgreeCheckBox = (CheckBox) view.findViewById(R.id.agree);
        mAgreementTextView = (TextView) view.findViewById(R.id.agreement);
        mMobileTextView = (TextView) view.findViewById(R.id.mobile_warning);
        mPasswordTextView = (TextView) view.findViewById(R.id.password_warning);
        mAuthView = view.findViewById(R.id.auth);
        mAuthTextView = (TextView) view.findViewById(R.id.authtext);
        mRegisterView = view.findViewById(R.id.register);
        // Applies the starting mAgreed value so the button's look matches the onClick guard from
        // the first frame.
        mRegisterView.setSelected(!mAgreed);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);

        mAgreeCheckBox.setOnCheckedChangeListener(this);
        mAuthView.setOnClickListener(this);
        mRegisterView.setOnClickListener(this);
        mAgreementTextView.setOnClickListener(this);

        mMobileEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears any warning about the mobile number as soon as the user edits it.
                mMobileTextView.setText("");
            }
        });

        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPasswordTextView.setText("");
            }
        });

        mPassConfirmEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both password fields share one warning view, so editing either of them clears
                // it.
                mPasswordTextView.setText("");
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Ignores taps on a view that is selected, which here means busy or not yet allowed.
        if (v.isSelected() == true) return;

        // Reads every field before the switch, and each case uses only the fields it needs.
        String mobile = mMobileEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        String passwordConfirm = mPassConfirmEditText.getText().toString();
        String authCode = mAuthEditText.getText().toString();

        switch (v.getId()) {
            case R.id.auth:
                // getText().toString() on an EditText gives a string, so the length test is the
                // check that matters here.
                if (mobile == null || mobile.length() < 1) {
                    mMobileTextView.setText("手机号不能为空");
                } else if (!StringUtil.isMobileNum(mobile)) {
                    mMobileTextView.setText("手机号格式不正确");
                } else {
                    mMobileNum = mobile;
                    // Marks the button selected before the request so repeated taps are ignored
                    // until onSmsAuth's countdown ends or onResponseFailure clears it.
                    mAuthView.setSelected(true);
                    mSimpleRPC.requestSmsAuth(mMobileNum);
                }
                break;

            case R.id.register:
                //强制隐藏软键盘
                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    // Closes the soft keyboard before any check runs, whatever the outcome.
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }

                // The checks run in order and only the first one that fails is reported; for
                // example, the password "abc" matching its confirmation fails as too short because
                // 3 < 4.
                if (mAuthCode != null && !mAuthCode.equals(authCode)) {
                    Toast.makeText(mContext, "验证码错误", Toast.LENGTH_SHORT).show();
                } else if (password == null || password.length() < 1) {
                    mPasswordTextView.setText("密码不能为空");
                } else if (password.length() < 4) {
                    mPasswordTextView.setText("密码过短");
                } else if (!password.equals(passwordConfirm)) {
                    mPasswordTextView.setText("密码不一致");
                } else {
                    // Reached only when every check above passes, and it sends the number and code
                    // as they are currently typed.
                    mSimpleRPC.registerByMobile(mobile, password, authCode);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mAgreed = isChecked;
        // Register stays selected, so its taps are ignored, until the agreement is ticked.
        mRegisterView.setSelected(!mAgreed);
    }

    @Override
    public void onResponseFailure() {
        // Re-enables only the code button so the user can ask again; the register button keeps its
        // agreement-based state.
        mAuthView.setSelected(false);
    }

    @Override
    public void onSmsAuth(String authCode) {
        // Starts the countdown at mAuthTimeout right away, and the code is stored for the check at
        // register.
        mHandler.sendEmptyMessage(mAuthTimeout);
        mAuthCode = authCode;
    }

    @Override
    public void onLogin(Map<String, Object> event) {
        // Cancels any pending countdown message so the handler stops updating this fragment's
        // views once the activity is finished.
        mHandler.sendEmptyMessage(-1);
        Intent intent = new Intent(getActivity(), ActivityMain.class);
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        getActivity().finish();

        // Passes the event on to the shared handling after the switch to the main activity.
        this.checkEvent(event);
    }
}
