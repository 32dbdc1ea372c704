package com.renvodor.widget;

/**
 * Wheel scrolled listener interface.
 * <p>Wheel scrolled listener class handles WheelView scrolling events:
 * <li>public void onScrollingStarted(WheelView wheel) method is called when a wheel scrolling has just started;
 * <li>public void onScrollingFinished(WheelView wheel) method is called when a wheel scrolling is finished.
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(WheelView wheel);
    
}
