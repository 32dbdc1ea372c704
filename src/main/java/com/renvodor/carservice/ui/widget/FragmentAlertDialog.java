/*
 * Base dialog fragment that keeps its title, message and an optional positive Bundle in the
 * fragment arguments and reports button presses by tag. newInstance and subclasses call setTitle,
 * setMessage and setArguments, which all merge into one arguments Bundle. onCreateDialog reads
 * those keys and builds an OK/cancel alert. Subclasses replace onCreateDialog and supply their
 * content through the one-argument onCreateView. doPositiveClick and doNegativeClick send results
 * to the listener given to show(fm, tag, listener), or otherwise to a CommonFragmentActivity host.
 */
package com.renvodor.carservice.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.renvodor.carservice.ui.CommonFragmentActivity;

public class FragmentAlertDialog extends SherlockDialogFragment {
	/** Fragment Listener */
	protected AlertDialogListener mAlertDialogListener;
	/**
	 * Set in onAttach; onCreateDialog builds its AlertDialog.Builder with it.
	 */
	protected Context mContext;
	/**
	 * Holds the "positive" Bundle read from the arguments in onCreateDialog and passed unchanged
	 * to doPositiveClick. It is null when the fragment was made by the two-argument newInstance.
	 */
	protected Bundle mPositive;

	/**
	 * Both callbacks carry the fragment's tag, so one listener can tell several dialogs apart.
	 */
	public interface AlertDialogListener {
		/**
		 * positive response
		 * 
		 * @param tag
		 * @param bundle
		 */
		void onDialogPositive(String tag, Bundle bundle);

		/**
		 * negative response
		 * 
		 * @param tag
		 */
		void onDialogNegative(String tag);
	}

	static public FragmentAlertDialog newInstance(String title, String message) {
		// Passes a null positive Bundle.
		return newInstance(title, message, null);
	}

	static public FragmentAlertDialog newInstance(String title,
			String message, Bundle positive) {
		FragmentAlertDialog f = new FragmentAlertDialog();
		// Each setter merges into the same Bundle. setTitle creates it because a fresh fragment
		// has none, setMessage adds "message", and setArguments adds "positive", leaving all three
		// keys together.
		f.setTitle(title);
		f.setMessage(message);
		Bundle b = new Bundle();
		b.putBundle("positive", positive);
		f.setArguments(b);
		return f;
	}

	/**
	 * put value into bundle
	 * 
	 * @param title
	 */
	protected void setTitle(String title) {
		// Reuses any existing arguments, so calling setTitle after setArguments keeps the earlier
		// keys.
		Bundle bundle = getArguments();
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putString("title", title);
		super.setArguments(bundle);
	}

	protected void setMessage(String message) {
		Bundle bundle = getArguments();
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putString("message", message);
		super.setArguments(bundle);
	}

	/**
	 * Merges rather than replaces: keys in bundle are added to the existing arguments and
	 * overwrite keys with the same name. When there are no arguments yet, bundle itself becomes
	 * the arguments.
	 */
	public void setArguments(Bundle bundle) {
		Bundle b = getArguments();
		if (b == null) {
			b = bundle;
		} else {
			b.putAll(bundle);
		}
		super.setArguments(b);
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

	/**
	 * Returns no view here; subclasses override it to supply the dialog body and call it from
	 * their own onCreateDialog.
	 */
	protected View onCreateView(LayoutInflater inflater) {
		return null;
	}

	/**
	 * show dialog
	 * 
	 * @param fm
	 * @param tag
	 * @param listener
	 */
	public void show(FragmentManager fm, String tag,
			AlertDialogListener listener) {
		// The listener is stored before the fragment is shown, so it is in place when a button
		// fires.
		mAlertDialogListener = listener;
		super.show(fm, tag);
	}

	/**
	 * @see com.actionbarsherlock.app.SherlockDialogFragment#show(android.support.v4.app.FragmentTransaction
	 *      ,java.lang.String)
	 */
	public int show(FragmentTransaction ft, String tag) {
		return 0;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		mPositive = getArguments().getBundle("positive");

		// Either value may be null, since newInstance stores whatever it was given.
		builder.setTitle(title);
		builder.setMessage(message);

		return builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						doPositiveClick(mPositive);
					}
				}).setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						doNegativeClick();
					}
				}).create();
	}

	protected void doPositiveClick(Bundle bundle) {
		FragmentActivity activity = getActivity();
		// A listener given to show hears the click; without one only a CommonFragmentActivity
		// host is told.
		if (mAlertDialogListener != null) {
			mAlertDialogListener.onDialogPositive(getTag(), bundle);
		} else if (activity instanceof CommonFragmentActivity) {
			((CommonFragmentActivity) activity).onPositiveClick(getTag(),
					bundle);
		}
	}

	protected void doNegativeClick() {
		// Routes the same way as doPositiveClick, but the callbacks carry only the tag.
		FragmentActivity activity = getActivity();
		if (mAlertDialogListener != null) {
			mAlertDialogListener.onDialogNegative(getTag());
		} else if (activity instanceof CommonFragmentActivity) {
			((CommonFragmentActivity) activity).onNegativeClick(getTag());
		}
	}
}
