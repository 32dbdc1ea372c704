package com.renvodor.open.YNote;

import android.os.AsyncTask;

import com.renvodor.util.Base64Util;

import org.xmlrpc.android.XMLRPCFault;

/**
 * Runs YNote calls off the main thread, one task per call, and reports the outcome through
 * YNoteRPCCallback on the main thread.
 */
public abstract class YNoteBaseRPC {

	private YNoteRPCCallback mCallback;

	public interface YNoteRPCCallback {
		/**
		 * The YNote server answered with an error.
		 */
		void onRPCFault(YNoteException fault);

		/**
		 * Any other failure: network, XML-RPC fault or exception.
		 */
		void onRPCException(Exception e);

		/**
		 * The call succeeded with this result.
		 */
		void onResponse(int method, Object result);

		void onRequest();

		void onResponse();
	}

	private class RPCTask extends AsyncTask<Object, Void, Object> {

		private final int mMethod;
		/**
		 * Taken at call time, so a later setResponseCallback does not redirect calls already
		 * started.
		 */
		private final YNoteRPCCallback mCallback;
		private Exception mError;

		public RPCTask(int method, YNoteRPCCallback callback) {
			super();
			this.mMethod = method;
			this.mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			// With no callback the call still runs, and its outcome is dropped.
			if (mCallback != null)
				mCallback.onRequest();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				return executeRPC(mMethod, params);
			} catch (XMLRPCFault e) {
				// Fault text may arrive Base64 encoded, as in AsyncRPC; when it cannot be decoded,
				// the raw text is kept.
				String s = Base64Util.decode(e.getFaultString());
				mError = new XMLRPCFault(s == null ? e.getFaultString() : s, e.getFaultCode());
			} catch (Exception e) {
				// AsyncTask makes mError, set here, visible to onPostExecute on the main thread.
				mError = e;
			}
			return null;
		}

		@Override
		protected void onCancelled(Object result) {
			// A cancelled call ends with onResponse() only, never with a result or an error.
			if (mCallback != null)
				mCallback.onResponse();
		}

		@Override
		protected void onPostExecute(Object result) {
			if (mCallback != null) {
				// onResponse() always comes first, then exactly one of fault, exception or result.
				mCallback.onResponse();
				// YNoteException is checked before any other error, so it goes to onRPCFault.
				if (mError instanceof YNoteException)
					mCallback.onRPCFault((YNoteException) mError);
				else if (mError != null)
					mCallback.onRPCException(mError);
				else
					mCallback.onResponse(mMethod, result);
			}
		}
	}

	/**
	 * The callback is taken by each call when it starts.
	 */
	protected void setResponseCallback(YNoteRPCCallback callback) {
		mCallback = callback;
	}

	/**
	 * Starts executeRPC(method, params) on a worker thread.
	 */
	protected void call(int method, Object... params) {
		// Each call gets its own task; AsyncTask.execute has to be invoked on the main thread.
		new RPCTask(method, mCallback).execute(params);
	}

	/**
	 * Runs on a worker thread; what it returns goes to onResponse(method, result), what it throws
	 * to onRPCFault or onRPCException.
	 */
	protected abstract Object executeRPC(int method, Object... params) throws Exception;
}
