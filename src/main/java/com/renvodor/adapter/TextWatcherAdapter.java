/*
 * Rewrites an editable's text in place after each change, keyed by the mode chosen at construction
 * with HARDWARESERIAL as the default. CHAR_UPPER, HARDWARESERIAL and VIN delete anything that is
 * not an ASCII letter or digit and uppercase lowercase letters. CARNO uppercases lowercase ASCII
 * letters and keeps all other characters. Any other mode leaves the text as typed.
 */
package com.renvodor.adapter;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Locale;

public class TextWatcherAdapter implements TextWatcher {
	public static final int CHAR_UPPER = 0x1;
	public static final int HARDWARESERIAL = 0x2;
	public static final int VIN = 0x3;
	public static final int CARNO = 0x4;
	
	private int mMode = HARDWARESERIAL;
	
	public TextWatcherAdapter() {
		
	}
	
	public TextWatcherAdapter(int mode) {
		mMode = mode;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable edt) {
        String text = edt.toString();

        // Empty text needs no rewrite.
        if (edt.length() < 1) {
        	return;
        } else {
        	switch (mMode) {
			case CHAR_UPPER:
			case HARDWARESERIAL:
			case VIN:
		        for (int i = 0; i < text.length(); i++) {
		            int ch = text.charAt(i);
		            // The index appended here lies past position i, so the replace call copies
		            // only the uppercased character at i.
		            String tem = text + i;
		            // 48 to 57 are ASCII digits, 65 to 90 uppercase letters and 97 to 122
		            // lowercase letters.
		            if ((ch < 48 || ch > 57) && (ch < 65 || ch > 90)) {
		                // capitalize letters, only letters and numbers are kept
		                if (ch < 97 || ch > 122) {
		                    edt.delete(i, i + 1);
		                    // A delete shifts later indices, so the whole text is checked again
		                    // from the start and this loop stops. For "a-1", 'a' becomes 'A', then
		                    // '-' is deleted and "A1" is rechecked.
		                    afterTextChanged(edt);
		                    break;
		                } else {
		                	// Replacing a character fires this watcher again, which checks the
		                	// text once more, so the loop goes on over the text as it is now.
		                	edt.replace(i, i + 1, tem.toUpperCase(Locale.US), i, i + 1);
		                	text = edt.toString();
		                }
		            }
		        }
				break;
			case CARNO:
				for (int i = 0; i < text.length(); i++) {
		            int ch = text.charAt(i);
		            // Unlike the modes above, CARNO never deletes anything and only uppercases.
		            String tem = text + i;
		            if ((ch < 48 || ch > 57) && (ch < 65 || ch > 90)) {
		                // capitalize lowercase letters, other characters are kept
		                if (ch >= 97 && ch <= 122) {
	                    	edt.replace(i, i + 1, tem.toUpperCase(Locale.US), i, i + 1);
	                    }
		           }
				}
				break;
			default:
				break;
			}
        }
	}

}
