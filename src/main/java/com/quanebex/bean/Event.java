/*
 * Plain mutable holder for one event entry: ids, counts, display text and several int fields. Each
 * accessor only reads or writes its own field with no checks, so an unset int reads 0 and an unset
 * string reads null.
 */
package com.quanebex.bean;

public class Event {
	private int id;
	private int like_num;
	private String name;
	private String address;
	private String url;
	private int order;
	private String head_url;
	private String time;
	private int collection_id;
	/**
	 * Kept as text, so whatever format the caller supplies is returned unchanged and no arithmetic
	 * is done here.
	 */
	private String money;
	/**
	 * day_num is text while day_no is a separate int field.
	 */
	private String day_num;
	private int day_resID;
	private int day_no;
	/**
	 * An int rather than a boolean; the class gives no meaning to its values.
	 */
	private int is_like;
	private int like_resID;
	private String school_name;

	public int getDay_no() {
		return day_no;
	}

	public void setDay_no(int day_no) {
		this.day_no = day_no;
	}

	public int getDay_resID() {
		return day_resID;
	}

	public void setDay_resID(int day_resID) {
		this.day_resID = day_resID;
	}

	public int getIs_like() {
		return is_like;
	}

	public void setIs_like(int is_like) {
		this.is_like = is_like;
	}

	public int getLike_resID() {
		return like_resID;
	}

	public void setLike_resID(int like_resID) {
		this.like_resID = like_resID;
	}

	public String getSchool_name() {
		return school_name;
	}

	public void setSchool_name(String school_name) {
		this.school_name = school_name;
	}

	public int getLike_num() {
		return like_num;
	}

	public void setLike_num(int like_num) {
		this.like_num = like_num;
	}

	public String getDay_num() {
		return day_num;
	}

	public void setDay_num(String day_num) {
		this.day_num = day_num;
	}

	public int getCollection_id() {
		return collection_id;
	}

	public void setCollection_id(int collection_id) {
		this.collection_id = collection_id;
	}

	public String getHead_url() {
		return head_url;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public void setHead_url(String head_url) {
		this.head_url = head_url;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
