/*
 * Lists the car's traffic violation records returned by a query sent when the activity is created.
 * onQueryWeizhang refills one shared list that the adapter reads directly, and updateView then
 * shows the count in text and a toast and refreshes the rows. Tapping a record opens
 * FragmentWeizhangInfo for that entry. A click starts a city query, and a confirmed dialog stores
 * the chosen city name.
 */
package com.renvodor.carservice.ui.carcenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.common.WeizhangInfo;

import java.util.ArrayList;
import java.util.List;

public class FragmentWeizhang extends CommonRPCFragment implements
		View.OnClickListener {
	private TextView mWZTextView;// 违章记录
	private List<WeizhangInfo> weiList;
	private ListView mWZListView;
	private WeizhangAdapter mWeizhangAdapter;
	/**
	 * Default city name. doPositiveClick overwrites it with the "trim" string from the dialog's
	 * arguments.
	 */
	private String mCityName="北京市";

	public static FragmentWeizhang newInstance(String sTitle) {
		FragmentWeizhang f = new FragmentWeizhang();
		f.setTitle(sTitle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter and list are created once. onQueryWeizhang refills this same list in place,
		// so the adapter always reads its current contents.
		mWeizhangAdapter = new WeizhangAdapter();
		weiList = new ArrayList<WeizhangInfo>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.carcenter_weizhang, container, false);
		mWZListView = (ListView) view.findViewById(R.id.wzlist);
		mWZTextView = (TextView) view.findViewById(R.id.wztext);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		mWZListView.setAdapter(mWeizhangAdapter);
		mWZListView.setOnItemClickListener(mWeizhangAdapter);
		mSimpleRPC.queryWeizhang("");
	}

	private void updateView() {
		// When the fragment is not visible, the list has already been refilled, but the count
		// text, toast and row refresh are all skipped.
		if (!isVisible())
			return;
		if (weiList != null) {
			mWZTextView.setText("您有" + weiList.size() + "条违章");
			Toast.makeText(getActivity(), "您有" + weiList.size() + "条违章",
					Toast.LENGTH_LONG).show();
			// Zero results are notified too, so rows from an earlier non-empty result leave the
			// screen once the list is cleared.
			mWeizhangAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		// A click asks for the list of cities; the choice comes back through doPositiveClick.
		mSimpleRPC.queryWeizhangCity();

	}

	@Override
	public void doPositiveClick(String sTag, Bundle args) {
		if (args != null) {
			// Null args keep the previous city. If args has no "trim" key, Bundle.getString
			// returns null and that null is stored.
			mCityName=args.getString("trim");
		}
	}

	@Override
	public void onQueryWeizhang(List<WeizhangInfo> list) {
		// The list is emptied before it is refilled, so records from an earlier query do not
		// remain.
		weiList.clear();
		weiList.addAll(list);
		updateView();
	}

	
	class WeizhangAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		/**
		 * One holder field is shared by all rows. Each getView call reassigns it to the row being
		 * bound, so it only refers to the last row bound.
		 */
		WeizhangHolder mWeizhangHolder;

		public WeizhangAdapter() {
		}

		@Override
		public int getCount() {
			// A null list counts as no rows.
			return (weiList != null) ? weiList.size() : 0;
		}

		@Override
		public WeizhangInfo getItem(int position) {
			return weiList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				mWeizhangHolder = new WeizhangHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.carcenter_weizhang_item, null);
				mWeizhangHolder.mActionTextView = (TextView) convertView
						.findViewById(R.id.detail);

				mWeizhangHolder.mKou = (TextView) convertView
						.findViewById(R.id.kou);
				mWeizhangHolder.mFa = (TextView) convertView
						.findViewById(R.id.fa);

				mWeizhangHolder.mTimeTextView = (TextView) convertView
						.findViewById(R.id.time);
				convertView.setTag(mWeizhangHolder);
			} else {
				mWeizhangHolder = (WeizhangHolder) convertView.getTag();
			}
			WeizhangInfo detail = getItem(position);
			mWeizhangHolder.mTimeTextView.setText(detail.weiTime);
			mWeizhangHolder.mKou.setText(detail.weiMark);
			mWeizhangHolder.mFa.setText(detail.weiMoney);

			mWeizhangHolder.mActionTextView.setText(detail.weiAction);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Opens the detail page for the tapped record, using the item at the clicked position.
			addToBackStack(FragmentWeizhangInfo.newInstance("违章明细",
					getItem(position)));
		}

		class WeizhangHolder {
			TextView mTimeTextView;
			TextView mActionTextView;
			TextView mKou;
			TextView mFa;
		}
	}
}
