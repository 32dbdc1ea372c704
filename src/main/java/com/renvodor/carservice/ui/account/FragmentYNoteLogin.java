/*
 * Shows a sign-in page for the YNote service inside a WebView and finishes the OAuth exchange
 * through the shared YNoteRPC instance. Without a given URL, the fragment asks YNoteRPC for the
 * authorization URL and onResponse loads it. ErrorListener watches each navigation: on the
 * callback path it takes oauth_token and oauth_verifier and asks for the access token. A token
 * reply either pops back to the previous screen in bind mode or opens the main activity. Errors
 * from the RPC are shown in a child alert dialog, and each callback first checks isAdded().
 */
package com.renvodor.carservice.ui.account;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvodor.carservice.R;
import com.renvodor.carservice.ui.CommonRPCFragment;
import com.renvodor.carservice.ui.main.ActivityMain;
import com.renvodor.carservice.ui.widget.FragmentAlertMessage;
import com.renvodor.open.YNote.YNoteBaseRPC;
import com.renvodor.open.YNote.YNoteException;
import com.renvodor.open.YNote.YNoteRPC;

public class FragmentYNoteLogin extends CommonRPCFragment implements YNoteBaseRPC.YNoteRPCCallback,
        View.OnTouchListener {
    private WebView mWebView;
    private WebViewClient mWebViewClient;
    private WebChromeClient mWebChromeClient;
    private boolean mBind = false;
    private String mUrl;

    public static FragmentYNoteLogin newInstance(String title) {
        // Uses login mode, which differs from bind mode in what happens after the token arrives.
        return newInstance(title, false);
    }

    public static FragmentYNoteLogin newInstance(String title, boolean bind) {
        FragmentYNoteLogin f = new FragmentYNoteLogin();
        f.setTitle(title);
        Bundle args = new Bundle();
        args.putBoolean("bind", bind);
        f.setArguments(args);
        return f;
    }

    /**
     * Leaves "bind" absent, so getBoolean reads false and this variant behaves like login mode.
     */
    public static FragmentYNoteLogin newInstance(String title, String url) {
        FragmentYNoteLogin f = new FragmentYNoteLogin();
        f.setTitle(title);
        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebChromeClient = new ProgressListener();
        mWebViewClient = new ErrorListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Bundle args = getArguments();
        if (args != null) {
            // Every factory sets arguments, and "url" is null except in the URL variant; that null
            // is what makes onActivityCreated ask for the authorization URL.
            mBind = args.getBoolean("bind");
            mUrl = args.getString("url");
        }

        mWebView = (WebView) inflater.inflate(R.layout.widget_webview, container, false);
        CookieManager manager = CookieManager.getInstance();
        // Removes all cookies so the sign-in page starts without a session left from an earlier
        // visit.
        manager.removeAllCookie();
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setOnTouchListener(this);

        return mWebView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);

        mWebView.requestFocusFromTouch();

        // A page given on creation is shown as is; otherwise the authorization page is asked for.
        if (mUrl != null) {
            mWebView.loadUrl(mUrl);
        } else {
            YNoteRPC.getInstance().setCallback(this).getAuthorizationURL();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared YNoteRPC lets go of this fragment; a call already pending still answers it.
        YNoteRPC.getInstance().setCallback(null);
    }

    @Override
    public void onRequest() {
        // The progress indicator stays on from onRequest until onResponse turns it off.
        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void onResponse() {
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void doPositiveClick(String tag, Bundle args) {
        // In bind mode, a positive click closes this screen and returns to the caller; in login
        // mode it does nothing.
        if (mBind) {
            popBackStack();
        }
    }

    @Override
    public void onRPCFault(YNoteException fault) {
        // A call that was pending when the fragment was left answers it all the same.
        if (!isAdded()) return;
        FragmentAlertMessage.newInstance(fault.getMessage()).show(getChildFragmentManager(), "message");
    }

    @Override
    public void onRPCException(Exception e) {
        if (!isAdded()) return;
        FragmentAlertMessage.newInstance(e.getMessage()).show(getChildFragmentManager(), "message");
    }

    @Override
    public void onResponse(int method, Object obj) {
        if (!isAdded()) return;
        switch (method) {
            // authorization URL received
            case YNoteRPC.METHOD_REQUEST_TOKEN:
                // obj carries the authorization page address as text, which is loaded into the
                // same WebView.
                mWebView.loadUrl(obj.toString());
                break;

            // access token received
            case YNoteRPC.METHOD_GET_TOKEN:
                if (mBind) {
                    popBackStack();
                } else {
                    Intent intent = new Intent(getActivity(), ActivityMain.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    getActivity().finish();
                }
                break;

            default:
                break;
        }
    }

    class ProgressListener extends  WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // WebView reports progress from 0 to 100, which is scaled into the window progress
            // range of 0 to 10000; for example, 45 becomes 4500.
            if (isVisible())
                setSupportProgress(progress * 100);
        }
    }

    class ErrorListener extends  WebViewClient {

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String oauthToken = null;
            String oauthVerifier = null;
            Uri uri = Uri.parse(url);

            oauthToken = uri.getQueryParameter("oauth_token");
            oauthVerifier = uri.getQueryParameter("oauth_verifier");
            // Matches the last path segment against CALLBACK_URL, so any host or prefix ending in
            // that segment counts as the callback.
            if (YNoteRPC.CALLBACK_URL.equals(uri.getLastPathSegment())) {
                // The callback page itself is never loaded; its query values go straight to
                // getAccessToken, and the reply arrives as METHOD_GET_TOKEN.
                YNoteRPC.getInstance().setCallback(FragmentYNoteLogin.this).getAccessToken(oauthToken, oauthVerifier, mBind);
            } else {
                view.loadUrl(url);
            }
            // Returning true keeps WebView from loading on its own, since every URL is either
            // handed to YNoteRPC or loaded by the call above.
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Stops loading any page whose certificate fails to verify instead of going on.
            handler.cancel();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // On a press or release, the WebView takes focus if it lacks it, so fields in the
                // page can get keyboard input.
                if (!mWebView.hasFocus()) {
                    mWebView.requestFocus();
                }
                break;
        }
        // Returns false so the WebView still handles the touch itself.
        return false;
    }
}
