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

/**
 * Receives the result of each RPC call, one method per kind of result. onRequest and onResponse
 * bracket every call, while onResponseOK and onResponseFailure report the outcome.
 */
public interface OnRPCResponseListener {
	void onRequest();
	void onResponse();
	void onResponseOK();
	void onResponseFailure();
	
	void onLogin(Map<String,Object> mapResult);
	void onLogout();
	void onCarState(CarState carState);
	void onCarModel(CarModel carModel);
	/**
	 * The four strings come straight from the server and are passed on unchanged.
	 */
	void onUserState(String txyh_n, String bsyh_n, String dw_n, String lxr_n,Map<String, Object> userLabels);

	void onTuijianAccount(Map<String, Object> tuijianAccount);
	
	void onVersion(Version vInfo);
	void onInbox(List<InboxMsg> inboxList);
	void onRemind(RemindInfo remindInfo);
	void onSmsAuth(String code);
	void onCommitUser();
	void onJifenMall(List<JifenContent> content);
	void onJifenHistory(List<JifenHistory> history);
	void onJifenTask(List<JifenTask> task);
	void onJifenquanOutdate(List<JifenquanOutdate> task);
	void onJifenquanUnused(List<JifenquanUnused> task);
	void onJifenquanUsed(List<JifenquanUsed> task);
	void onJifenquanChoujiang(List<JifenquanChoujiang> task);
	
	/**
	 * 查询车辆费用信息
	 */
	void onCarCost(int costType, int newAdd, int page, int pageSize, int total, int records, int extra1, int extra2);
	/**
	 * 费用信息提交后返回
	 */
	void onCarCostCommit();
	/**
	 * 车辆_查询车辆
	 * @param data 车辆查询返回数据
	 */
	void onQueryWeizhang(List<WeizhangInfo> data);
	
	void onRemindUpdate(boolean update);
	
	void onHuizhang(List<HuizhangInfo> data);
	
	
	void onMonthReview(List<MonthReportData> data);
	
	void onMonthlyCheck(MonthlyCheckInfo data);
	void onMonthlyCheckCommit();
	void onCostList(int costType,List<CarCostData> data);
	/**
	 * Position values are floats, so they lose precision compared with doubles.
	 */
	void onCommitCar(float latitude,float longitude,String province,float speed,float bearing,Map<String,Object> params);

	/**
	 * A TreeMap keeps the entries sorted by their string key.
	 */
	void onDTCInfo(TreeMap<String, DTCInfo.DTCDetail> data);

	/**
	 * rank and carCount are whole numbers, while score is a float.
	 */
	void onPaiming(String carNO,int rank,float score,int carCount,List<PaimingUser> rankingData);

	void onMonthReport(MonthReport rpt);
	void onDayTrip(DayTripInfo rpt);
	void onMaintain(MaintainInfo info);

	void onFind(String carNoJianPin);

	
	
}
