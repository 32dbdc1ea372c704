/*
 * Callback receiving the wheel and the index of the clicked item.
 */
package com.renvodor.widget;

public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
