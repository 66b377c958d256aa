/*
 * Application subclass that runs once per process before any component: it installs the crash
 * handler and holds process-wide values through plain getters and setters. The two int ids and the
 * two list/map pairs of AreaBean are only stored and returned; nothing here computes or fills
 * them.
 */
package com.quanebex.application;

import android.app.Application;

import com.quanebex.bean.AreaBean;
import com.quanebex.utils.CrashHandler;

import java.util.List;
import java.util.Map;

public class MyApplication extends Application {

	private int new_event_id;
	private int new_msg_id;
	/**
	 * Setters store the caller's reference, so code that changes a returned list or map changes
	 * the state every other caller sees.
	 */
	private List<AreaBean> teacher_area_lists;
	private Map<Integer, List<AreaBean>> teacher_area_map;
	private List<AreaBean> classify_lists;
	private Map<Integer, List<AreaBean>> classify_map;

	public int getNew_event_id() {
		return new_event_id;
	}

	public void setNew_event_id(int new_event_id) {
		this.new_event_id = new_event_id;
	}

	public int getNew_msg_id() {
		return new_msg_id;
	}

	public void setNew_msg_id(int new_msg_id) {
		this.new_msg_id = new_msg_id;
	}

	public List<AreaBean> getTeacher_area_lists() {
		return teacher_area_lists;
	}

	public void setTeacher_area_lists(List<AreaBean> teacher_area_lists) {
		this.teacher_area_lists = teacher_area_lists;
	}

	public Map<Integer, List<AreaBean>> getTeacher_area_map() {
		return teacher_area_map;
	}

	public void setTeacher_area_map(Map<Integer, List<AreaBean>> teacher_area_map) {
		this.teacher_area_map = teacher_area_map;
	}

	public List<AreaBean> getClassify_lists() {
		return classify_lists;
	}

	public void setClassify_lists(List<AreaBean> classify_lists) {
		this.classify_lists = classify_lists;
	}

	public Map<Integer, List<AreaBean>> getClassify_map() {
		return classify_map;
	}

	public void setClassify_map(Map<Integer, List<AreaBean>> classify_map) {
		this.classify_map = classify_map;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The handler is initialized with the application context, which lives as long as the
		// process, rather than with any activity.
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());
	}
}
