/*
 * Lets the user enter a hardware serial number and bind it through the shared RPC client. The text
 * field gets the watcher created in onCreate, the action bar shows a single bind item, and
 * selecting it checks the serial, hides the keyboard and sends the bind request. A successful
 * response pops this fragment off the back stack.
 */
package com.renvodor.carservice.ui.personal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.adapter.TextWatcherAdapter;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;

public class FragmentBindHardware extends CommonRPCFragment {
	
	private EditText mSerialEditText;
	private TextWatcherAdapter mTextWatcher;
	
	public static FragmentBindHardware newInstance(String title){
		FragmentBindHardware f = new FragmentBindHardware();
		f.setTitle(title);
		return f;
	}
	
	public FragmentBindHardware(){
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate so the same watcher instance is attached each time the view is
		// rebuilt in onCreateView.
		mTextWatcher = new TextWatcherAdapter();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view  = inflater.inflate(R.layout.module_bindhardware, container, false);
		mSerialEditText = (EditText) view.findViewById(R.id.serialnum);
		mSerialEditText.addTextChangedListener(mTextWatcher);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items contributed by other fragments so only the bind action appears.
		menu.clear();
		menu.add("绑定").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any selected item is treated as the bind action, since only one is added.
		String serial = mSerialEditText.getText().toString();
		// Exactly eight characters are required; anything else, including empty input, shows an
		// alert and sends nothing.
		if (serial != null && serial.length() == 8){
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is dismissed only when the input method reports it is active.
			if (imm.isActive()){
				imm.hideSoftInputFromWindow(mSerialEditText.getApplicationWindowToken(),0);
			}
			mSimpleRPC.bindHardware(serial);
		}else{
			alertMessage("序列号为8位");
		}
		return true;
	}
	
	@Override
	public void onResponseOK() {
		popBackStack();
	}
	
	

}
