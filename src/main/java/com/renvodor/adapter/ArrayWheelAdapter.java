package com.renvodor.adapter;

import android.content.Context;

/**
 * A wheel adapter over an array; each row shows the item's text.
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private T[] mItems;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		// The array is kept, not copied: later changes to it show on the next getItem.
		mItems = items;
	}

	@Override
	public int getItemsCount() {
		return mItems.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		T item = mItems[index];
		// A CharSequence is passed on as is, so styled text keeps its spans; any other item must
		// be non-null for toString.
		if (item instanceof CharSequence) {
			return (CharSequence) item;
		}
		return item.toString();
	}
}
