/*
 * Holds static HTTP settings shared by subclasses: a RequestConfig with 3000 ms socket and connect
 * timeouts, plus one asynchronous and one blocking client built from it. Every subclass therefore
 * uses the same connection settings.
 */
package com.renvodor.rpc;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;

public class BaseRPCClient {

	protected static final RequestConfig mRequestConfig = RequestConfig.custom()
					.setSocketTimeout(3000).setConnectTimeout(3000).build();
	protected static final CloseableHttpAsyncClient mAsynHttpClient = HttpAsyncClients
			.custom().setDefaultRequestConfig(mRequestConfig).build();
	protected static final CloseableHttpClient mHttpClient = HttpClients
			.custom().setDefaultRequestConfig(mRequestConfig).build();

}
