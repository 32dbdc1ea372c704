/*
 * Handler that applies invalidate, touch and visibility requests to one View on the handler's
 * thread. Callers build a message with an obtain helper, which fills what, arg1 and obj in the
 * form handleMessage reads, and then send it. The view is held weakly, so queued messages do not
 * keep it alive.
 */
package com.renvodor;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class ViewHandler extends Handler {
	
	public static final int MESSAGE_INVALIDATE = 0x1;
	
	public static final int MESSAGE_MOTIONEVENT = 0x2;
	
	public static final int MESSAGE_VISIBILITY = 0x3;
	
	/**
	 * Weak so a pending message cannot hold the view in memory after it is discarded.
	 */
	WeakReference<View> mView;
	
	public ViewHandler(View view) {
		mView = new WeakReference<View>(view);
	}
	
	public Message obtainInvalidateMessage() {
		return Message.obtain(this, MESSAGE_INVALIDATE);
	}

	public Message obtainMotionEventMessage(MotionEvent event) {
		// arg1 carries the event's action, which handleMessage sets on the event again.
		return Message.obtain(this, MESSAGE_MOTIONEVENT, event.getAction(), 0, event);
	}
	
	public Message obtainVisibilityMessage(int visibility) {
		// arg1 holds the visibility constant that handleMessage passes to setVisibility, and obj
		// stays null.
		return Message.obtain(this, MESSAGE_VISIBILITY, visibility, 0, null);
	}

	@Override
	public void handleMessage(Message msg) {
		View view = mView.get();
		Object obj = msg.obj;
		
		// Once the view has been collected, every message is dropped without effect.
		if (view != null) {
			switch (msg.what) {
			case MESSAGE_INVALIDATE:
				view.invalidate();
				break;
			
			case MESSAGE_MOTIONEVENT:
				if (obj != null) {
					MotionEvent event = (MotionEvent) obj;
					// The event's action is set from arg1 before dispatch.
					event.setAction(msg.arg1);
					view.dispatchTouchEvent(event);
				}
				break;
			case MESSAGE_VISIBILITY:
				view.setVisibility(msg.arg1);
				break;
				
			default:
				break;
			}
		}
		super.handleMessage(msg);
	}
}
