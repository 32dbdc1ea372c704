package com.renvodor.rpc;

import org.apache.http.concurrent.FutureCallback;

/**
 * Every callback does nothing; subclasses override what they need.
 */
public class JSONRPCCallback<HttpResponse> implements FutureCallback<HttpResponse> {

	@Override
	public void completed(HttpResponse t) {

	}

	@Override
	public void failed(Exception exception) {
	}

	@Override
	public void cancelled() {

	}
}
