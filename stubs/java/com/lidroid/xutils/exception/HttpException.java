/*
 * Stand-in for xUtils' HttpException: the failure handed to RequestCallBack.onFailure, with the
 * HTTP status code (0 when the request never got an answer).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private int exceptionCode;

	public HttpException(int exceptionCode, String detailMessage) {
		super(detailMessage);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(Throwable throwable) {
		super(throwable.toString(), throwable);
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
