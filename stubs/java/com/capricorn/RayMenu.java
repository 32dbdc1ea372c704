/*
 * Stand-in for com.capricorn.RayMenu of the ArcMenu library: a hint button that shows or hides a
 * row of menu items. Tapping an item hides the row and runs the item's listener.
 * Built in code, no resources needed.
 */
package com.capricorn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RayMenu extends RelativeLayout {

	private final TextView mHintView;
	private final LinearLayout mItemLayout;
	private final int mItemSize;
	private boolean mExpanded = false;

	public RayMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		mItemSize = size;

		mHintView = new TextView(context);
		mHintView.setGravity(Gravity.CENTER);
		mHintView.setTextSize(24);
		mHintView.setText("+");
		mHintView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchState();
			}
		});
		LayoutParams hintParams = new LayoutParams(size, size);
		hintParams.addRule(ALIGN_PARENT_LEFT);
		hintParams.addRule(CENTER_VERTICAL);
		addView(mHintView, hintParams);

		mItemLayout = new LinearLayout(context);
		mItemLayout.setOrientation(LinearLayout.HORIZONTAL);
		mItemLayout.setGravity(Gravity.CENTER_VERTICAL);
		mItemLayout.setVisibility(View.GONE);
		LayoutParams itemParams = new LayoutParams(LayoutParams.WRAP_CONTENT, size);
		// Placed beside the hint by a margin: the items carry the caller's ids, so the hint takes none.
		itemParams.leftMargin = size;
		itemParams.addRule(CENTER_VERTICAL);
		addView(mItemLayout, itemParams);
	}

	public void addItem(final View item, final OnClickListener listener) {
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mExpanded)
					switchState();
				if (listener != null)
					listener.onClick(item);
			}
		});
		mItemLayout.addView(item, new LinearLayout.LayoutParams(mItemSize, mItemSize));
	}

	/** Shows the items when hidden, hides them when shown. */
	public void switchState() {
		mExpanded = !mExpanded;
		mItemLayout.setVisibility(mExpanded ? View.VISIBLE : View.GONE);
		mHintView.setText(mExpanded ? "×" : "+");
	}
}
