/*
 * Shows the date of the last monthly self-check, loads check details each time the fragment
 * starts, and commits a new check when the check image is tapped. The starting date text comes
 * from the application's mCarState. The RPC callbacks fill the detail text and, after a commit,
 * replace the date with the device's current date.
 */
package com.renvodor.carservice.ui.carcenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.common.MonthlyCheckInfo;
import com.renvodor.util.DateUtil;

import java.util.Date;

public class FragmentMonthlyCheck extends CommonRPCFragment implements View.OnClickListener{
    
    private TextView mDateTextView;
    private ImageView mCheckButton;
    private TextView  mDetailView;

    public static FragmentMonthlyCheck newInstance() {
        return new FragmentMonthlyCheck();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.carcenter_monthlycheck, container, false);
        mDateTextView = (TextView) view.findViewById(R.id.date);
        mCheckButton = (ImageView) view.findViewById(R.id.check);
        mDetailView = (TextView) view.findViewById(R.id.detail);

        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is attached here rather than in onCreateView; the view fields are already
        // set by then.
        mCheckButton.setOnClickListener(this);
        
        // A null date means no check has been recorded, so a fixed message replaces the formatted
        // date.
        if (RenvodorApplication.getInstance().mCarState.mLastMonthlyCheckDate == null) {
            mDateTextView.setText("您尚未进行自检");
        } else {
            mDateTextView.setText("上次自检日期:" 
                    + DateUtil.mFormatDateGeneralShort.format(RenvodorApplication.getInstance().mCarState.mLastMonthlyCheckDate));
        }
        
    }
    
    @Override 
    public void onStart() {
        super.onStart();
        // Runs on every start, so the details are queried again whenever the fragment becomes
        // visible.
        mSimpleRPC.queryMonthlyCheck();
    }

    @Override
    public void onMonthlyCheck(MonthlyCheckInfo info) {
        // The detail area shows the whole MonthlyCheckInfo through its toString.
        mDetailView.setText(info.toString());
    }
    
    @Override
    public void onMonthlyCheckCommit() {
        // The label uses the device's current date. Only this label changes here.
        mDateTextView.setText("上次自检日期:" 
                + DateUtil.mFormatDateGeneralShort.format(new Date()));
    }

    @Override
    public void onClick(View view) {
        // Only mCheckButton uses this listener, so any click commits a check.
        mSimpleRPC.commitMonthlyCheck();
    }
}
