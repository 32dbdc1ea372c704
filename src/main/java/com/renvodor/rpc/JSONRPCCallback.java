/*
 * Implements the HTTP client's FutureCallback with completed, failed and cancelled methods that
 * all do nothing.
 */
package com.renvodor.rpc;

import org.apache.http.concurrent.FutureCallback;

public class JSONRPCCallback<T> implements FutureCallback<T> {

	@Override
	public void completed(T t) {

	}

	@Override
	public void failed(Exception exception) {
	}

	@Override
	public void cancelled() {

	}
}
