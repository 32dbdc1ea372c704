/*
 * Shows a list of strings in an alert dialog and reports the one tapped. newInstance stores the
 * title and the list in the arguments. onCreateDialog builds the list view through onCreateView
 * and adds a cancel button that calls doNegativeClick. A tap passes the text under key "text" to
 * doPositiveClick and then dismisses the dialog. FragmentAlertDialog decides whether the result
 * goes to a listener or to the host activity.
 */
package com.renvodor.carservice.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvodor.carservice.R;

import java.util.ArrayList;

public class FragmentAlertArrayPicker extends FragmentAlertDialog {
	private ArrayList<String> mList;
	private ListView mListView;
	private ListAdapter mListAdapter;
	/**
	 * Separate from the base class's mContext of the same name; it is set in onAttach and used by
	 * ListAdapter to inflate rows.
	 */
	private Context mContext;

	static public FragmentAlertArrayPicker newInstance(String title,
			ArrayList<String> list) {
		FragmentAlertArrayPicker f = new FragmentAlertArrayPicker();
		// setTitle runs first and creates the arguments. The overridden setArguments below then
		// merges "arrayList" into them, so both keys survive.
		f.setTitle(title);

		Bundle b = new Bundle();
		b.putStringArrayList("arrayList", list);

		f.setArguments(b);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {

		// Read each time the view is built, so the adapter shows the list that was passed to
		// newInstance.
		mList = getArguments().getStringArrayList("arrayList");

		View v = inflater.inflate(R.layout.list_template, null);
		mListView = (ListView) v.findViewById(R.id.list);

		mListAdapter = new ListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(mListAdapter);

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Calls the one-argument onCreateView inherited from FragmentAlertDialog directly and
		// places the result in the dialog.
		View layout = onCreateView(getActivity().getLayoutInflater());
		String title = getArguments().getString("title");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A null title leaves the dialog without one.
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						doNegativeClick();
					}
				});
		return builder.setView(layout).create();
	}

	class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		private ViewHolder mViewHolder;

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public String getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.list_template_item, null);

				// A new holder is created only for a fresh row; recycled rows reuse the holder
				// kept in their tag.
				mViewHolder = new ViewHolder();
				mViewHolder.mText = (TextView) convertView
						.findViewById(R.id.text);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			mViewHolder.mText.setText(getItem(position));

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			// The position indexes mList directly, since this adapter has no header rows.
			String text = getItem(position);

			// pass the picked text back and close the dialog
			Bundle positive = new Bundle();
			positive.putString("text", text);
			doPositiveClick(positive);
			// The result is delivered before the dialog is dismissed.
			dismiss();
		}

		class ViewHolder {
			TextView mText;
		}
	}
}
