/*
 * Connects the asynchronous XML-RPC client to the screen and to an optional OnRPCResponseListener.
 * The collaborators (context, waiting bar, listener) are kept in one map under fixed keys, and
 * every consumer looks them up and checks for null. onRequest and onResponse show and hide a
 * progress indicator around each call. RPCFault and RPCException report an error as a toast or a
 * dialog and then signal onResponseFailure. response switches on the method id and turns the raw
 * maps and arrays into typed objects. It stores some of them on RenvodorApplication, passes them
 * to the listener, and ends with onResponseOK, unless an XMLRPCFault interrupts it and reroutes to
 * RPCFault.
 */
package com.renvodor.rpc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.ui.widget.FragmentAlertMessage;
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
import com.renvodor.common.UserInfo;
import com.renvodor.common.Version;
import com.renvodor.common.WeizhangInfo;
import com.renvodor.util.Base64Util;
import com.renvodor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

/**
 * Callback used for all RPC methods; which listener method fires depends only on the numeric id
 * carried by the AsyncRPC.RPCMethod passed to response.
 */
public class SimpleRPCCallback implements AsyncRPC.RPCCallback {
	/**
	 * Holds "context", "waitingBar" and "listener"; a key that was never set reads back as null,
	 * and each getter casts on read, so storing the wrong type under a key fails only when it is
	 * looked up.
	 */
	public Map<String,Object> mHashMap=new WeakHashMap<String, Object>();
	/**
	 * Chooses how displayMessage reports errors: true gives a dialog, false a short toast; only
	 * the three-argument constructor with a waiting bar can set it.
	 */
	public boolean mAlert=false;
	
	/**
	 * With no context stored, progress, toast and dialog calls all do nothing, and no listener is
	 * notified.
	 */
	public SimpleRPCCallback()
	{
		super();
	}
	public SimpleRPCCallback(Context context)
	{
		super();
		mHashMap.put("context", context);
	}
	/**
	 * A waiting bar given here takes precedence over the activity's action bar progress indicator
	 * in setProgressBarVisibility.
	 */
	public SimpleRPCCallback(Context context,View waitingBar)
	{
		super();
		mHashMap.put("context", context);
		mHashMap.put("waitingBar", waitingBar);
	}
	public SimpleRPCCallback(Context context,View waitingBar,boolean alert)
	{
		super();
		mHashMap.put("context", context);
		mHashMap.put("waitingBar", waitingBar);
		mAlert=alert;
	}
	/**
	 * The only constructor that stores a listener, so callbacks built any other way report results
	 * and failures only through the UI.
	 */
	public SimpleRPCCallback(Context context,OnRPCResponseListener listener)
	{
		super();
		mHashMap.put("context", context);
		mHashMap.put("listener", listener);
	}
	/**
	 * Behaves the same as the Context constructor; the activity-specific behaviour elsewhere is
	 * chosen by instanceof checks at run time, not by this overload.
	 */
	public SimpleRPCCallback(SherlockFragmentActivity context)
	{
		super();
		mHashMap.put("context", context);
	}
	
	public Context getContext()
	{
		return (Context) mHashMap.get("context");
	}
	
	/**
	 * Every null lookup prints to standard output, and callers call this twice per use (check,
	 * then call), so one event without a listener prints the message twice.
	 */
	public OnRPCResponseListener getListener() {
		OnRPCResponseListener listener=(OnRPCResponseListener)mHashMap.get("listener");
		if(listener==null)System.out.println("OnRPCResponseListener is null");
		return listener;
	}
	
	/**
	 * Progress is shown before the listener hears about the request, so a listener may change the
	 * indicator again afterwards.
	 */
	@Override
	public void onRequest() {
		setProgressBarVisibility(true);
		if(getListener()!=null)getListener().onRequest();
	}
	
	/**
	 * The waiting bar wins when present; otherwise only a SherlockFragmentActivity context gets
	 * its indeterminate action bar progress toggled, and a plain Context without a bar shows
	 * nothing. Hiding uses GONE, so the bar also gives up its layout space.
	 */
	private void setProgressBarVisibility(boolean visible)
	{
		Context mContext=(Context) mHashMap.get("context");
		View mWaitingBar=(View) mHashMap.get("waitingBar");
		if(mWaitingBar!=null)
		{
			if(visible)
				mWaitingBar.setVisibility(View.VISIBLE);
			else
				mWaitingBar.setVisibility(View.GONE);
		}
		else if(mContext!=null && mContext instanceof SherlockFragmentActivity)
		{
			((SherlockFragmentActivity)mContext).setSupportProgressBarIndeterminateVisibility(visible);
		}
	}

	@Override
	public void onResponse() {
		setProgressBarVisibility(false);
		if(getListener()!=null)getListener().onResponse();
	}
	
	/**
	 * An activity context gets a fragment dialog tagged "alert" from its support fragment manager;
	 * any other context gets a plain AlertDialog. Here the message is the title, and the only
	 * button is a negative one whose empty handler leaves dismissal to the dialog's default
	 * behaviour.
	 */
	public void alertMessage(String message)
	{
		Context mContext=(Context) mHashMap.get("context");
		if(mContext!=null)
		{
			if(mContext instanceof SherlockFragmentActivity)
			{
				FragmentAlertMessage fragmentAlertMessage=FragmentAlertMessage.newInstance(message);
				fragmentAlertMessage.show(((SherlockFragmentActivity)mContext).getSupportFragmentManager(),"alert");
			}
			else
			{
				new AlertDialog.Builder(mContext).setTitle(message)
                .setNegativeButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        }).create().show();
			}
		}
	}
	
	/**
	 * Does nothing when no context was stored.
	 */
	public void toastMessage(String message)
	{
		Context mContext=(Context) mHashMap.get("context");
		if(mContext!=null)
		{
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Every error report from this class goes through here, so mAlert alone decides between a
	 * dialog and a toast.
	 */
	public void displayMessage(String message)
	{
		if(mAlert)
		{
			alertMessage(message);
		}
		else
		{
			toastMessage(message);
		}
	}
	
	/**
	 * Shows the server's fault string as is, then signals failure; response also calls this when a
	 * fault is raised while it parses a result.
	 */
	@Override
	public void RPCFault(XMLRPCFault fault) {
		displayMessage(fault.getFaultString());
		if(getListener()!=null)getListener().onResponseFailure();
	}

	/**
	 * Every transport exception shows the same fixed text, whatever its detail, and then signals
	 * failure to the listener.
	 */
	@Override
	public void RPCException(XMLRPCException exception) {
		displayMessage("无法连接服务器，请确定网络是否可用。");
		if(getListener()!=null)getListener().onResponseFailure();
	}

	
	/**
	 * Shared by the mobile login, hardware binding and mobile registration results. The user is
	 * registered with the application before the listener runs, so the listener already sees the
	 * logged-in state. The "event" entry is passed through as is and is null when the server
	 * leaves it out.
	 */
	public void myLogin(Object object) throws XMLRPCFault
	{
		UserInfo uInfo=new UserInfo(object);
		RenvodorApplication.getInstance().login(uInfo);
		@SuppressWarnings("unchecked")
		Map<String,Object> mEvent=(Map<String, Object>) ((Map<?, ?>)object).get("event");
		if(getListener()!=null)getListener().onLogin(mEvent);
	}
	@SuppressWarnings("unchecked")
	@Override
	public final void response(AsyncRPC.RPCMethod rpcMethod, Object object) {
		try {
		// dispatch on the numeric id of the RPC method that produced this result
		switch(rpcMethod.mID)
		{
		case SimpleRPC.METHOD_LOGIN_BY_MOBILE:
		{
			myLogin(object);
			break;
		}
		case SimpleRPC.METHOD_LOGOUT:
		{
			RenvodorApplication.getInstance().logout();
			if(getListener()!=null)getListener().onLogout();
			break;
		}

		// The server returns a Base64 string that is decoded before it reaches onFind.
		case SimpleRPC.METHOD_FIND_PASSWORD:
		{
			if(getListener()!=null)getListener().onFind(Base64Util.decode(String.valueOf(object)));
			break;
		}
		// The parsed state is cached on the application before the listener is told, so other
		// screens read the latest state; the mileage commit result below is handled the same way.
		case SimpleRPC.METHOD_QUERY_CAR_STATE:
		{
			CarState carState=new CarState(object);
			RenvodorApplication.getInstance().mCarState=carState;
			if(getListener()!=null)getListener().onCarState(carState);
			break;
		}
		
		case SimpleRPC.METHOD_QUERY_TRIP_BY_DATE:
		{
			DayTripInfo trip=new DayTripInfo(object);
			if(getListener()!=null)getListener().onDayTrip(trip);
			break;
		}
		case SimpleRPC.METHOD_QUERY_MONTH_REPORT:
		{
			MonthReport report=new MonthReport(object);
			if(getListener()!=null)getListener().onMonthReport(report);
			break;
		}
		case SimpleRPC.METHOD_QUERY_REMIND_INFO:
		{
			RemindInfo remind=new RemindInfo(object);
			if(getListener()!=null)getListener().onRemind(remind);
			break;
		}
		case SimpleRPC.METHOD_CHECK_VERSION:
		{
			if(getListener()!=null)getListener().onVersion(new Version(object));
			break;
		}
		case SimpleRPC.METHOD_BIND_HARDWARE:
		{
			myLogin(object);
			break;
		}
		case SimpleRPC.METHOD_COMMIT_REMIND_INFO:
		{
			// The result must be a String; StringUtil.isTrue turns it into the flag passed to
			// onRemindUpdate.
			if(getListener()!=null)getListener().onRemindUpdate(StringUtil.isTrue((String)object));
			break;
		}
		case SimpleRPC.METHOD_COMMIT_MILEAGE:
		{
			CarState carState=new CarState(object);
			RenvodorApplication.getInstance().mCarState=carState;
			if(getListener()!=null)getListener().onCarState(carState);
			break;
		}
		// Maintenance info is also cached on the application, like the car state.
		case SimpleRPC.METHOD_QUERY_MAINTAIN:
		{
			MaintainInfo maintainInfo=new MaintainInfo(object);
			RenvodorApplication.getInstance().mMaintainInfo=maintainInfo;
			if(getListener()!=null)getListener().onMaintain(maintainInfo);
			break;
		}
		case SimpleRPC.METHOD_OBD_QUERY_DTC:
		{
			DTCInfo dtcInfo=new DTCInfo(object);
			// Only the DTC map is forwarded; the rest of the DTCInfo object is discarded.
			if(getListener()!=null)getListener().onDTCInfo(dtcInfo.mDTCMap);
			break;
		}
		case SimpleRPC.METHOD_QUERY_MONTHLY_CHECK:
		{
			MonthlyCheckInfo checkInfo=new MonthlyCheckInfo(object);
			if(getListener()!=null)getListener().onMonthlyCheck(checkInfo);
			break;
		}
		case SimpleRPC.METHOD_COMMIT_MONTHLY_CHECK:
		{
			if(getListener()!=null)getListener().onMonthlyCheckCommit();
			break;
		}
		case SimpleRPC.METHOD_REQUEST_SMS_AUTH:
		{
			// A result that is not a map is skipped without a callback here, yet onResponseOK
			// still fires after the switch.
			if(object instanceof Map)
			{
				Map<String,String> map=(Map<String, String>) object;
				String authCode=map.get("authCode");
				if(getListener()!=null)getListener().onSmsAuth(authCode);
			}
			break;
		}
		case SimpleRPC.METHOD_REGISTER_BY_MOBILE:
		{
			myLogin(object);
			break;
		}
		case SimpleRPC.METHOD_COMMIT_USER:
		{
			if(getListener()!=null)getListener().onCommitUser();
			break;
		}
		case SimpleRPC.METHOD_QUERY_CARSERIAL:
		{
			CarModel carModel=new CarModel(object);
			if(getListener()!=null)getListener().onCarModel(carModel);
			break;
		}
		case SimpleRPC.METHOD_COMMIT_CAR:
		{
			// Each numeric field goes through String.valueOf and then Float.valueOf, so the server
			// may send it as a number or as text: "1.6" and a Double 1.6 both give 1.6f. A missing
			// key becomes the text "null", which fails to parse.
			Map<String,Object> map=(Map<String, Object>) object;
			float displacement=Float.valueOf(String.valueOf(map.get("displacement")));
			float capacity=Float.valueOf(String.valueOf(map.get("fuelTankCapacity")));
			String fuelType=String.valueOf(map.get("fuelType"));
			float fuelPrice=Float.valueOf(String.valueOf(map.get("fuelPrice")));
			float mpg=Float.valueOf(String.valueOf(map.get("MPG")));
			Map<String,Object> tEvent =(Map<String, Object>) map.get("event");
			if(getListener()!=null)getListener().onCommitCar(displacement,capacity,fuelType,fuelPrice,mpg,tEvent);
			break;
		}
		case SimpleRPC.METHOD_QUERY_WEIZHANG_CITY:
		{
			// Parsed and reported exactly like a car serial result, so the listener cannot tell
			// the two apart from the onCarModel call alone.
			CarModel carModel=new CarModel(object);
			if(getListener()!=null)getListener().onCarModel(carModel);
			break;
		}
		case SimpleRPC.METHOD_QUERY_WEIZHANG:
		{
			// A null or non-array result gives no list callback, but onResponseOK still fires;
			// each element must be a map.
			if(object==null)break;
			if(object instanceof Object[])
			{
				Object[] objects=(Object[]) object;
				List<WeizhangInfo> mList=new ArrayList<WeizhangInfo>();
				for(Object tmp:objects)
				{
					Map<String,Object> wData=(Map<String, Object>) tmp;
					WeizhangInfo mWei=new WeizhangInfo(wData);
					mList.add(mWei);
				}
				
				if(getListener()!=null)getListener().onQueryWeizhang(mList);
			}
			break;

		}
		case SimpleRPC.METHOD_QUERY_WEEK_REVIEW:
		{
			if(object==null)break;
			if(object instanceof Object[])
			{
				Object[] objects=(Object[]) object;
				List<MonthReportData> mList=new ArrayList<MonthReportData>();
				for(Object tmp:objects)
				{
					// Built field by field rather than by a constructor. isread "0" maps to false
					// and any other value to true; mileage, gallon and cost must parse as floats,
					// e.g. "12.5" gives 12.5f.
					Map<String,String> mMonthReview=(Map<String, String>) tmp;
					MonthReportData mData=new MonthReportData();
					mData.mStart=mMonthReview.get("start");
					mData.mEnd=mMonthReview.get("end");
					mData.isRead=!mMonthReview.get("isread").equals("0");
					mData.mURL=mMonthReview.get("url");
					Log.d("URL",mData.mURL);
					mData.mMileage=Float.parseFloat(mMonthReview.get("mileage"));
					mData.mGallon=Float.parseFloat(mMonthReview.get("gallon"));
					mData.mCost=Float.parseFloat(mMonthReview.get("cost"));
					mList.add(mData);
				}
				
				if(getListener()!=null)getListener().onMonthReview(mList);
			}
			break;
		}
		case SimpleRPC.METHOD_QUERY_CAR_COST:
		{
			// All eight values must be Strings holding decimal integers, e.g. "35" gives 35; a
			// value such as "35.5" throws NumberFormatException, which is not caught here.
			Map<String,String> mObj=(Map<String, String>) object;
			int idleGallon=Integer.parseInt(mObj.get("idleGallon"));
			int driveGallon=Integer.parseInt(mObj.get("driveGallon"));
			int wash=Integer.parseInt(mObj.get("wash"));
			int park=Integer.parseInt(mObj.get("park"));
			int insurance=Integer.parseInt(mObj.get("insurance"));
			int maintain=Integer.parseInt(mObj.get("maintain"));
			int weizhang=Integer.parseInt(mObj.get("weizhang"));
			int traffic=Integer.parseInt(mObj.get("traffic"));
			if(getListener()!=null)getListener().onCarCost(idleGallon,driveGallon,wash,park,insurance,maintain,weizhang,traffic);
			break;
		}
		case SimpleRPC.METHOD_QUERY_COST_LIST:
		{
			Map<String,Object> mResult=(Map<String, Object>) object;
			// totalCost must arrive as a String, and dataArray must be present, because the loop
			// below iterates it without a null check; individual costs stay as text.
			int totalCost=Integer.parseInt((String) mResult.get("totalCost"));
			Object[] mArray=(Object[]) mResult.get("dataArray");
			
			List<CarCostData> mCostList=new ArrayList<CarCostData>();
			for(Object tmp:mArray)
			{
				Map<String,String> mCarCost=(Map<String, String>) tmp;
				CarCostData mData=new CarCostData();
				mData.mId=mCarCost.get("id");
				mData.mType=mCarCost.get("type");
				mData.mDate=mCarCost.get("date");
				mData.mLocation=mCarCost.get("location");
				mData.mCost=mCarCost.get("cost");
				
				mCostList.add(mData);
			}
			
			if(getListener()!=null)getListener().onCostList(totalCost,mCostList);
			break;
		}
		case SimpleRPC.METHOD_COMMIT_CAR_COST:
		{
			if(getListener()!=null)getListener().onCarCostCommit();
			break;
		}
		// Two methods return the same user-state shape and share this parsing; String.valueOf
		// turns a missing entry into the text "null" instead of a null reference.
		case SimpleRPC.METHOD_QUERY_USER_STATE:
		case SimpleRPC.METHOD_QIANDAO:
		{
			Map<String,Object> mUser=(Map<String, Object>) object;
			String sCoin=String.valueOf(mUser.get("coin"));
			String sHuizhang=String.valueOf(mUser.get("huizhang"));
			String sQiandaoFlag=String.valueOf(mUser.get("qiandaoFlag"));
			String sQiandaoDays=String.valueOf(mUser.get("qiandaoDays"));
			Map<String,Object> sEvent=(Map<String, Object>) mUser.get("event");
			if(getListener()!=null)getListener().onUserState(sCoin,sHuizhang,sQiandaoFlag,sQiandaoDays,sEvent);
			break;
		}
		case SimpleRPC.METHOD_QUERY_HUIZHANG:
		{
			if(object==null)break;
			if(object instanceof Object[])
			{
				Object[] objects=(Object[]) object;
				List<HuizhangInfo> mList=new ArrayList<HuizhangInfo>();
				
				for(Object tmp:objects)
				{
					// Name and detail are Base64-decoded, and the four numeric fields must be
					// integer strings.
					Map<String,String> mInfo=(Map<String, String>) tmp;
					HuizhangInfo mHui=new HuizhangInfo();
					mHui.huizhangName=Base64Util.decode(mInfo.get("huizhangName"));
					mHui.huizhangProgress=Integer.parseInt(mInfo.get("huizhangProgress"));
					mHui.huizhangDetail=Base64Util.decode(mInfo.get("huizhangDetail"));
					mHui.huizhangCoin=Integer.parseInt(mInfo.get("huizhangCoin"));
					mHui.huizhangIndex=Integer.parseInt(mInfo.get("huizhangIndex"));
					mHui.huizhangTypeIndex=Integer.parseInt(mInfo.get("huizhangTypeIndex"));
					mList.add(mHui);
				}
				
				if(getListener()!=null)getListener().onHuizhang(mList);
			}
			break;
		}
		case SimpleRPC.METHOD_QUERY_JIFEN_MALL:
		{
			if(object==null)break;
			if(object instanceof Object[])
			{
				Object[] objects=(Object[]) object;
				List<JifenContent> mList=new ArrayList<JifenContent>();
				for(Object tmp:objects)
				{
					Map<String,Object> mData=(Map<String, Object>) tmp;
					JifenContent mJifenContent=new JifenContent(mData);
					
					mList.add(mJifenContent);
				}
				
				if(getListener()!=null)getListener().onJifenMall(mList);
			}
			break;
		}
		case SimpleRPC.METHOD_QUERY_JIFEN_HISTORY:
		{
			if(object==null)break;
			if(object instanceof Object[])
			{
				Object[] objects=(Object[]) object;
				List<JifenHistory> mList=new ArrayList<JifenHistory>();
				
				for(Object tmp:objects)
				{
					Map<String,String> mData=(Map<String, String>) tmp;
					JifenHistory mJifenHistory=new JifenHistory(mData);
					mList.add(mJifenHistory);
				}
				
				if(getListener()!=null)getListener().onJifenHistory(mList);
			}
			break;
		}
		case SimpleRPC.METHOD_QUERY_JIFEN_TASK:
		{
			if(object==null)break;
			if(object instanceof Object[])
			{
				Object[] objects=(Object[]) object;
				List<JifenTask> mTaskList=new ArrayList<JifenTask>();
					
				for(Object tmp:objects)
				{
					Map<String,String> mData=(Map<String, String>) tmp;
					JifenTask mTask=new JifenTask(mData);
					mTaskList.add(mTask);
				}
				
				if(getListener()!=null)getListener().onJifenTask(mTaskList);
			}
			break;
		}
		case SimpleRPC.METHOD_QUERY_UNUSED_JIFENQUAN:
		{
			if(object==null)break;
			if(object instanceof Object[])
			{
				Object[] objects=(Object[]) object;
				List<JifenquanUnused> mList=new ArrayList<JifenquanUnused>();
					
				for(Object tmp:objects)
				{
					Map<String,Object> mData=(Map<String, Object>) tmp;
					JifenquanUnused mQuan=new JifenquanUnused(mData);
					mList.add(mQuan);
				}
				
				if(getListener()!=null)getListener().onJifenquanUnused(mList);
			}
			break;
		}
		case SimpleRPC.METHOD_QUERY_USED_JIFENQUAN:
		{
			if(object==null)break;
			if(object instanceof Object[])
			{
				Object[] objects=(Object[]) object;
				List<JifenquanUsed> mList=new ArrayList<JifenquanUsed>();
					
				for(Object tmp:objects)
				{
					Map<String,Object> mData=(Map<String, Object>) tmp;
					JifenquanUsed mQuan=new JifenquanUsed(mData);
					mList.add(mQuan);
				}
				
				if(getListener()!=null)getListener().onJifenquanUsed(mList);
			}
			break;
		}
		case SimpleRPC.METHOD_QUERY_OUTDATE_JIFENQUAN:
		{
			if(object==null)break;
			if(object instanceof Object[])
			{
				Object[] objects=(Object[]) object;
				List<JifenquanOutdate> mList=new ArrayList<JifenquanOutdate>();
					
				for(Object tmp:objects)
				{
					Map<String,Object> mData=(Map<String, Object>) tmp;
					JifenquanOutdate mQuan=new JifenquanOutdate(mData);
					mList.add(mQuan);
				}
				
				if(getListener()!=null)getListener().onJifenquanOutdate(mList);
			}
			break;
		}
		case SimpleRPC.METHOD_QUERY_CHOUJIANGQUAN:
		{
			if(object==null)break;
			if(object instanceof Object[])
			{
				Object[] objects=(Object[]) object;
				List<JifenquanChoujiang> mList=new ArrayList<JifenquanChoujiang>();
					
				for(Object tmp:objects)
				{
					Map<String,Object> mData=(Map<String, Object>) tmp;
					JifenquanChoujiang mQuan=new JifenquanChoujiang(mData);
					mList.add(mQuan);
				}
				
				if(getListener()!=null)getListener().onJifenquanChoujiang(mList);
			}
			break;
		}
		case SimpleRPC.METHOD_QUERY_PAIMING:
		{
			// The header fields are parsed first, and the rule text is Base64-decoded. If
			// dataArray is missing or is not an array, onPaiming is skipped, but onResponseOK
			// still follows.
			Map<String,Object> result=(Map<String, Object>) object;
			int myIndex=Integer.parseInt(String.valueOf(result.get("myIndex")));
			float myScore=Float.parseFloat(String.valueOf(result.get("myScore")));
			int total=Integer.parseInt(String.valueOf(result.get("total")));
			String rule=Base64Util.decode(String.valueOf(result.get("rule")));
			Object dataArray=result.get("dataArray");
			if(dataArray==null)break;
			if(dataArray instanceof Object[])
			{
				Object[] objects=(Object[]) dataArray;
				List<PaimingUser> mList=new ArrayList<PaimingUser>();
					
				for(Object tmp:objects)
				{
					Map<String,Object> mData=(Map<String, Object>) tmp;
					PaimingUser mPaimingUser=new PaimingUser(mData);
					mList.add(mPaimingUser);
				}
				
				if(getListener()!=null)getListener().onPaiming(rule,myIndex,myScore,total,mList);
			}
			break;
		}
		case SimpleRPC.METHOD_QUERY_INBOX:
		{
			if(object==null)break;
			if(object instanceof Object[])
			{
				Object[] objects=(Object[]) object;
				List<InboxMsg> mList=new ArrayList<InboxMsg>();
					
				for(Object tmp:objects)
				{
					Map<String,String> mBox=(Map<String, String>) tmp;
					InboxMsg mMsg=new InboxMsg(mBox);
					mList.add(mMsg);
				}
				
				if(getListener()!=null)getListener().onInbox(mList);
			}
			break;
		}
		case SimpleRPC.METHOD_REGISTER_TUIJIAN_ACCOUNT:
		{
			// Only the "event" entry of the result reaches the listener.
			Map<String,Object> mTuijian=(Map<String, Object>) object;
			Map<String,Object> mEvent=(Map<String, Object>) mTuijian.get("event");
			if(getListener()!=null)getListener().onTuijianAccount(mEvent);
			break;
		}
		// Unknown ids produce no typed callback, but still reach onResponseOK below.
		default:
			break;
		}
		// Reached after every case that ends with break, including the early breaks for null or
		// unexpected results, so onResponseOK does not by itself mean that a typed callback ran.
		if(getListener()!=null)
		{
			System.out.println("OnRPCResponseListener is not null  onResponseOK");
			getListener().onResponseOK();
		}
		} catch (XMLRPCFault e) {
			// A fault raised while parsing skips onResponseOK and goes to the same path as a
			// server fault: the message is shown and onResponseFailure is called.
			RPCFault(e);
		}
	}
}
