/*
 * Request callbacks tagged by a method string: start, success with response, or failure message.
 */
package com.quanebex.inter;

import com.lidroid.xutils.http.ResponseInfo;

public interface OnVisitListener {
	public void onVisitSuccess(String method, ResponseInfo<String> responseInfo);

	public void onVisitFailure(String method, String msg);
	
	public void onVisitStart(String method);
}
