/*
 * Shows the user's badge count and a grid of badges fetched over RPC. onCreateView builds an empty
 * list and an adapter that reads it, onActivityCreated fills the count text from the application's
 * car state and starts queryHuizhang, and the onHuizhang callback copies the results into that
 * same list and refreshes the grid. Each grid cell loads its picture from the app assets under
 * trophy/, choosing an unreached or earned image by the badge's progress.
 */
package com.renvodor.carservice.ui.personal;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.common.HuizhangInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FragmentHuizhang extends CommonRPCFragment implements AdapterView.OnItemClickListener{
	private TextView mHuizhangNumber;
	
	private GridView mGridView;
	
	private HuizhangAdapter mHuizhangAdapter;
	/**
	 * Shared with HuizhangAdapter, which reads its size and entries directly, so it is changed in
	 * place and never reassigned after creation.
	 */
	private List<HuizhangInfo> mHuizhangList;
	public static FragmentHuizhang newInstance(String title) {
		FragmentHuizhang f = new FragmentHuizhang();
		f.setTitle(title);
		return f;
	}
	
	public FragmentHuizhang() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fresh, empty list per view creation keeps the grid empty until the query result is
		// delivered.
		mHuizhangList = new ArrayList<HuizhangInfo>();
		View view  = inflater.inflate(R.layout.huizhang_list, container, false);
		mHuizhangNumber = (TextView) view.findViewById(R.id.huizhangNumber);
		mGridView = (GridView) view.findViewById(R.id.grid);
		mGridView.setOnItemClickListener(this);
		mHuizhangAdapter = new HuizhangAdapter();
		mGridView.setAdapter(mHuizhangAdapter);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mHuizhangNumber.setText("您已获得" + RenvodorApplication.getInstance()
				.mCarState.mHuizhang + "徽章");
		// The result is delivered to onHuizhang.
		mSimpleRPC.queryHuizhang();
	}
	
	
	@Override
	public void onHuizhang(List<HuizhangInfo> huizhang){
		// Clearing and adding, rather than assigning a new list, keeps the adapter reading the
		// same list object.
		mHuizhangList.clear();
		mHuizhangList.addAll(huizhang);
		mHuizhangAdapter.notifyDataSetChanged();
	}
	
	public void setAssetImage(ImageView view,String name) {
		AssetManager assets = mContext.getAssets();
		InputStream is = null;
		// If opening fails, the stack trace is printed and is stays null when handed to the
		// decoder.
		try {
			is = assets.open("trophy/"+name);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		// The stream is closed only if it was opened; a failure to close is printed and otherwise
		// ignored.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		view.setImageBitmap(bitmap);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	
	class HuizhangAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		public HuizhangAdapter(){
			
		}

		@Override
		public int getCount() {
			return mHuizhangList.size();
		}
		
		@Override
		public Object getItem(int location) {
			// No item object or id is supplied; getView reads mHuizhangList by position itself.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call; convertView is not reused.
			View view  = getActivity().getLayoutInflater().inflate(R.layout.huizhang_item, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.huizhang);
			TextView nameView = (TextView) view.findViewById(R.id.huizhangName);
			TextView detailView  = (TextView) view.findViewById(R.id.huizhangDetail);
			TextView coinView = (TextView) view.findViewById(R.id.huizhangCoin);
			
			HuizhangInfo data = mHuizhangList.get(position);
			// Progress below 100 counts as not yet earned and picks the image by type index, e.g.
			// type 3 gives trophies_unreach_3.png; otherwise the badge index is used, e.g. 5 gives
			// trophies_5.png.
			if (data.huizhangProgress< 100){
				setAssetImage(imageView,"trophies_unreach_"+data.huizhangTypeIndex+ ".png");
			}else{
				setAssetImage(imageView,"trophies_"+data.huizhangIndex+ ".png");
			}
			nameView.setText(data.huizhangName);
			detailView.setText(data.huizhangDetail);
			coinView.setText("获得"+data.huizhangCoin + "积分");
			
			return view;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			
		}
		

		
	}
	
	

}
