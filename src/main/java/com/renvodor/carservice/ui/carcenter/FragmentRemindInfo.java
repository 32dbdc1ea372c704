/*
 * Shows the details of one reminder: its title, a formatted message with the due date and action,
 * and a checklist chosen by the reminder's position. The Remind arrives as a fragment argument and
 * is read back in onCreate. When the reminder's flag is set, a clickable view is shown that
 * submits a null date for the reminder. onRemindUpdate then hides that view.
 */
package com.renvodor.carservice.ui.carcenter;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.common.RemindInfo;

import java.io.Serializable;

public class FragmentRemindInfo extends CommonRPCFragment implements
		View.OnClickListener {
	private RemindInfo.Remind mRemind;
	private TextView mTitleTextView;
	private TextView mDetailTextView;
	private TextView mNotesTextView;
	private View mUnableTextView;

	public static FragmentRemindInfo newInstance(RemindInfo.Remind remind) {
		FragmentRemindInfo f = new FragmentRemindInfo();
		f.setTitle("");
		Bundle args = new Bundle();
		// The Remind is stored as a Serializable argument so onCreate can restore it when the
		// fragment is recreated.
		args.putSerializable("remind", remind);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			Serializable serial = args.getSerializable("remind");
			if (serial != null) {
				mRemind = (RemindInfo.Remind) serial;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.module_remindinfo, container,
				false);
		mTitleTextView = (TextView) view.findViewById(R.id.info_title);
		mDetailTextView = (TextView) view.findViewById(R.id.info_detail);
		mNotesTextView = (TextView) view.findViewById(R.id.info_notes);
		mUnableTextView = view.findViewById(R.id.unable);
		mUnableTextView.setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mRemind != null) {
			mTitleTextView.setText(mRemind.mDesc);

			// mFlag decides whether the view that submits a null date is offered.
			if (mRemind.mFlag) {
				mUnableTextView.setVisibility(View.VISIBLE);
			} else {
				mUnableTextView.setVisibility(View.GONE);
			}

			// The markup makes the due date bold and coloured inside the message; Html.fromHtml
			// turns it into styled text.
			String sDetail = "尊敬的用户:<BR>　　为保证您正常驾车出行，请于　<b><font color=\"#49acf6\">"
					+ mRemind.mDate + "</font></b>　前进行" + mRemind.mAction
					+ "。";
			mDetailTextView.setText(Html.fromHtml(sDetail));

			String sNotes = mRemind.mAction + "时请确认一下内容:\n";
			// mPosition picks the checklist for positions 0 to 3. Positions 1 and 2 get identical
			// text, and any other position gets only the header line.
			switch (mRemind.mPosition) {
			case 0:
				sNotes += "1、车辆违章已处理完毕；\n"
						+ "2、携带身份证、行驶证、交强险保单原件；\n"
						+ "3、携带车主身份证原件或公司营业执照复印件、代码证复印件及公司证明。";
				break;
			case 1:
				sNotes += "1、携带身份证原件及复印件；\n2、携带原机动车驾驶证；\n3、填写《机动车驾驶证申请表》；\n"
						+ "4、提交县级以上医院出具的《机动车驾驶人身体条件证明》；\n"
						+ "5、提交白色背景免冠彩色正面一寸相片4张。";
				break;
			case 2:
				sNotes += "1、携带身份证原件及复印件；\n2、携带原机动车驾驶证；\n3、填写《机动车驾驶证申请表》；\n"
						+ "4、提交县级以上医院出具的《机动车驾驶人身体条件证明》；\n"
						+ "5、提交白色背景免冠彩色正面一寸相片4张。";
				break;
			case 3:
				sNotes += "1、行驶证（正副本）复印件1份;\n"
						+ "2、私人：车主身份证（新版正反两面）复印件1份;\n"
						+ "单位：组织机构代码证复印件1份及在保单位加盖公章;\n"
						+ "3、去年交强险（正本）复印件1份。";
				break;
			default:
				break;
			}

			mNotesTextView.setText(sNotes);
		}
	}

	@Override
	public void onRemindUpdate(boolean flag) {
		mUnableTextView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (mRemind != null) {
			// Sends a null date for this reminder's position. The reply comes back through
			// onRemindUpdate.
			mSimpleRPC.commitRemindInfo(mRemind.mPosition, null);
		}
	}
}
