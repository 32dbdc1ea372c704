/*
 * Shows the signed-in user's personal page (profile, car, bound hardware serial, points, badges
 * and daily sign-in) and routes taps either to sub-screens on the back stack or to server calls
 * through mSimpleRPC. All displayed data comes from static fields on AppUser, Car and AppConfig
 * and from the application-wide mCarState. onCreateView fills the labels that are set once, while
 * updateView refreshes the ones that change after server replies. onStart requests user state; the
 * reply in onUserState stores coin and badge values in mCarState, sets the sign-in labels and
 * calls updateView. Logout goes through a confirmation dialog, and onLogout then swaps this
 * activity for the account screen.
 */
package com.renvodor.carservice.ui.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.account.ActivityAccount;
import com.renvodor.carservice.ui.account.FragmentYNoteLogin;
import com.renvodor.carservice.ui.carcenter.FragmentJifenTask;
import com.renvodor.carservice.ui.carcenter.FragmentPaiming;
import com.renvodor.carservice.ui.widget.FragmentWebView;
import com.renvodor.entity.AppConfig;
import com.renvodor.entity.AppUser;
import com.renvodor.entity.Car;
import com.renvodor.util.CarBrandUtil;
import com.renvodor.util.StringUtil;

import java.util.Map;

/**
 * A single onClick serves every clickable row by switching on the view id, so each row's id must
 * match a case there.
 */
public class FragmentPersional extends CommonRPCFragment implements View.OnClickListener {

	private static final String TAG="FragmentPersional";
	
	private ImageView mAvatarView;
	private TextView mUserNameView;
	private TextView mUserSignView;
	
	private View mEditCarView;
	private View mYNoteView;
	private ImageView mCarBrandView;
    private ImageView mGenderView;
	private TextView mCarNoView;
	private TextView mSerialView;
	private View mJifenView;
	private View mPaimingView;
	private View mHuizhangView;
	private View mVersionView;
	private View mHardwareView;
	private View mHelpView;
	
	private TextView mJifenDescView;
	private TextView mPaimingDescView;
	private TextView mHuizhangDescView;
	private TextView mYNoteDescView;
	private TextView mVersionDescView;
	private View mProgressBar;
	private TextView mQiandaoFlag;
	private TextView mQiandaoDays;
	private AlertDialog mAlertDialog;
	
	/**
	 * The title is stored through the base class's setTitle before the fragment is attached.
	 */
	public static FragmentPersional newInstance(String title) {
		FragmentPersional f = new FragmentPersional();
		f.setTitle(title);
		return f;
	}
	
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i(TAG, "onCreate");
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
        // The view is inflated with attachToRoot false because the fragment manager adds the
        // returned view to the container itself.
        View view = inflater.inflate(R.layout.persional_main, container, false);
            	
        mProgressBar = view.findViewById(R.id.progressbar);
        
        mAvatarView = (ImageView)view.findViewById(R.id.avatar);
        mGenderView = (ImageView)view.findViewById(R.id.gender);
        mUserNameView = (TextView)view.findViewById(R.id.name);
        mUserSignView = (TextView)view.findViewById(R.id.sign);
        mEditCarView = view.findViewById(R.id.car);
        mYNoteView = view.findViewById(R.id.ynote);
        mHardwareView = view.findViewById(R.id.hardware);
        mVersionView = view.findViewById(R.id.version);
        mHelpView = view.findViewById(R.id.help);
        mPaimingView = view.findViewById(R.id.paiming);
        mJifenView = view.findViewById(R.id.jifenquan);
        mCarBrandView = (ImageView)view.findViewById(R.id.brand);
        mCarNoView = (TextView)view.findViewById(R.id.carno);

        mJifenDescView = (TextView)view.findViewById(R.id.jifen_desc);
        mPaimingDescView = (TextView)view.findViewById(R.id.paiming_desc);
        mHuizhangView = view.findViewById(R.id.huizhang);
        mHuizhangDescView = (TextView)view.findViewById(R.id.huizhang_desc);
        mYNoteDescView = (TextView)view.findViewById(R.id.ynote_desc);
        mVersionDescView = (TextView)view.findViewById(R.id.version_desc);
        
        mSerialView = (TextView)view.findViewById(R.id.serial);
        mQiandaoFlag = (TextView)view.findViewById(R.id.qiandaoFlag);
        mQiandaoDays = (TextView)view.findViewById(R.id.qiandaoDays);
            	
        // The null test runs first, so StringUtil.isEmpty is only reached for a non-null serial;
        // with no serial the sign-in labels are hidden but keep their layout space.
        if(AppUser.mHardwareSerial == null || StringUtil.isEmpty(AppUser.mHardwareSerial)) {
        	mQiandaoFlag.setVisibility(View.INVISIBLE);
        	mQiandaoDays.setVisibility(View.INVISIBLE);
        } else {
        	mQiandaoFlag.setVisibility(View.VISIBLE);
        	mQiandaoDays.setVisibility(View.VISIBLE);
        }
                    	
        mVersionDescView.setText("版本 " + AppConfig.mVersion);

        // The avatar comes from the application instance; when it is null, the layout's default
        // image stays and no avatar background is set.
        Bitmap avatar = RenvodorApplication.getInstance().getAvatar();
        if(avatar !=  null) {
            mAvatarView.setImageBitmap(avatar);
            mAvatarView.setBackgroundResource(R.drawable.avatar_bg);
        }

        // A null gender shows the neutral icon, and the two strings compared below pick the two
        // gendered icons. Any other value leaves whatever image the layout set.
        if(AppUser.mGender == null) {
            mGenderView.setImageResource(R.drawable.gender);
        } else if(AppUser.mGender.equals("男")) {
            mGenderView.setImageResource(R.drawable.male);
        } else if(AppUser.mGender.equals("女")) {
            mGenderView.setImageResource(R.drawable.female);
        }
        
        if(Car.mCarNo == null || Car.mCarNo.length() < 1) {
        	mCarNoView.setText("请设置车辆");
        } else {
        	mCarNoView.setText(Car.mCarNo);
        }
        
		// When the nickname is null or empty, the account name is shown instead.
		if(AppUser.mNickName == null || AppUser.mNickName.length() < 1) {
			mUserNameView.setText(AppUser.mAccount);
		} else {
			mUserNameView.setText(AppUser.mNickName);
		}  
                
		mUserSignView.setText(AppUser.mSign);

		// The listener is attached only when the account is not yet bound, so after binding a tap
		// on this row does nothing and the ynote case in onClick is unreachable.
		if(!AppUser.isBindYNote) {
	        mYNoteView.setOnClickListener(this);
	        mYNoteDescView.setText("绑定有道");
		} else {
	        mYNoteDescView.setText("已绑定有道");
		}

        mPaimingView.setOnClickListener(this);
        mJifenView.setOnClickListener(this);
        mHuizhangView.setOnClickListener(this);

        mEditCarView.setOnClickListener(this);        
        mHardwareView.setOnClickListener(this);                
        mVersionView.setOnClickListener(this);            	
        mHelpView.setOnClickListener(this);
        mAvatarView.setOnClickListener(this);
        mQiandaoFlag.setOnClickListener(this);
        
        return view;
    }
            
    /**
     * User state is requested every time the fragment starts, and the answer arrives
     * asynchronously in onUserState.
     */
    @Override
	public void onStart() {
		super.onStart();
		mSimpleRPC.queryUserState();
	}


    /**
     * Takes no arguments and reads only the current static and shared state, overwriting the same
     * labels each time, so calling it repeatedly is harmless. It runs from onActivityCreated,
     * onLogin and onUserState.
     */
    public void updateView() {
    	if(AppUser.mHardwareSerial == null || StringUtil.isEmpty(AppUser.mHardwareSerial)) {
    		mSerialView.setText("绑定产品");
    	} else {
    		mSerialView.setText(AppUser.mHardwareSerial);
    	}
    	
        // An empty or null brand falls back to the generic brand icon; otherwise CarBrandUtil
        // supplies a bitmap for the brand string.
        if(Car.mBrand == null || Car.mBrand.length() < 1) {
			mCarBrandView.setImageResource(R.drawable.icon_brand);
        } else {
        	mCarBrandView.setImageBitmap(CarBrandUtil.getBrandImage(Car.mBrand));
        }
                 
        // The badge count is shown in parentheses only once known; for example a value of "3"
        // formats into the label followed by "(3)".
        if(RenvodorApplication.getInstance().mCarState.mHuizhang != null) {
        	mHuizhangDescView.setText(String.format("我的徽章(%s)", RenvodorApplication.getInstance().mCarState.mHuizhang));
        } else {
        	mHuizhangDescView.setText("我的徽章");
        }
                        
        // The plain label is set first so that a null coin value clears any earlier count. When a
        // coin value is present, the next line overwrites the label.
        mJifenDescView.setText("我的积分");
		if(RenvodorApplication.getInstance().mCarState.mCoin != null) {
			mJifenDescView.setText(String.format("我的积分(%s)", RenvodorApplication.getInstance().mCarState.mCoin));
		}
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "onActivityCreated");
        // This is the first refresh, and it runs after onCreateView has bound every view that
        // updateView touches.
        updateView();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i(TAG, "onCreateOptionsMenu");
		// This is the only menu item, which is why onOptionsItemSelected does not check which item
		// was chosen.
		menu.add("退出").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The confirmation dialog is built on the first selection and reused afterwards;
    	// confirming triggers mSimpleRPC.logout, whose result arrives in onLogout.
    	if(mAlertDialog == null) {
    		mAlertDialog = new AlertDialog.Builder(getActivity())
        		.setTitle("确定退出登录？")
        		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				mSimpleRPC.logout();
        			}
        		})
        		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        			}
        		})
        		.create();
    	}
    	mAlertDialog.show();
        
    	// Returning true marks the selection as handled.
    	return true;
    }
        
	/**
	 * Prompts for a product serial and sends it for binding only if it is exactly 8 characters
	 * long; no other format check is made. For example, a 7-character entry shows the length alert
	 * instead.
	 */
	public void queryBindSerial() {
    	LayoutInflater factory = LayoutInflater.from(getActivity());
     
    	// The dialog layout is inflated with a null parent because AlertDialog.Builder.setView
    	// attaches it.
    	final View textEntryView = factory.inflate(R.layout.edit_dialog, null);
    	final EditText editText = (EditText)textEntryView.findViewById(R.id.textedit);
    	AlertDialog dlg = new AlertDialog.Builder(getActivity())
    				.setTitle("产品序列号")
    				.setView(textEntryView)
    				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
	                        String serial = editText.getText().toString();
	                        if(serial != null && serial.length() == 8) {
	                        	mSimpleRPC.bindHardware(serial);
	                        } else {
	                        	alertMessage("序列号为8位");
	                        }
    					}
    				})
    				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    					}
    				})
    				.create();
    	dlg.show();
	}
	
	/**
	 * After a login reply the labels are refreshed and the reply's event map is handed to the base
	 * class's checkEvent.
	 */
	@Override
	public void onLogin(Map<String, Object> event) {
        updateView();
        checkEvent(event);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.huizhang:
				addToBackStack(FragmentHuizhang.newInstance("徽章"));
				break;
			case R.id.car:
				addToBackStack(FragmentSetCar.newInstance("车辆设置"));
				break;
			case R.id.avatar:
				addToBackStack(FragmentSetUser.newInstance("个人设置"));
				break;
			case R.id.qiandaoFlag:
				mSimpleRPC.qiandao();
				break;
			case R.id.paiming:
				addToBackStack(FragmentPaiming.newInstance("我的排名"));
				break;
			case R.id.jifenquan:
				addToBackStack(FragmentJifenTask.newInstance("积分任务"));
				break;
			case R.id.hardware:
				// The bind dialog opens only while no serial is stored, so the hardware row is
				// inert once a serial exists.
				if(AppUser.mHardwareSerial == null || StringUtil.isEmpty(AppUser.mHardwareSerial)) {
	        		queryBindSerial();
	        	}
	        	break;
			case R.id.ynote:
				// The boolean argument is passed through as given to FragmentYNoteLogin.
				addToBackStack(FragmentYNoteLogin.newInstance("绑定有道云笔记", true));
				break;
			case R.id.help:
				addToBackStack(FragmentWebView.newInstance("使用帮助", AppConfig.mHelpUrl, false));
				break;
		}
	}

	@Override
	public void onLogout() {
        // Finishing the current activity after launching the account screen keeps Back from
        // returning to this page.
        Intent intent = new Intent(getActivity(), ActivityAccount.class);
    	startActivity(intent);
    	getActivity().finish();
	}

	/**
	 * sCoin and sHuizhang must be non-null, since new String throws on null. sQiandaoFlag must
	 * parse as an integer, or Integer.parseInt throws NumberFormatException.
	 */
	@Override
	public void onUserState(String sCoin, String sHuizhang, String sQiandaoFlag,
			String sQiandaoDays, Map<String, Object> sEvent) {
		RenvodorApplication.getInstance().mCarState.mCoin = new String(sCoin);
		RenvodorApplication.getInstance().mCarState.mHuizhang = new String(sHuizhang);
		// A flag of 1 shows the signed-in label, and any other integer shows the not-signed-in
		// label.
		if(Integer.parseInt(sQiandaoFlag) == 1) {
			mQiandaoFlag.setText("已签到");
		} else {
			mQiandaoFlag.setText("未签到");
		}
		// The day count is inserted as given; for example "5" yields the prefix, then 5, then the
		// day suffix.
		mQiandaoDays.setText("连续" + sQiandaoDays + "天");
		// The refresh comes after mCarState is updated above, so the coin and badge labels show
		// the new values.
		updateView();
		checkEvent(sEvent);
	}
}
