/*
 * Runs the OAuth sign-in flow for a note account and turns the result into either an app login or
 * an account bind. A static YNoteClient holds the OAuth state. The constructor fills it from saved
 * preferences and records itself as the instance getInstance returns. getAuthorizationURL and
 * getAccessToken pass a method id and arguments to the inherited call, and executeRPC switches on
 * that id. The request-token step replaces the client and asks for a request token. The
 * access-token step exchanges the verifier, then either binds the account or logs in on the app
 * server and then on the CRM server.
 */
package com.renvodor.open.YNote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvodor.RenvodorApplication;
import com.renvodor.common.UserInfo;
import com.renvodor.entity.AppConfig;
import com.renvodor.entity.AppUser;
import com.renvodor.rpc.SimpleRPC;

import java.util.Map;

import net.oauth.OAuthAccessor;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

public class YNoteRPC extends YNoteBaseRPC
{
	private static final String TAG = "YNoteRPC";
	/**
	 * Method ids that executeRPC switches on; any other id falls to default and returns null.
	 */
	public static final int METHOD_REQUEST_TOKEN = 1;
	public static final int METHOD_GET_TOKEN = 2;

	public static final String CALLBACK_URL = "ynote-callback.example";
	private Context mContext;
	
	/**
	 * Three-second socket and connect timeouts, given in milliseconds.
	 */
	protected static final RequestConfig mRequestConfig = RequestConfig
			.custom().setSocketTimeout(3000).setConnectTimeout(3000).build();
	
	protected static final HttpClient mHttpClient = new DefaultHttpClient();

	private static XMLRPCClient mXMLRPCClient;

	/**
	 * Shared across instances and replaced both by resetClient and by each request-token step, so
	 * the access-token step works on whichever client was set last.
	 */
	public static YNoteClient mYNoteClient;
	private static YNoteRPC mYNoteRPC = null;

	/**
	 * Returns the most recently constructed instance, or null if none has been built yet.
	 */
	public static YNoteRPC getInstance()
	{
		return mYNoteRPC;
	}
	
	public void resetClient()
	{
		mYNoteClient = new YNoteClient();
	}

	public YNoteRPC(Context ctx)
	{
		super();
		this.mContext = ctx;
		mYNoteClient = new YNoteClient();
		SharedPreferences preferences = mContext.getSharedPreferences(
				"YNoteOAuth", Context.MODE_PRIVATE);
		// Both values are null when nothing was saved, and that null pair is still passed to
		// setAccessToken.
		String accessToken = preferences.getString("accessToken", null);
		String tokenSecret = preferences.getString("tokenSecret", null);
		mYNoteClient.setAccessToken(accessToken, tokenSecret);

		Log.i(TAG, "accessToken present:" + (accessToken != null) + ", tokenSecret present:" + (tokenSecret != null));
		mYNoteRPC = this;
	}

	public YNoteRPC setCallback(YNoteRPCCallback callback)
	{
		super.setResponseCallback(callback);
		return this;
	}

	// 执行RPC操作
	@Override
	protected Object executeRPC(int method, Object... params)
			throws YNoteException, XMLRPCFault, XMLRPCException, Exception
	{
		// A fresh client for every call, aimed at AppConfig.mXmlRpcHost as it stands at call time.
		mXMLRPCClient = new XMLRPCClient(AppConfig.mXmlRpcHost);
		Object result = null;
		switch (method)
		{
		case METHOD_REQUEST_TOKEN:
			mYNoteClient = new YNoteClient();
			result = mYNoteClient.grantRequestToken(CALLBACK_URL);
			break;
		// Argument positions follow getAccessToken: params[1] is the verifier and params[2] is the
		// bind flag.
		case METHOD_GET_TOKEN:
				// 利用oauth验证码获取授权
			mYNoteClient.grantAccessToken(params[1].toString());
			OAuthAccessor accessor = mYNoteClient.getOAuthAccessor();

			Log.i(TAG, "METHOD_GET_TOKEN " + params[2].toString());
			// Boolean.valueOf yields true only for the text "true" in any letter case, so a
			// Boolean true passes but "1" or "yes" reads as false.
			boolean bindYNote = Boolean.valueOf(params[2].toString());
			if (bindYNote)
			{
				result = mXMLRPCClient.call(SimpleRPC.mRPCMethodArray.get(SimpleRPC.METHOD_YNOTE_BIND).mName, 
						accessor.accessToken, accessor.tokenSecret);
				// The bind reply is stored as text through String.valueOf and is also returned
				// unchanged as the result.
				RenvodorApplication.getInstance().bindYNote(String.valueOf(result));
			}
			else
			{
			//取得企业账号登录信息
			result = mXMLRPCClient.call(SimpleRPC.mRPCMethodArray.get(SimpleRPC.METHOD_YNOTE_LOGIN).mName,
					accessor.accessToken, accessor.tokenSecret, AppUser.mGexinID);

			// The login reply must be a map, and six of its entries feed loginManagement below.
			Map<String, String> rlt = (Map)result;

			// 记录登录信息
			RenvodorApplication.getInstance().loginManagement(rlt.get("CRMAddress"), rlt.get("UID"), rlt.get("account"), 
					rlt.get("accessToken"), rlt.get("SN"), rlt.get("YNoteID"));

			// AppUser.mCRMAddress is read only after loginManagement has run with the reply's
			// CRMAddress, so this call order matters.
			XMLRPCClient client = new XMLRPCClient(AppUser.mCRMAddress);
			System.out.println("AppUser.mCRMAddress:"+AppUser.mCRMAddress);
			result = client.call("mobile.login");
			// The value returned is the raw mobile.login reply, while the application's login
			// receives the UserInfo built from it.
			UserInfo user = new UserInfo(result);
			RenvodorApplication.getInstance().login(user);
			}
			break;
		default:
			break;
		}
		return result;
	}

	// 请求RequestToken
	public void getAuthorizationURL()
	{
		call(METHOD_REQUEST_TOKEN);
	}

	// 获取AccessToken
	public void getAccessToken(String oAuthToken, String oAuthTokenVerifier, boolean bindYNote)
	{
		call(METHOD_GET_TOKEN, oAuthToken, oAuthTokenVerifier, bindYNote);
	}

}
