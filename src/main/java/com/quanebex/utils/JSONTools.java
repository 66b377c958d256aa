/*
 * Unwraps server JSON replies that carry an integer status and a data payload, after stripping a
 * leading byte order mark. getObject turns any status other than 1 into a MyException, while
 * getArray returns null instead.
 */
package com.quanebex.utils;

import com.quanebex.application.MyException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONTools {
	
	/**
	 * 从服务端返回的json中，获取json格式的数据对象，
	 * 并且判断状态是否正确，如果状态(status)返回1，
	 * 则认为服务端返回数据正常
	 * 
	 * @param json
	 * @return
	 * @throws MyException 
	 */
	public static final JSONObject getObject(String json) throws JSONException, MyException {
		if (json != null && json.startsWith("\uFEFF")) {//带有BOM的情况
			json = json.substring(1);
		}
		
		// 第一层JSON对象
		JSONObject jo = new JSONObject(json);
		// getInt throws JSONException when status is missing or can't be read as an int, before
		// any status check runs.
		int status = jo.getInt("status");
		if (status == 0) {//未找到请求数据
			throw new MyException("未找到请求数据");
		}else if (status == 2) {//参数错误
			throw new MyException("参数错误");
		}else if (status != 1) {//未知错误
			throw new MyException("未知错误");
		}
		// Reached only for status 1; a missing data field, or one that isn't an object, still
		// throws JSONException.
		return jo.getJSONObject("data");
	}
	
	/**
	 * 从服务端返回的json中获取json格式的数组，
	 * 并且判断状态是否正确，如果状态(status)不返回1，
	 * 返回为NULL
	 * 
	 * @param json - 服务端返回的json数据
	 * @return 如果返回的数组为NULL需要做相应的处理
	 * @throws JSONException
	 */
	public static final JSONArray getArray(String json) throws JSONException {
		if (json != null && json.startsWith("\uFEFF")) {//带有BOM的情况
			json = json.substring(1);
		}
		
		// 第一层JSON对象
		JSONObject jo = new JSONObject(json);
		int status = jo.getInt("status");
		// Unlike getObject, any status other than 1 gives null rather than an exception, so
		// callers must check for null.
		if (status ==1) {
			return jo.getJSONArray("data");
		}else {
		    return null;
		}
	}
}
