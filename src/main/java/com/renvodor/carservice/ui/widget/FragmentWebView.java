/*
 * Shows a web page in a WebView with back, forward and refresh buttons, a share action and
 * tap-to-call for tel links. newInstance stores the title, the URL and an auth flag. onCreate
 * makes the two client objects, and onCreateView attaches them and loads the URL, adding an
 * Authorization header from AppUser when the flag is set. ProgressListener keeps the progress bar,
 * the refresh button and the arrow icons in step with loading. ErrorListener sends tel links to a
 * confirmation dialog, whose positive click arrives in doPositiveClick under the tag "alert".
 */
package com.renvodor.carservice.ui.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonSubFragment;
import com.renvodor.entity.AppConfig;
import com.renvodor.entity.AppUser;

import java.util.HashMap;
import java.util.Map;

public class FragmentWebView extends CommonSubFragment implements View.OnClickListener {
	private WebView mWebView;
	private WebChromeClient mWebChromeClient;
	private WebViewClient mWebViewClient;

	public ImageView mBackward;
	public ImageView mForward;
	public ImageView mRefresh;
	
	public String mURL;
	private boolean mIsAuth;

	public static FragmentWebView newInstance(String title, String url, boolean isAuth) {
		FragmentWebView f = new FragmentWebView();
		f.setTitle(title);

		Bundle args = new Bundle();
		args.putString("url", url);
		args.putBoolean("auth", isAuth);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here, before onCreateView attaches them to the WebView.
		mWebChromeClient = new ProgressListener();
		mWebViewClient = new ErrorListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custom_webview, container, false);
		
		mWebView = (WebView) view.findViewById(R.id.myWebView);
		mBackward = (ImageView) view.findViewById(R.id.goBackward);
		mForward = (ImageView) view.findViewById(R.id.goForward);
		mRefresh = (ImageView) view.findViewById(R.id.refresh);
		
		mBackward.setOnClickListener(this);
		mForward.setOnClickListener(this);
		mRefresh.setOnClickListener(this);
		
		Bundle args = getArguments();
		if (args != null) {
			mURL = args.getString("url");
			mIsAuth = args.getBoolean("auth");
		}

		// Without a URL nothing is loaded and the clients are never attached, so progress updates
		// do not run.
		if (mURL != null) {
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebChromeClient(mWebChromeClient);
			mWebView.setWebViewClient(mWebViewClient);

			if (mIsAuth) {
				Map<String, String> headers = new HashMap<String, String>();
				// The header goes only with this first load; links followed later through
				// shouldOverrideUrlLoading are loaded without it.
				headers.put("Authorization", AppUser.mAccessToken);
				mWebView.loadUrl(mURL, headers);
			} else {
				mWebView.loadUrl(mURL);
			}
		}

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mWebView != null) {
			// Stops any network loading when the fragment is paused.
			mWebView.stopLoading();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// A single share icon with an empty title; onOptionsItemSelected does not check which item
		// was picked.
		MenuItem item = menu.add("");
		item.setIcon(R.drawable.icon_share);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Captures the fragment's current view as a bitmap to use for the share thumbnail.
		View v = getView();
		
		v.setDrawingCacheEnabled(true);
		Bitmap bm = v.getDrawingCache();

		// Drops the query string before sharing, so "page?id=7" is shared as "page". mURL must be
		// non-null here.
		int index = mURL.indexOf('?');
		if (index >= 0) {
			String trim = mURL.substring(0, index);
			Log.d("URL", "URL:" + trim);
			
			FragmentAlertShare.newWebInstance(trim, AppConfig.mApkName, 
					AppConfig.mShareDescription, bm).show(getSupportFragmentManager(), "share");			
		} else {
			FragmentAlertShare.newWebInstance(mURL, AppConfig.mApkName, 
					AppConfig.mShareDescription, bm).show(getSupportFragmentManager(), "share");	
		}
		
		return true;
	}
	
	@Override
	public void doPositiveClick(String tag, Bundle args) {
		if (tag != null && args != null) {
			if (tag.equals("alert")) {// 用户已确认拨打
				// 直接拨打电话
				if (args != null) {
					// This is the Uri that shouldOverrideUrlLoading put in. ACTION_CALL dials at
					// once, so it needs the phone call permission.
					Uri uri = (Uri) args.get("uri");
					Intent intent = new Intent();
					intent.setAction("android.intent.action.CALL");
					intent.setData(uri);
					startActivity(intent);
				}
			}
		}
	}

	class ProgressListener extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (isVisible()) {
				// WebView progress runs from 0 to 100, while the window progress bar runs from 0
				// to 10000, so 45 becomes 4500.
				setSupportProgress(newProgress * 100);
			}

			// Refresh is shown only once a page has finished loading.
			if (newProgress >= 100) {
				mRefresh.setVisibility(View.VISIBLE);
			} else if (newProgress >= 0) {
				mRefresh.setVisibility(View.INVISIBLE);
			}
			
			// Arrow icons swap between two drawables as the back and forward history changes.
			if (mWebView.canGoBack()) {
				mBackward.setImageResource(R.drawable.left_1);
			} else {
				mBackward.setImageResource(R.drawable.left_2);
			}

			if (mWebView.canGoForward()) {
				mForward.setImageResource(R.drawable.right_1);
			} else {
				mForward.setImageResource(R.drawable.right_2);
			}
		}
	}

	class ErrorListener extends WebViewClient {
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			System.out.println("url:" + url);
			Uri uri = Uri.parse(url);
			// A tel link opens a confirmation dialog tagged "alert" that carries the parsed Uri,
			// with the "tel:" prefix stripped for the message. Any other URL loads in this same
			// WebView. Returning true stops the WebView from handling the link itself.
			if (uri.getScheme().equalsIgnoreCase("tel")) {
				Bundle args = new Bundle();
				args.putParcelable("uri", uri);
				FragmentAlertDialog.newInstance("拨打电话", 
						"确定拨打电话:" + url.replace("tel:", ""), args).show(getSupportFragmentManager(), "alert");
			} else {
				view.loadUrl(url);
			}
			
			return true;
		}
		
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Pages with certificate errors are not loaded.
			handler.cancel();
		}
		
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// HTTP authentication challenges are refused without prompting.
			handler.cancel();
		}
		
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// Answers a repost prompt by not resending the form data.
			dontResend.sendToTarget();
		}
	}

	@Override
	public void onClick(View v) {
		// Back and forward act only when the history allows; refresh reloads the current page.
		switch (v.getId()) {
		case R.id.goBackward:
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
			break;
		case R.id.goForward:
			if (mWebView.canGoForward()) {
				mWebView.goForward();
			}
			break;
		case R.id.refresh:
			mWebView.reload();
			break;
		default:
			break;
		}
	}
}
