/*
 * Hosts four app sections behind a radial RayMenu and swaps them in one fragment container, also
 * switching sections when a push message arrives. onCreate builds the section table, turns each
 * entry into a menu item whose view id is its key, then shows car center. Menu taps and push
 * messages both end in setContent. Each section's fragment is created once, kept in its MenuInfo,
 * and detached rather than removed when another section is shown. The push receiver is registered
 * only between onStart and onStop.
 */
package com.renvodor.carservice.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.capricorn.RayMenu;
import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonFragment;
import com.renvodor.carservice.ui.CommonFragmentActivity;
import com.renvodor.common.InboxMessage;
import com.renvodor.push.GexinMsgReceiver;
import com.renvodor.push.PushBroadcastReceiver;
import com.renvodor.push.PushBroadcastReceiver.PushBroadcastListener;

public class ActivityMain extends CommonFragmentActivity implements OnClickListener,PushBroadcastListener {
	
	private final static int MENU_CARCENTER = 1;
	private final static int MENU_OBD = 2;
	private final static int MENU_SERVICE = 3;
	private final static int MENU_PERSIONAL= 4;

	private RayMenu mRayMenu = null;
	/**
	 * Keyed by the MENU_ constants. The key is also the menu item's view id, which is how onClick
	 * finds the section again.
	 */
	private final SparseArray<MenuInfo> mMenus = new SparseArray<MenuInfo>();
	private PushBroadcastReceiver mPushBroadcastReceiver;
	
	/**
	 * Must run after initFragment, since it only creates items for entries already in mMenus.
	 * SparseArray keeps its keys sorted, so the items are added in key order 1 to 4.
	 */
	protected void initRayMenu(int rayMenuId) {
		mRayMenu = (RayMenu) findViewById(rayMenuId);
        for (int i = 0; i < mMenus.size(); i++) {
            final int key = mMenus.keyAt(i);
            MenuInfo menu = mMenus.get(key);
            ImageView item = new ImageView(this);
            item.setImageResource(menu.mIcon);
			item.setId(key);
            mRayMenu.addItem(item, this); 
        }
    }

	/**
	 * All four entries use the same fragment class and differ only in icon and in the tag argument
	 * handed to the fragment.
	 */
	private void initFragment() {		
		mMenus.put(MENU_CARCENTER,new MenuInfo(R.drawable.carcenter_icon, CommonFragment.class, "carcenter"));
		mMenus.put(MENU_OBD,new MenuInfo(R.drawable.obd_icon, CommonFragment.class, "odb"));
		mMenus.put(MENU_SERVICE,new MenuInfo(R.drawable.history_icon, CommonFragment.class,  "service"));
		mMenus.put(MENU_PERSIONAL,new MenuInfo(R.drawable.personal_icon, CommonFragment.class, "persional"));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initFragment();
		initRayMenu(R.id.ray_menu);
		
    	// Runs before the push receiver exists. A pending unread message is handled later in
    	// onStart, which may switch to another section.
    	setContent(MENU_CARCENTER);
    	mPushBroadcastReceiver = new PushBroadcastReceiver(this);
	}
	
	@Override
	public void onStart() {
		// Taken before the sections start, since their onStart handles and clears it.
		InboxMessage unread = GexinMsgReceiver.mUnReadMessage;
		super.onStart();
		RenvodorApplication.getInstance().registerPushBroadcastReceiver(mPushBroadcastReceiver);
		if (unread != null) {
			onReceiveMessage(unread);
		}
	}

	@Override
	public void onStop() {
		// Unregistered in onStop as it is registered in onStart, so messages still arrive while a
		// dialog or overlay only pauses the screen.
		RenvodorApplication.getInstance().unregisterPushBroadcastReceiver(mPushBroadcastReceiver);
		super.onStop();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Toggles the radial menu open or shut, and returns false only when no RayMenu view was found.
	 */
	@Override
	public boolean onMenuClicked() {
		if (this.mRayMenu != null) {
			mRayMenu.switchState();
			return true;
		}
		return false;
	}
	
	/**
	 * An unknown id does nothing. For example, choosing service while car center is shown detaches
	 * car center, whose fragment stays in its MenuInfo. It then adds a new service fragment the
	 * first time, or reattaches the kept one on later visits.
	 */
	protected void setContent(int id) {
		MenuInfo info = mMenus.get(id);
		if (info != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragmentcontent);
			// The target's own fragment is never detached, so choosing the section already shown
			// leaves it in place.
			if (f != null && !f.equals(info.mFragment)) {
				ft.detach(f);
			}
			if (info.mFragment == null) {
				ft.add(R.id.fragmentcontent, info.instance(this));
			} else {
				ft.attach(info.mFragment);
			}
			ft.commit();
			// Applies the transaction now, so a caller such as onReceiveMessage can act on the
			// newly attached fragment as soon as this returns.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	@Override
	public void onClick(View v) {
		setContent(v.getId());
	}
	
	@Override
	public void onReceiveMessage(InboxMessage msg) {
		// A message whose target is "service" opens the service section. Every other target,
		// including null, goes to car center.
		if ("service".equals(msg.mTarget)) {
			setContent(MENU_SERVICE);
		} else {
			MenuInfo info = mMenus.get(MENU_CARCENTER);
			// Counted before the attach, whose start may already open the screen the message names.
			int nested = info.mFragment == null ? 0 : info.mFragment.getChildFragmentManager().getBackStackEntryCount();
			setContent(MENU_CARCENTER);
			// Clears car center's nested screens so it opens on its root page; only once it is
			// attached again, since a detached section's manager refuses to pop.
			if (nested > 0) {
				info.mFragment.getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
		
	}

	/**
	 * Holds one section's icon, fragment class, tag argument and lazily created fragment.
	 */
	class MenuInfo {
		public final int mIcon;
		public final String mTag;
		@SuppressWarnings("unused")
		private final Class<?> mClass;
		@SuppressWarnings("unused")
		private final Bundle mBundle;
		public Fragment mFragment;
		
		public MenuInfo(int icon, Class<?> clss, String tag) {
			mIcon = icon;
			mTag = tag;
			mClass = clss;
			mBundle = new Bundle();
			mBundle.putString("tag", tag);
		}
		
		/**
		 * Creates the fragment on the first call, with the tag bundle as its arguments, and
		 * returns that same instance afterwards. setContent relies on mFragment being set here so
		 * it attaches rather than adds on later visits.
		 */
		public Fragment instance(Context context) {
			if (mFragment == null) {
				mFragment = Fragment.instantiate(context, mClass.getName(), mBundle);
			}
			return mFragment;
		}
	}
	
		
}
