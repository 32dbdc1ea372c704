/*
 * Builds a static catalogue of car brands from string-array resources and loads a brand's logo
 * bitmap from the app assets by name. Constructing an instance stores the context and appends one
 * entry per array item, grouped by letter; getBrandImage then scans that list, so it returns null
 * until a constructor has run. The context and the list are both static, so every construction
 * appends to the same list and replaces the stored context.
 */
package com.renvodor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvodor.carservice.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CarBrandUtil {
	/**
	 * Set only by the constructor; getBrandImage needs it to reach the asset manager and returns
	 * null while it is unset.
	 */
	private static Context mContext;

	/**
	 * Public and mutable; entries keep constructor order, letter by letter, then array position
	 * within each letter.
	 */
	public static List<CarBrand> mBrandList = new ArrayList<CarBrandUtil.CarBrand>();
	
	/**
	 * Returns the logo of the first entry whose name equals the argument exactly, or null when no
	 * context is stored, no entry matches, or every matching asset fails to open.
	 */
	public static Bitmap getBrandImage(String name) {
		Bitmap bitmap = null;
		if (mContext != null) {
			BitmapFactory.Options opt = new  BitmapFactory.Options();
			// RGB_565 stores two bytes per pixel instead of four and drops alpha.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;   
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			for (CarBrand brand : mBrandList) {
				if (brand.mName.equals(name)) {
					try {
						InputStream in = mContext.getAssets().open(brand.mPath);
						// decodeStream returns null for an unreadable image, and that null is
						// returned as-is without trying later entries.
						bitmap = BitmapFactory.decodeStream(in, null, opt);
						in.close();
						// Returning here stops the scan, so a later entry with the same name is
						// only tried when this asset fails to open.
						return bitmap;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * One brand: its letter group, its display name from the resource array, and the asset path of
	 * its logo.
	 */
	public static class CarBrand {
		public CarBrand(String index, String name, String path) {
			mIndex = index;
			mName = name;
			mPath = path;
		}
		public final String mIndex;
		public final String mName;
		public final String mPath;
	}
	
	/**
	 * Each letter block reads one array and appends entries whose asset number is the one-based
	 * position in that array, so resource order and file numbering must stay aligned.
	 */
	public CarBrandUtil(Context context) {
		mContext = context;
		String[] str;
		String path;
		CarBrand brand;
		
		// getStringArray throws if the resource id is missing, aborting construction after earlier
		// letters were already appended.
		str = context.getResources().getStringArray(R.array.A1);
		
		// An empty array skips the loop, adding nothing for this letter.
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				// For the third name in the A1 array, i is 2, so the path is brand/A3.png.
				path = new StringBuffer("brand/A").append((i + 1)).append(".png").toString();
				brand = new CarBrand("A", str[i], path);
				mBrandList.add(brand);
			}
		}
		
		str = context.getResources().getStringArray(R.array.B1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/B").append((i + 1)).append(".png").toString();
				brand = new CarBrand("B", str[i], path);
				mBrandList.add(brand);
			}
		}
		
		str = context.getResources().getStringArray(R.array.C1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/C").append((i + 1)).append(".png").toString();
				brand = new CarBrand("C", str[i], path);
				mBrandList.add(brand);
			}
		}

		
		str = context.getResources().getStringArray(R.array.D1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/D").append((i + 1)).append(".png").toString();
				brand = new CarBrand("D", str[i], path);
				mBrandList.add(brand);
			}
		}

		// No E array is read; the letters covered are A to D, F to H, J to O, Q, R, S, W, X, Y and
		// Z.
		str = context.getResources().getStringArray(R.array.F1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/F").append((i + 1)).append(".png").toString();
				brand = new CarBrand("F", str[i], path);
				mBrandList.add(brand);
			}
		}

		str = context.getResources().getStringArray(R.array.G1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/G").append((i + 1)).append(".png").toString();
				brand = new CarBrand("G", str[i], path);
				mBrandList.add(brand);
			}
		}

		str = context.getResources().getStringArray(R.array.H1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/H").append((i + 1)).append(".png").toString();
				brand = new CarBrand("H", str[i], path);
				mBrandList.add(brand);
			}
		}

		str = context.getResources().getStringArray(R.array.J1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/J").append((i + 1)).append(".png").toString();
				brand = new CarBrand("J", str[i], path);
				mBrandList.add(brand);
			}
		}

		str = context.getResources().getStringArray(R.array.K1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/K").append((i + 1)).append(".png").toString();
				brand = new CarBrand("K", str[i], path);
				mBrandList.add(brand);
			}
		}
		
		str = context.getResources().getStringArray(R.array.L1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/L").append((i + 1)).append(".png").toString();
				brand = new CarBrand("L", str[i], path);
				mBrandList.add(brand);
			}
		}

		str = context.getResources().getStringArray(R.array.M1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/M").append((i + 1)).append(".png").toString();
				brand = new CarBrand("M", str[i], path);
				mBrandList.add(brand);
			}
		}

		str = context.getResources().getStringArray(R.array.N1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/N").append((i + 1)).append(".png").toString();
				brand = new CarBrand("N", str[i], path);
				mBrandList.add(brand);
			}
		}

		str = context.getResources().getStringArray(R.array.O1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/O").append((i + 1)).append(".png").toString();
				brand = new CarBrand("O", str[i], path);
				mBrandList.add(brand);
			}
		}

		str = context.getResources().getStringArray(R.array.Q1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/Q").append((i + 1)).append(".png").toString();
				brand = new CarBrand("Q", str[i], path);
				mBrandList.add(brand);
			}
		}

		str = context.getResources().getStringArray(R.array.R1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/R").append((i + 1)).append(".png").toString();
				brand = new CarBrand("R", str[i], path);
				mBrandList.add(brand);
			}
		}

		str = context.getResources().getStringArray(R.array.S1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/S").append((i + 1)).append(".png").toString();
				brand = new CarBrand("S", str[i], path);
				mBrandList.add(brand);
			}
		}

		str = context.getResources().getStringArray(R.array.W1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/W").append((i + 1)).append(".png").toString();
				brand = new CarBrand("W", str[i], path);
				mBrandList.add(brand);
			}
		}

		str = context.getResources().getStringArray(R.array.X1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/X").append((i + 1)).append(".png").toString();
				brand = new CarBrand("X", str[i], path);
				mBrandList.add(brand);
			}
		}

		str = context.getResources().getStringArray(R.array.Y1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/Y").append((i + 1)).append(".png").toString();
				brand = new CarBrand("Y", str[i], path);
				mBrandList.add(brand);
			}
		}

		// Z is the last block, so Z entries end the list and are scanned last by getBrandImage.
		str = context.getResources().getStringArray(R.array.Z1);
		
		if (str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				path = new StringBuffer("brand/Z").append((i + 1)).append(".png").toString();
				brand = new CarBrand("Z", str[i], path);
				mBrandList.add(brand);
			}
		}
	}
}
