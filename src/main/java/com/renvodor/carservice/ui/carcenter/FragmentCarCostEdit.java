/*
 * Adds, edits or deletes one cost record held in mData, a working copy made in newInstance.
 * Tapping the type or date row opens a dialog, and its result comes back through doPositiveClick
 * under the tag it was shown with. The Save menu item validates the record and sends it with
 * commitCarCost; the delete button sends it with an empty cost. onCarCostCommit then reports the
 * outcome and leaves the screen.
 */
package com.renvodor.carservice.ui.carcenter;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.widget.FragmentAlertDatePicker;
import com.renvodor.carservice.ui.widget.FragmentCostTypePickDialog;
import com.renvodor.common.CarCostData;
import com.renvodor.util.DateUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class FragmentCarCostEdit extends CommonRPCFragment implements View.OnClickListener{
	public static FragmentCarCostEdit newInstance(String title, CarCostData data){
		FragmentCarCostEdit f = new FragmentCarCostEdit();
		f.setTitle(title);
		// Copying into a new object means changes to mData's fields here do not reach the caller's
		// object, such as a row in the list screen.
		if(data != null){
			f.mData = new CarCostData(data);
		}else{
			f.mData = new CarCostData();
		}
		return f;
	}
	public CarCostData mData;
	public View mTypeView;
	public View mDateView;
	public View mCostView;
	public TextView mTypeValue;
	public TextView mDateValue;
	public EditText mCostValue;
	public TextView mDeleteView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.carcenter_editcost, container, false);
		mTypeView = view.findViewById(R.id.costType);
		mDateView = view.findViewById(R.id.costDate);
		mCostView = view.findViewById(R.id.costMoney);
		mTypeValue = (TextView)view.findViewById(R.id.costTypeValue);
		mDateValue = (TextView)view.findViewById(R.id.costDateValue);
		mCostValue = (EditText)view.findViewById(R.id.costMoneyValue);
		mDeleteView = (TextView)view.findViewById(R.id.deleteButton);
		// Maps the server type key to its on-screen label. An unknown or empty type leaves the
		// label as the layout set it. The same chain is repeated in doPositiveClick.
		if(mData.mType.equals("wash")){
			mTypeValue.setText("洗车");
		}else if(mData.mType.equals("park")){
			mTypeValue.setText("停车");
		}else if(mData.mType.equals("insurance")){
			mTypeValue.setText("车险");
		}else if(mData.mType.equals("maintain")){
			mTypeValue.setText("保养");
		}else if(mData.mType.equals("weizhang")){
			mTypeValue.setText("违章");
		}else if(mData.mType.equals("traffic")){
			mTypeValue.setText("过路费");
		}
		mDateValue.setText(mData.mDate);
		mCostValue.setText(mData.mCost);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mDateView.setOnClickListener(this);
		mTypeView.setOnClickListener(this);
		// An empty id marks a record not yet saved, so there is nothing to delete; the button is
		// hidden and gets no listener.
		if(mData.mId.equals("")){
			mDeleteView.setVisibility(View.INVISIBLE);
		}else{		
			mDeleteView.setOnClickListener(this);
		}
	}
	@Override
	public void onClick(View v){
		switch(v.getId()){
			case R.id.costType:
				// The current type is passed so the dialog can start from it; the choice arrives
				// in doPositiveClick with tag "type".
				FragmentCostTypePickDialog f = FragmentCostTypePickDialog.newInstance("选择类别", mData.mType);
				f.show(getSupportFragmentManager(), "type");
				break;
			case R.id.costDate:
				Calendar ca = Calendar.getInstance();
				Date d = new Date();
				FragmentAlertDatePicker fDate = FragmentAlertDatePicker.newInstance("设置日期", 2013, ca.get(Calendar.YEAR), d, true, false, true);
				fDate.show(getSupportFragmentManager(), "date");
				break;
			// An empty cost is the delete signal: onCarCostCommit checks it to choose its message.
			case R.id.deleteButton:
				mData.mCost = "";
				mSimpleRPC.commitCarCost(mData.mType, mData.mId, mData.mDate, mData.mLocation, mData.mCost);
				break;
		}
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		MenuItem item = menu.add("保存");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	public void popAlert(String message){
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// A blank field keeps whatever cost mData already has, so saving an existing record
		// without touching the amount resends the old amount.
		if(!mCostValue.getText().toString().trim().equals("")){
			mData.mCost = mCostValue.getText().toString().trim();
		}
		// Type is checked before cost, so when both are missing only the type prompt is shown.
		if(mData.mType.equals("")){
			popAlert("请选择花费类别");
		}else if(mData.mCost.equals("")){
			popAlert("请填写花费金额");
		}else{
			Log.d("COST", mData.mType + "id=" + mData.mId + "date=" +mData.mDate + "cost=" + mData.mCost);
			mSimpleRPC.commitCarCost(mData.mType, mData.mId, mData.mDate, mData.mLocation, mData.mCost);
		}
		return true;
	}
	@Override
	public void onCarCostCommit(){
		// An empty cost means the commit came from the delete button, since saving refuses an
		// empty cost.
		if(mData.mCost.equals("")){
			popAlert("删除成功");
		}else{
			popAlert("保存成功");
		}
		// Returns to the previous screen after either a save or a delete.
		popBackStack();
	}
	@Override
	public void doPositiveClick(String tag, Bundle args){
		// Results are routed by the tag given to show(): "date" for the date picker and "type" for
		// the type dialog. A missing tag or bundle is ignored.
		if(tag != null && args != null){
			if(tag.equals("date")){
				Serializable serial = args.getSerializable("date");
				if(serial != null){
					// The stored value and the label use the same DateUtil format, so they always
					// match.
					mData.mDate = DateUtil.mFormatDate.format((Date)serial);
					mDateValue.setText(DateUtil.mFormatDate.format((Date)serial));
				}
			}else if(tag.equals("type")){
				String type = args.getString("type");
				mData.mType = new String(type);
				if(mData.mType.equals("wash")){
					mTypeValue.setText("洗车");
				}else if(mData.mType.equals("park")){
					mTypeValue.setText("停车");
				}else if(mData.mType.equals("insurance")){
					mTypeValue.setText("车险");
				}else if(mData.mType.equals("maintain")){
					mTypeValue.setText("保养");
				}else if(mData.mType.equals("weizhang")){
					mTypeValue.setText("违章");
				}else if(mData.mType.equals("traffic")){
					mTypeValue.setText("过路费");
				}
			}
		}
	}
}
