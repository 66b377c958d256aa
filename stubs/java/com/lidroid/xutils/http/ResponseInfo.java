/*
 * Stand-in for xUtils' ResponseInfo: what RequestCallBack.onSuccess receives; `result` is the
 * response body.
 */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
