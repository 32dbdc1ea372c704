/*
 * Stand-in for com.tencent.mm.sdk.openapi.BaseReq of the WeChat open SDK: a request to the WeChat app.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
