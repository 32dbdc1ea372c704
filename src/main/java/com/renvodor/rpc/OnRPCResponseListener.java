/*
 * Declares the callbacks an RPC consumer implements. There is a request/response pair, success and
 * failure signals, and one typed hook for each kind of server result, from login and car state to
 * points, reports and rankings. Most results arrive as model objects or lists of them, while some
 * hooks add a loose map. Every method returns void, so a listener can only react to results and
 * can't feed anything back to the caller.
 */
package com.renvodor.rpc;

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

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public interface OnRPCResponseListener {
	/**
	 * These four take no arguments, so they can signal only timing or outcome, never data.
	 */
	void onRequest();
	void onResponse();
	void onResponseOK();
	void onResponseFailure();
	
	/**
	 * Login and several other hooks pass extra fields as an untyped Map<String,Object>, so each
	 * value read from it needs a cast.
	 */
	void onLogin(Map<String,Object> event);
	void onLogout();
	void onCarState(CarState carState);
	void onCarModel(CarModel carModel);
	/**
	 * coin, huizhang, qiandaoFlag and qiandaoDays arrive as Strings, so any numeric use needs
	 * parsing by the implementor.
	 */
	void onUserState(String coin, String huizhang, String qiandaoFlag, String qiandaoDays,Map<String, Object> event);

	void onTuijianAccount(Map<String, Object> event);
	
	void onVersion(Version vInfo);
	void onInbox(List<InboxMsg> inboxList);
	void onRemind(RemindInfo remindInfo);
	void onSmsAuth(String code);
	void onCommitUser();
	void onJifenMall(List<JifenContent> content);
	void onJifenHistory(List<JifenHistory> history);
	void onJifenTask(List<JifenTask> task);
	void onJifenquanOutdate(List<JifenquanOutdate> jifenquan);
	void onJifenquanUnused(List<JifenquanUnused> jifenquan);
	void onJifenquanUsed(List<JifenquanUsed> jifenquan);
	void onJifenquanChoujiang(List<JifenquanChoujiang> choujiang);
	
	/**
	 * 查询车辆费用信息
	 */
	void onCarCost(int idleGallon, int driveGallon, int wash, int park, int insurance, int maintain, int weizhang, int traffic);
	/**
	 * 费用信息提交后返回
	 */
	void onCarCostCommit();
	/**
	 * 车辆_查询车辆
	 * @param data 车辆查询返回数据
	 */
	void onQueryWeizhang(List<WeizhangInfo> data);
	
	/**
	 * Reports just a boolean, with no reminder data attached.
	 */
	void onRemindUpdate(boolean update);
	
	void onHuizhang(List<HuizhangInfo> data);
	
	
	void onMonthReview(List<MonthReportData> data);
	
	void onMonthlyCheck(MonthlyCheckInfo data);
	void onMonthlyCheckCommit();
	/**
	 * totalCost comes as an int beside the per-item CarCostData list; nothing in the signature
	 * ties the total to the list's sum.
	 */
	void onCostList(int totalCost,List<CarCostData> data);
	/**
	 * The numbers are floats, so they lose precision compared with doubles.
	 */
	void onCommitCar(float displacement,float capacity,String fuelType,float fuelPrice,float mpg,Map<String,Object> event);

	/**
	 * The TreeMap keeps entries sorted by their String keys, so iteration follows text order: "10"
	 * comes before "9", and "A1" before "B0".
	 */
	void onDTCInfo(TreeMap<String, DTCInfo.DTCDetail> data);

	/**
	 * myIndex and total are whole numbers, while myScore is a float.
	 */
	void onPaiming(String rule,int myIndex,float myScore,int total,List<PaimingUser> rankingData);

	/**
	 * These three each take a single model object rather than a list.
	 */
	void onMonthReport(MonthReport rpt);
	void onDayTrip(DayTripInfo rpt);
	void onMaintain(MaintainInfo info);

	/**
	 * onFind gets its result as a plain String, leaving any further decoding to the implementor.
	 */
	void onFind(String result);

	
	
}
