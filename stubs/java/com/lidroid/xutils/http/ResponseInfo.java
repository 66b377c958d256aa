/*
 * Stand-in for xUtils' ResponseInfo: what RequestCallBack.onSuccess receives; `result` is the
 * response body.
 */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

	public final T result;
	public final int statusCode;

	public ResponseInfo(T result, int statusCode) {
		this.result = result;
		this.statusCode = statusCode;
	}
}
