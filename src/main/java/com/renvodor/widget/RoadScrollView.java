/*
 * Snaps a horizontal scroll view to fixed-width item slots and reports gestures to a listener.
 * Every touch event and scroll change calls startScrolling, which on the first call of a gesture
 * fires onStarted and starts the handler's stop polling. The handler checks again every 50 ms
 * until the position has not moved, the view is not pressed and no animation is running. It then
 * calls onScrollIdle, which picks the current item, animates to its slot and fires onFinished.
 * Animated scrolls also run on the handler in eased steps, and mSubTimes tells the stop check
 * whether one is still running.
 */
package com.renvodor.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.HorizontalScrollView;

import java.lang.ref.WeakReference;

public class RoadScrollView extends HorizontalScrollView {

    private int mItemWidth = 200;
    private int mCurrentItem = 0;

    public RoadScrollView(Context context) {
        super(context);
        initData(context);
    }

    public RoadScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData(context);
    }

    public RoadScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initData(context);
    }

    private ScrollingListener mScrollingListener;
    private Interpolator mInterpolator;
    /**
     * True from the start of a gesture until finishScrolling runs, so onStarted fires once per
     * gesture.
     */
    private boolean isScrollingPerformed = false;
    private ScrollStopHandler mScrollStopHandler;
    /**
     * Set by setPosition, so the finish that follows reports isFirst and skips snapping.
     */
    private boolean mIsFirst = false;

    private void initData(Context context) {
        mInterpolator = new AccelerateInterpolator();
        mScrollStopHandler = new ScrollStopHandler(this);
    }

    public void setOnScrollingListener(ScrollingListener listener) {
        this.mScrollingListener = listener;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollingListener != null) {
            // Passes the horizontal change since the previous scroll event.
            mScrollingListener.onScroll(l - oldl);
        }
        startScrolling();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The stop check requires the view not to be pressed, so a held finger is never
            // reported as idle.
            setPressed(true);
            break;
        case MotionEvent.ACTION_UP:
            setPressed(false);
            break;
        }
        startScrolling();
        return super.onTouchEvent(ev);
    }

    public void setItemWidth(int width) {
        this.mItemWidth = width;
    }

    public void onScrollIdle() {
        finishScrolling();
    }

    public int getCurrentItem() {
        return this.mCurrentItem;
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            if (mScrollingListener != null) {
                mScrollingListener.onStarted();
            }
            mScrollStopHandler.sendStopCheckMessage();
            isScrollingPerformed = true;
        }
    }

    private void finishScrolling() {
        if (isScrollingPerformed) {
            // Rounds scrollX to the nearest slot boundary; the test below adds one when 2 *
            // scrollX >= 2 * item * width + 1. With width 200, scrollX 250 gives 1, then 2,
            // snapping to 300, while scrollX 150 stays at 1 and snaps to 100.
            mCurrentItem = ((getScrollX() + mItemWidth / 2) / mItemWidth);
            if (mIsFirst) {
                mCurrentItem++;
            } else {
                if ((getScrollX() - mCurrentItem * mItemWidth) >= (mCurrentItem * mItemWidth + 1 - getScrollX())) {
                    mCurrentItem++;
                }
            }
            // Items count from 1, so a scroll at the far left is reported as item 1 and snaps to
            // half a slot width.
            if (mCurrentItem == 0) {
                mCurrentItem++;
            }
            if (!mIsFirst) {
                // Snap so the current item is centered on its slot
                int position = mCurrentItem * mItemWidth - mItemWidth / 2;
                scrollSmooth(position);
            }

            if (mScrollingListener != null) {
                mScrollingListener.onFinished(mCurrentItem, mIsFirst);
            }
            // Both flags clear here, so the next touch or scroll starts a new gesture.
            mIsFirst = false;
            isScrollingPerformed = false;
        }
    }

    public float getInterpolation(float input) {
        return mInterpolator.getInterpolation(input);
    }

    public void scrollSmooth(int pos) {
        scrollSmooth(pos, 200);
    }

    public void scrollSmooth(int pos, int duration) {
        // Durations under 10 ms jump directly; otherwise the handler animates, and a new request
        // cancels the pending steps of one still running.
        if (duration < 10)
            scrollTo(pos, 0);
        else
            mScrollStopHandler.sendScrollMessage(pos, duration);
    }

    /**
     * After this scroll, the finish uses the rounded index plus one and does not snap.
     */
    public void setPosition(int position, int duration) {
        mIsFirst = true;
        scrollSmooth(position, duration);
    }

    public interface ScrollingListener {
        /**
         * Horizontal scroll event
         * 
         * @param distance
         */
        void onScroll(int distance);

        /**
         * Calls when scrolling right get start
         **/
        void onStarted();

        /**
         * Calls when scrolling get finished
         * 
         * @param position
         *            current item index
         * @param isFirst
         *            whether the scroll was started by setPosition
         **/
        void onFinished(int position, boolean isFirst);

        /**
         * Calls when HorizontalScrollView was reset, maybe calls when it stand
         * on the tight position
         */
        void onJustify();
    }

    public static class ScrollStopHandler extends Handler {
        /**
         * A pending message does not keep the view alive, and messages that arrive after the view
         * is gone are ignored.
         */
        private WeakReference<RoadScrollView> mView;
        private final static int HANDLE_STOP = 1;
        private final static int HANDLE_SCROLL = 2;
        private final static int HANDLE_SUB_SCROLL = 3;
        private int mLastX = 0;
        /**
         * Step counter of the running animation; -1 means none is running, which the stop check
         * needs before it reports idle.
         */
        private int mSubTimes = -1;
        private int mDistance = 0;
        private int mDuration = 1;
        private int mPosition = 0;
        private float mSpeed = 0;
        private int mWaitTime = 10;
        /**
         * Fraction of a pixel not yet scrolled, carried over between steps.
         */
        private float mOffset = 0;

        public ScrollStopHandler(RoadScrollView view) {
            mView = new WeakReference<RoadScrollView>(view);
        }

        public void sendStopCheckMessage() {
            this.sendEmptyMessage(HANDLE_STOP);
        }

        public void sendStopCheckMessageDelayed(int delayed) {
            this.sendEmptyMessageDelayed(HANDLE_STOP, delayed);
        }

        public void sendScrollMessage(int pos, int time) {
            Message msg = this.obtainMessage(HANDLE_SCROLL, pos, time);
            this.sendMessage(msg);
        }

        public void sendSubScrollMessage(int delayed) {
            this.sendEmptyMessageDelayed(HANDLE_SUB_SCROLL, delayed);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RoadScrollView view = mView.get();
            if (view != null)
                switch (msg.what) {
                case HANDLE_STOP:
                    if (view.getScrollX() == mLastX && !view.isPressed() && (mSubTimes == -1)) {
                        view.onScrollIdle();
                    } else {
                        mLastX = view.getScrollX();
                        this.sendStopCheckMessageDelayed(50);
                    }
                    break;
                case HANDLE_SCROLL:
                    removeMessages(HANDLE_SUB_SCROLL);
                    mPosition = msg.arg1;
                    mDuration = msg.arg2;
                    mDistance = mPosition - view.getScrollX();
                    if (mDistance != 0) {
                        mSubTimes = 0;
                        // With a distance of 100, a duration of 200 and a 10 ms wait, mSpeed is 2
                        // * 100 / 200 * 10 = 10.
                        mSpeed = 2 * (float) mDistance / (float) mDuration * mWaitTime;
                        sendSubScrollMessage(0);
                    }

                    break;
                case HANDLE_SUB_SCROLL:
                    mSubTimes++;
                    // Keeps the interpolator input at most 1 by falling back to halfway once the
                    // step count passes the duration.
                    if (mSubTimes > mDuration) {
                        mSubTimes = mDuration / 2;
                    }
                    float par = view.getInterpolation(Math.abs((float) mSubTimes / mDuration));
                    float nextOffset = mSpeed * par * mWaitTime;
                    mOffset += nextOffset;
                    // Offsets below one pixel build up and re-post with no delay, so mSubTimes
                    // counts steps rather than milliseconds.
                    if (Math.abs(mOffset) < 1) {
                        sendSubScrollMessage(0);
                    } else {
                        if (mDistance > 0) {
                            // scroll right
                            if (view.getScrollX() + nextOffset < mPosition && view.canScrollHorizontally(1)) {
                                view.scrollBy((int) mOffset, 0);
                                sendSubScrollMessage(mWaitTime);
                                mOffset -= (int) mOffset;
                            } else {
                                view.scrollTo(mPosition, 0);
                                mSubTimes = -1;
                                mOffset = 0;
                            }
                        } else {
                            // scroll left
                            if (view.getScrollX() + nextOffset > mPosition && view.getScrollX() > 0) {
                                view.scrollBy((int) mOffset, 0);
                                sendSubScrollMessage(mWaitTime);
                                mOffset -= (int) mOffset;
                            } else {
                                view.scrollTo(mPosition, 0);
                                mSubTimes = -1;
                                mOffset = 0;
                            }
                        }
                    }
                    break;
                }
        }
    }
}
