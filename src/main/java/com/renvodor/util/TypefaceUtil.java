/*
 * Applies a typeface to a view, or to every text view nested anywhere inside a view group, and
 * sets fake bold on a text view's paint.
 */
package com.renvodor.util;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TypefaceUtil {
	
	/**
	 * Must be assigned before setDigitalFonts is called; while it is null, that call changes
	 * nothing.
	 */
	public static Typeface mDigitalTypeface;
	
	public static void setDigitalFonts(View v) {
		setFonts(v, mDigitalTypeface);
	}
	
	public static void setFonts(View v, Typeface font) {
		if (font != null) {
			if (v instanceof TextView) {
				((TextView) v).setTypeface(font);
			} else if (v instanceof Button) {
				((Button) v).setTypeface(font);
			} else if (v instanceof EditText) {
				((EditText) v).setTypeface(font);
			} else if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				// Recursing reaches text views in nested groups at any depth.
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					setFonts(child, font);
				}
			}
		}
	}
	
	public static void setFontBold(TextView v) {
		v.getPaint().setFakeBoldText(true);
	}
}
