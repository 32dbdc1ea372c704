/*
 * Base sub-fragment for screens that receive answers from the RPC object returned by
 * SimpleRPC.getInstance(). On attach it wraps itself in a SimpleRPCCallback. It installs that
 * callback once the activity exists and again each time its child back stack empties, and it
 * cancels the RPC object on every pause. The listener methods here have empty bodies, so
 * subclasses override only the answers they use. checkEvent stores an answer's event map on
 * AppUser and opens MedalAnimation when that map has a points or medal entry.
 */
package com.renvodor.carservice.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renvodor.common.CarCostData;
import com.renvodor.common.CarModel;
import com.renvodor.common.CarState;
import com.renvodor.common.DTCInfo;
import com.renvodor.common.DayTripInfo;
import com.renvodor.common.HuizhangInfo;
import com.renvodor.common.InboxMsg;
import com.renvodor.common.JifenContent;
import com.renvodor.common.JifenHistory;
import com.renvodor.common.JifenTask;
import com.renvodor.common.JifenquanChoujiang;
import com.renvodor.common.JifenquanOutdate;
import com.renvodor.common.JifenquanUnused;
import com.renvodor.common.JifenquanUsed;
import com.renvodor.common.MaintainInfo;
import com.renvodor.common.MonthReport;
import com.renvodor.common.MonthReportData;
import com.renvodor.common.MonthlyCheckInfo;
import com.renvodor.common.PaimingUser;
import com.renvodor.common.RemindInfo;
import com.renvodor.common.Version;
import com.renvodor.common.WeizhangInfo;
import com.renvodor.entity.AppUser;
import com.renvodor.rpc.OnRPCResponseListener;
import com.renvodor.rpc.SimpleRPC;
import com.renvodor.rpc.SimpleRPCCallback;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CommonRPCFragment extends CommonSubFragment implements 
	OnRPCResponseListener {
	/**
	 * Obtained once per fragment instance, at construction.
	 */
	protected SimpleRPC mSimpleRPC = SimpleRPC.getInstance();
	/**
	 * Created in onAttach, which always runs before onActivityCreated, so the callback is non-null
	 * when it is installed.
	 */
	private SimpleRPCCallback mSimpleRPCCallback;

	public CommonRPCFragment() {
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mContext comes from the superclass and is passed to the callback together with this
        // fragment as the listener.
        mSimpleRPCCallback = new SimpleRPCCallback(mContext, this); 
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Installed here and not in onAttach, so this happens only once the hosting activity has
        // been created.
        mSimpleRPC.setCallBack(mSimpleRPCCallback);
    }
    
	@Override
	public void onPause() {
	    super.onPause();
	    // Called on every pause, which keeps a request started by this screen from being continued
	    // after the screen leaves the foreground.
	    mSimpleRPC.cancel();
	}
	
	@Override
    public void onBackStackChanged() {
        // One or more entries means a child screen is on top, so only the up arrow is shown.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
        	getSherlockActivity().getSupportActionBar()
            	.setDisplayHomeAsUpEnabled(true);
        } else {
            getSherlockActivity().getSupportActionBar()
            	.setDisplayHomeAsUpEnabled(false);
            getSherlockActivity().getSupportActionBar()
            	.setHomeButtonEnabled(false);
            // The stack is empty, so this fragment is visible again; its title is restored before
            // the callback is re-installed.
            updateTitle();
            
            // back on this fragment: take over the RPC callback again
            mSimpleRPC.setCallBack(mSimpleRPCCallback);
            // Runs last, after the title and callback are restored, so a subclass can issue new
            // requests here.
            onNativeBack();
        }
    }

	@Override
	public void onLogin(Map<String,Object> event) {
	}

	@Override
	public void onLogout() {
		
	}

	@Override
	public void onFind(String result) {
	}

	@Override
	public void onCarState(CarState carState) {
	}

	@Override
	public void onMonthReport(MonthReport monthReport) {
	}

	@Override
	public void onDayTrip(DayTripInfo dayTripInfo) {
	}

	@Override
	public void onRemind(RemindInfo remindInfo) {
	}

	@Override
	public void onMaintain(MaintainInfo maintainInfo) {
	}

	@Override
	public void onRemindUpdate(boolean bModify) {
	}

	@Override
	public void onVersion(Version version) {
	}

	@Override
	public void onDTCInfo(TreeMap<String, DTCInfo.DTCDetail> dTCInfo) {
	}

	@Override
	public void onMonthlyCheck(MonthlyCheckInfo monthlyCheckInfo) {
	}

	@Override
	public void onMonthlyCheckCommit() {
	}

	@Override
	public void onSmsAuth(String code) {
	}

	@Override
	public void onCarModel(CarModel carModel) {
	}

	@Override
	public void onCommitUser() {
	}

	@Override
	public void onCommitCar(float displacement, float capacity, String fuelType,
			float fuelPrice, float mpg, Map<String,Object> event) {
		
	}

	@Override
	public void onQueryWeizhang(List<WeizhangInfo> weizhangInfo) {
	}

	@Override
	public void onRequest() {
		
	}

	@Override
	public void onResponse() {
		
	}

	@Override
	public void onResponseOK() {
		
	}

	@Override
	public void onResponseFailure() {
		
	}

	@Override
	public void onMonthReview(List<MonthReportData> monthReview) {
		
	}

	@Override
	public void onCarCost(int idleGallon, int driveGallon, int wash, int park,
			int insurance, int maintain, int weizhang, int traffic) {
		
	}

	@Override
	public void onCostList(int totalCost, List<CarCostData> costList) {
	}

	@Override
	public void onCarCostCommit() {
	}

	@Override
	public void onUserState(String jifen, String huizhang, String qiandao,
			String qiandao_days, Map<String,Object> event) {
	}

	@Override
	public void onHuizhang(List<HuizhangInfo> huizhang) {
	}

	@Override
	public void onPaiming(String rule, int myIndex, float myScore,
			int total, List<PaimingUser> paiming) {
	}

	@Override
	public void onInbox(List<InboxMsg> inbox) {
	}

	@Override
	public void onJifenMall(List<JifenContent> jifen) {
	}

	@Override
	public void onJifenquanUnused(List<JifenquanUnused> jifenquan) {
	}

	@Override
	public void onJifenquanUsed(List<JifenquanUsed> jifenquan) {
	}

	@Override
	public void onJifenquanOutdate(List<JifenquanOutdate> jifenquan) {
	}

	@Override
	public void onJifenquanChoujiang(List<JifenquanChoujiang> choujiang) {
	}

	@Override
	public void onJifenHistory(List<JifenHistory> jifenHistory) {
	}

	@Override
	public void onJifenTask(List<JifenTask> taskList) {
	}

	@Override
	public void onTuijianAccount(Map<String, Object> event) {
		
	}
	
	/**
	 * Stores the event map on AppUser and starts the medal animation when it has a "jifen" or
	 * "huizhang" entry. A null map (an answer without "event") starts nothing.
	 */
	public void checkEvent(Map<String,Object> sEvent) {
		// Stored before the null check, so a null map also clears the previous AppUser.mEvent.
		AppUser.mEvent = sEvent;
		if (sEvent == null) {
			return;
		}
		// Values under these keys must be maps, or the cast throws ClassCastException; a missing
		// key gives null.
		Map<String,String> jifen = (Map<String,String>) AppUser.mEvent.get("jifen");
		Map<String,String> huizhang = (Map<String,String>) AppUser.mEvent.get("huizhang");
		// Example: {"jifen": {...}} opens the animation, while a map holding only other keys is
		// stored but opens nothing.
		if (jifen != null || huizhang != null) {
			Intent in = new Intent(getActivity(),MedalAnimation.class);
			// Request code 0 comes back through the activity's onActivityResult, which passes it
			// down through CommonFragment.
			startActivityForResult(in, 0);
		}
	}
}
