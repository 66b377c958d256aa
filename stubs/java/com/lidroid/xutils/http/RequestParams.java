/*
 * Stand-in for xUtils' RequestParams: the body parameters of a POST. HttpUtils sends them as
 * application/x-www-form-urlencoded, or as multipart/form-data when a File was added. The
 * charset name given to the constructor is read leniently ("utf_8" works); a name Java does not
 * know falls back to UTF-8.
 */
package com.lidroid.xutils.http;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {

	private final Charset charset;
	private final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

	public RequestParams() {
		this("UTF-8");
	}

	public RequestParams(String charset) {
		this.charset = lookUp(charset);
	}

	private static Charset lookUp(String name) {
		if (name != null) {
			String[] tries = { name, name.replace('_', '-') };
			for (String n : tries) {
				try {
					if (Charset.isSupported(n)) {
						return Charset.forName(n);
					}
				} catch (IllegalArgumentException e) {
					// an illegal charset name: try the next spelling
				}
			}
		}
		return Charset.forName("UTF-8");
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new BasicNameValuePair(name, value));
	}

	public void addBodyParameter(String name, File file) {
		fileParams.put(name, file);
	}

	public void addBodyParameter(List<NameValuePair> nameValuePairs) {
		bodyParams.addAll(nameValuePairs);
	}

	public Charset getCharset() {
		return charset;
	}

	public List<NameValuePair> getBodyParams() {
		return bodyParams;
	}

	public Map<String, File> getFileParams() {
		return fileParams;
	}
}
