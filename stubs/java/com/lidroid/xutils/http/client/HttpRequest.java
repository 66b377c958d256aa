/*
 * Stand-in for xUtils' HttpRequest: only its nested HttpMethod enum is used by the app.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
