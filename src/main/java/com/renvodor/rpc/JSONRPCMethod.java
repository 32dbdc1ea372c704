/*
 * Pairs an id and an HTTP request with a future callback; the constructor keeps the callback, sets
 * mId to 0 and leaves mRequest null.
 */
package com.renvodor.rpc;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;

public class JSONRPCMethod {

	public final int mId;
	public final HttpUriRequest mRequest;
	public FutureCallback<?> mFutureCallback;

	public JSONRPCMethod(String method, String server, FutureCallback<?> callback) {
		this.mId = 0;
		this.mRequest = null;
		this.mFutureCallback = callback;
	}
}
