/*
 * Shows cities grouped under initial letters and returns the tapped city name to the calling
 * activity. onCreate finds the views and calls init. init turns each per-letter string-array
 * resource into a sorted list and stores the non-empty ones in mCityMap, keyed by letter. onStart
 * builds a CityAdapter on that map, which draws plain text rows. On a click the adapter puts the
 * name in the result Intent under "city" and finishes the activity.
 */
package com.renvodor.carservice.ui.widget;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.adapter.SectionListAdapter;
import com.renvodor.carservice.R;
import com.renvodor.entity.ComparatorEntity;
import com.renvodor.widget.SectionListView;
import com.renvodor.widget.SideBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class ActivityCityList extends SherlockFragmentActivity {
	private SectionListView mListView;
	private SideBarView mSideBarView;
	private IndexAdapter mIndexAdapter;
	/**
	 * Paired by index with mCityIndex, with 22 entries each. The array at position i holds the
	 * cities for letter mCityIndex[i], so both arrays must change together.
	 */
	private int[] mCityResource = { R.array.A, R.array.B, R.array.C,
			R.array.D, R.array.E, R.array.F, R.array.G, R.array.H, R.array.J,
			R.array.K, R.array.L, R.array.M, R.array.N, R.array.P, R.array.Q,
			R.array.R, R.array.S, R.array.T, R.array.W, R.array.X, R.array.Y,
			R.array.Z };
	private String[] mCityIndex = { "A", "B", "C", "D", "E", "F", "G", "H",
			"J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "W", "X", "Y",
			"Z" };
	/**
	 * Keyed by letter in mCityIndex order, since a LinkedHashMap keeps insertion order. It is
	 * built once in init.
	 */
	private LinkedHashMap<Object, List<Object>> mCityMap = new LinkedHashMap<Object, List<Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("选择城市");

		setContentView(R.layout.widget_citylist);

		mListView = (SectionListView) findViewById(R.id.citylist);
		mSideBarView = (SideBarView) findViewById(R.id.index);

		init();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Rebuilt on every start over the map that init filled once in onCreate.
		mIndexAdapter = new IndexAdapter();
		mSideBarView.setAdapter(mIndexAdapter);

		CityAdapter cityAdapter = new CityAdapter(mCityMap);
		mListView.setAdapter(cityAdapter);
		mListView.setOnItemClickListener(cityAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		// True for every item, including items other than home.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			result = true;
			break;
		}
		// Back finishes the activity and is consumed; any other key returns false and skips the
		// superclass.
		return result;
	}

	private void init() {
		int resourceId;
		for (int i = 0; i < mCityResource.length; i++) {
			resourceId = mCityResource[i];
			String[] citys = getResources().getStringArray(resourceId);
			// An empty array adds no key, so that letter gets no section.
			if (citys.length > 0) {
				List<Object> list = new ArrayList<Object>();
				for (int j = 0; j < citys.length; j++) {
					list.add(citys[j]);
				}

				// Sorted with ComparatorEntity.mChinsesCharComp within each letter only.
				Collections.sort(list, ComparatorEntity.mChinsesCharComp);
				mCityMap.put(mCityIndex[i], list);
			}
		}
	}

	class CityAdapter extends SectionListAdapter implements AdapterView.OnItemClickListener {

		public CityAdapter(LinkedHashMap<Object, List<Object>> sectionItem) {
			super(sectionItem);
		}

		@Override
		public View getSectionView(Object section, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.widget_citylist_item_section, null);
				// The tag is set only when the view is first inflated. Section rows get
				// ViewHolder(true) and item rows get ViewHolder(false).
				convertView.setTag(new ViewHolder(true));
			}
			TextView holder = (TextView) convertView;
			holder.setText((CharSequence) section);
			return convertView;
		}

		@Override
		public View getItemView(Object item, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.widget_citylist_item, null);
				convertView.setTag(new ViewHolder(false));
			}
			// The row layout's root must be a TextView for this cast; the view itself serves as
			// its own holder.
			TextView holder = (TextView) convertView;
			holder.setText((CharSequence) item);
			return convertView;
		}

		/**
		 * get pinned section view
		 */
		@Override
		public View getPinnedView(Object section, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				// Inflated against parent without attaching, and no tag is set, unlike
				// getSectionView.
				convertView = getLayoutInflater().inflate(
						R.layout.widget_citylist_item_section, parent, false);
			}
			TextView holder = (TextView) convertView;
			holder.setText((CharSequence) section);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			Object city = getItem(position);

			// put value as result
			Intent intent = new Intent();
			// The caller reads the picked name from the "city" extra.
			intent.putExtra("city", (String) city);
			setResult(RESULT_CANCELED, intent);

			finish();
		}
	}

	class IndexAdapter implements SideBarView.SideBarAdapter {

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public String getItemText(int position) {
			return null;
		}

		@Override
		public void onFocused(SideBarView sideBarView, int position) {
		}

		@Override
		public void onFocuseRemoved(SideBarView sideBarView) {
		}

		@Override
		public Paint getPaint() {
			return null;
		}
	}
}
