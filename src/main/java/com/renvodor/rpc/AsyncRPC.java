/*
 * Runs one XML-RPC call at a time on an AsyncTask and reports the outcome through RPCCallback.
 * myCall cancels any running task and starts a new RPCTask with the current callback. The task
 * picks the cloud or CRM host from the RPCMethod and makes the call. After mobile register, login
 * or hardware bind it also logs in again at the CRM address. Faults and exceptions come back as
 * values from the background step, so onPostExecute on the UI thread can route each result to
 * response, RPCFault or RPCException.
 */
package com.renvodor.rpc;

import android.os.AsyncTask;

import com.renvodor.RenvodorApplication;
import com.renvodor.entity.AppConfig;
import com.renvodor.entity.AppUser;
import com.renvodor.util.Base64Util;

import java.util.Map;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

public class AsyncRPC {
	public static final int SERVER_CLOUD = 1;
	public static final int SERVER_CRM = 2;

	/**
	 * Read when myCall builds a task, so a later change reaches only the next call.
	 */
	protected RPCCallback mCallback;
	
	private RPCTask mTask;

	public interface RPCCallback {
		/**
		 * 请求成功，返回结果
		 * 
		 * @param method
		 * @param value
		 */
		void response(RPCMethod method, Object value);

		/**
		 * 结果为Fault
		 * 
		 * @param response
		 */
		void RPCFault(XMLRPCFault response);

		/**
		 * 操作出现异常
		 * 
		 * @param exception
		 */
		void RPCException(XMLRPCException exception);

		void onRequest();

		void onResponse();
	}

	/**
	 * Describes one server method; the five-argument constructor defaults mServerType to
	 * SERVER_CRM.
	 */
	public static class RPCMethod {
		public RPCMethod(int type, int id, String name, String desc, boolean isAuth, int serverType) {
			super();
			this.mType = type;
			this.mID = id;
			this.mName = name;
			this.mDesc = desc;
			this.mNeedAuth = isAuth;
			this.mServerType = serverType;
		}
		public RPCMethod(int type, int id, String name, String desc, boolean isAuth) {
			super();
			this.mType = type;
			this.mID = id;
			this.mName = name;
			this.mDesc = desc;
			this.mNeedAuth = isAuth;
			this.mServerType = AsyncRPC.SERVER_CRM;
		}
		//方法类型
		public final int mType;
		//方法ID
		public final int mID;
		//方法名称
		public final String mName;
		//方法描述
		public final String mDesc;
		//是否需要Token验证
		public final boolean mNeedAuth;
		//此方法使用哪个服务器
		public final int mServerType;
	}

	private class RPCTask extends AsyncTask<Object, Void, Object> {

		private RPCMethod mRPCMethod;
		private XMLRPCClient mClient;
		private RPCCallback mCallback;

		public RPCTask(RPCCallback callback) {
			super();
			this.mClient = new XMLRPCClient(AppConfig.mXmlRpcHost);
			this.mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			if (mCallback != null)
				mCallback.onRequest();
		}

		@Override
		protected Object doInBackground(Object... args) {
			Object result;
			// args[0] must be the RPCMethod, and the remaining entries are the call's parameters.
			mRPCMethod = (RPCMethod) args[0];
			Object[] params = new Object[args.length - 1];

			// Nulls become empty strings: args (m, "a", null) give params ["a", ""].
			for (int i = 0; i < args.length - 1; i++)
				params[i] = args[i + 1] == null ? "" : args[i + 1];

			try {
				// SERVER_CLOUD uses the app host and any other server type goes to
				// AppUser.mCRMAddress, replacing the client built in the constructor.
				if (mRPCMethod.mServerType == SERVER_CLOUD)
					mClient = new XMLRPCClient(AppConfig.mXmlRpcHost);
				else
					mClient = new XMLRPCClient(AppUser.mCRMAddress);
				result = mClient.callEx(mRPCMethod.mName, params);

				// Register and login replies are maps whose fields feed loginManagement. The CRM
				// address is then read again, mobile.login is called there, and its reply replaces
				// the result.
				if (mRPCMethod.mID == SimpleRPC.METHOD_REGISTER_BY_MOBILE
						|| mRPCMethod.mID == SimpleRPC.METHOD_LOGIN_BY_MOBILE) {
					Map<String, String> rlt = (Map<String, String>) result;

					// 记录登录信息
					RenvodorApplication.getInstance().loginManagement(rlt.get("CRMAddress"), rlt.get("UID"), rlt.get("account"), 
							rlt.get("accessToken"), rlt.get("SN"), rlt.get("YNoteID"));

					mClient = new XMLRPCClient(AppUser.mCRMAddress);
					System.out.println("AppUser.mCRMAddress:"+AppUser.mCRMAddress);
					result = mClient.call("mobile.login");
				}else if(mRPCMethod.mID == SimpleRPC.METHOD_BIND_HARDWARE){
					Map<String,Object> bindInfo=(Map<String,Object>)result;
					// String.valueOf turns a missing key into the text "null" rather than a null
					// reference.
					String strSN=String.valueOf(bindInfo.get("SN"));
					String strCRMAddress=String.valueOf(bindInfo.get("CRMAddress"));
					RenvodorApplication.getInstance().bindHardware(strCRMAddress,strSN);
					mClient = new XMLRPCClient(AppUser.mCRMAddress);
					result = mClient.call("mobile.login");
				}
			} catch (XMLRPCFault e) {
				// Fault texts are Base64-decoded where possible; if decode returns null, the
				// original text and code are kept. XMLRPCFault is caught before XMLRPCException so
				// that faults keep their own type.
				String s = e.getFaultString();
				s = Base64Util.decode(s);
				if (s == null)
					result = new XMLRPCFault(e.getFaultString(),
							e.getFaultCode());
				else
					result = new XMLRPCFault(s, e.getFaultCode());
			} catch (XMLRPCException e) {
				// Returning the exception instead of throwing it lets onPostExecute pick the
				// matching callback.
				result = e;
			}
			return result;
		}

		@Override
		protected void onCancelled(Object result) {
			// After cancellation only onResponse fires; no result or error is delivered.
			if (mCallback != null)
				mCallback.onResponse();
		}

		@Override
		protected void onPostExecute(Object result) {
			if (mCallback != null) {
				// onResponse always comes before the outcome callback, and a null result is
				// reported as a fault with code 500.
				mCallback.onResponse();
				if(result==null){
					mCallback.RPCFault(new XMLRPCFault("数据格式错误:空数据",500));
				}else if (result instanceof XMLRPCFault) {
					mCallback.RPCFault((XMLRPCFault) result);
				} else if (result instanceof XMLRPCException) {
					mCallback.RPCException((XMLRPCException) result);
				} else {
					mCallback.response(mRPCMethod, result);
				}
			}

		}
	}

	public void cancel() {
		if (isRunning()) {
			// cancel(true) may interrupt the background thread, and clearing mTask makes isRunning
			// false at once.
			mTask.cancel(true);
			mTask = null;
		}
	}

	/**
	 * Synchronized so that two callers can't both cancel and replace mTask at once; execute has to
	 * be called on the UI thread, as AsyncTask requires.
	 */
	protected synchronized void myCall(Object... args) {
		cancel();
		mTask = new RPCTask(mCallback);
		mTask.execute(args);
	}

	protected boolean isRunning() {
		// A task that is still pending or running counts as running; a null task doesn't.
		return mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED;
	}
}
