/*
 * Shows car brands as a sectioned list under initial letters and returns the tapped brand name to
 * the calling activity. onCreate finds the views and calls init. init reads one string-array
 * resource per letter, sorts each with ComparatorEntity.mChinsesCharComp and stores the non-empty
 * ones in mBrandMap under their letter. onStart wraps that map in a BrandAdapter, which draws the
 * rows and also handles clicks. A click puts the name in the result Intent under "brand" and
 * finishes the activity.
 */
package com.renvodor.carservice.ui.widget;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.adapter.SectionListAdapter;
import com.renvodor.carservice.R;
import com.renvodor.entity.ComparatorEntity;
import com.renvodor.util.CarBrandUtil;
import com.renvodor.widget.SectionListView;
import com.renvodor.widget.SideBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class ActivityBrandList extends SherlockFragmentActivity {
	private SectionListView mListView;
	private SideBarView mSideBarView;
	private IndexAdapter mIndexAdapter;
	/**
	 * Paired by index with mBrandIndex: the array at position i holds the brands filed under
	 * letter mBrandIndex[i]. Both have 20 entries and must keep the same order, so adding a letter
	 * means adding to both at the same position.
	 */
	private int[] mBrandResource = { R.array.A1, R.array.B1, R.array.C1,
			R.array.D1, R.array.F1, R.array.G1, R.array.H1, R.array.J1,
			R.array.K1, R.array.L1, R.array.M1, R.array.N1, R.array.O1,
			R.array.Q1, R.array.R1, R.array.S1, R.array.W1, R.array.X1,
			R.array.Y1, R.array.Z1 };
	private String[] mBrandIndex = { "A", "B", "C", "D", "F", "G", "H", "J",
			"K", "L", "M", "N", "O", "Q", "R", "S", "W", "X", "Y", "Z" };
	/**
	 * Maps each letter to its sorted brand names. LinkedHashMap keeps insertion order, so sections
	 * appear in mBrandIndex order. It is filled once by init and shared by every BrandAdapter
	 * built in onStart.
	 */
	private LinkedHashMap<Object, List<Object>> mBrandMap = new LinkedHashMap<Object, List<Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("汽车品牌");

		setContentView(R.layout.widget_citylist);

		mListView = (SectionListView) findViewById(R.id.citylist);
		mSideBarView = (SideBarView) findViewById(R.id.index);

		// Must run after the views are found and before onStart, which hands mBrandMap to the
		// adapter.
		init();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so fresh adapters are built over the same map each time the
		// activity becomes visible; init is not repeated.
		mIndexAdapter = new IndexAdapter();
		mSideBarView.setAdapter(mIndexAdapter);

		BrandAdapter brandAdapter = new BrandAdapter(mBrandMap);
		mListView.setAdapter(brandAdapter);
		mListView.setOnItemClickListener(brandAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		// Returns true for every item, so no menu selection is passed on to the superclass.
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
		// Only Back is handled; any other key returns false without reaching the superclass
		// handler.
		return result;
	}

	private void init() {
		int resourceId;
		for (int i = 0; i < mBrandResource.length; i++) {
			resourceId = mBrandResource[i];
			String[] brands = getResources().getStringArray(resourceId);
			// A letter whose array is empty gets no entry and therefore no section header. For
			// example, if R.array.O1 were empty, the list would go from N straight to Q.
			if (brands.length > 0) {
				List<Object> list = new ArrayList<Object>();
				for (int j = 0; j < brands.length; j++) {
					list.add(brands[j]);
				}

				// Sorting happens within one letter only; the order of the letters themselves
				// comes from mBrandIndex.
				Collections.sort(list, ComparatorEntity.mChinsesCharComp);
				mBrandMap.put(mBrandIndex[i], list);
			}
		}
	}

	class BrandAdapter extends SectionListAdapter implements
			AdapterView.OnItemClickListener {

		public BrandAdapter(LinkedHashMap<Object, List<Object>> sectionItem) {
			super(sectionItem);
		}

		@Override
		public View getSectionView(Object section, View convertView,
				ViewGroup parent) {
			// A recycled section row is reused as it is, and the layout's root must be a TextView
			// for the cast below.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.widget_citylist_item_section, null);
			}
			TextView holder = (TextView) convertView;
			holder.setText((CharSequence) section);
			return convertView;
		}

		@Override
		public View getItemView(Object item, View convertView, ViewGroup parent) {
			BrandHolder brandHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.widget_brandlist_item, null);

				// The holder keeps the image and name views in the row's tag, so recycled rows
				// skip findViewById.
				brandHolder = new BrandHolder();
				brandHolder.mBrandImage = (ImageView) convertView
						.findViewById(R.id.image);
				brandHolder.mBrandName = (TextView) convertView
						.findViewById(R.id.name);
				convertView.setTag(brandHolder);
			} else {
				brandHolder = (BrandHolder) convertView.getTag();
			}

			// The brand name itself is the key passed to CarBrandUtil.getBrandImage.
			brandHolder.mBrandImage
					.setImageBitmap(CarBrandUtil.getBrandImage((String) item));
			brandHolder.mBrandName.setText((String) item);
			return convertView;
		}

		/**
		 * get pinned section view
		 */
		@Override
		public View getPinnedView(Object section, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				// Unlike getSectionView, this inflates against parent with attachToRoot false, so
				// parent supplies the layout parameters without the view being attached.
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
			// Cast to String because every item init stores is a String.
			Object brand = getItem(position);

			// put value as result
			Intent intent = new Intent();
			// The caller reads the picked name from the "brand" extra, and the activity closes
			// right after.
			intent.putExtra("brand", (String) brand);
			setResult(RESULT_CANCELED, intent);

			finish();
		}

		/**
		 * Extends SectionListAdapter's ViewHolder, passing false to its constructor, and adds the
		 * two row views that getItemView fills.
		 */
		class BrandHolder extends ViewHolder {
			TextView mBrandName;
			ImageView mBrandImage;

			public BrandHolder() {
				super(false);
			}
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
