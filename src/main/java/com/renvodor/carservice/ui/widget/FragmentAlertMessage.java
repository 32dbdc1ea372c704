/*
 * Shows a confirmation dialog whose title is the message passed to newInstance. Its only button
 * calls doPositiveClick with an empty bundle, so a receiver learns only that the message was
 * acknowledged.
 */
package com.renvodor.carservice.ui.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class FragmentAlertMessage extends FragmentAlertDialog {
	

	public static FragmentAlertMessage newInstance(String message) {
		FragmentAlertMessage f = new FragmentAlertMessage();

		Bundle args = new Bundle();
		args.putString("message", message);

		f.setArguments(args);

		return f;
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	@SuppressLint("InlinedApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String message = getArguments().getString("message");
		
		System.out.println("Dialog #: using style getNameForNum(mNum)");
		
		// The message is used as the dialog title rather than as body text.
		return new AlertDialog.Builder(getActivity()).setTitle(message)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				doPositiveClick(new Bundle());
			}
		}).create();
	}
}
