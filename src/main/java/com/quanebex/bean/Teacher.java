/*
 * Carries one teacher's fields between the code that fills them and the code that shows them, with
 * no logic beyond getters and setters. Some values come in pairs, and nothing here keeps a pair in
 * step: a text form and a number (age and age_num, money and money_num), or a colour id and a
 * drawable id for the shenfen and jiaoshi marks. Each field stays 0 or null until its setter runs.
 */
package com.quanebex.bean;

/**
 * Plain data holder for one teacher row. The colour and res ids are Android values chosen when the bean is filled; time is epoch seconds as text.
 */
public class Teacher {
	private int id;
	private String name;
	private String url;
	/**
	 * Holds the text shown for the price. setMoney_num writes the numeric value on its own, so the
	 * two can differ.
	 */
	private String money;
	private String course;
	/**
	 * Holds the text form of the age. setAge_num sets the number independently.
	 */
	private String age;
	private int age_num;
	private int money_num;
	private int hits;
	private int order;
	private int auth_card;
	private int auth_cert;
	/**
	 * This colour id and shenfen_resID are set separately, so the caller must set both for the
	 * mark to match.
	 */
	private int shenfen_colorID;
	private int shenfen_resID;
	private int jiaoshi_colorID;
	private int jiaoshi_resID;
	/**
	 * Stays 0 until setCollection_id runs.
	 */
	private int collection_id;
	private int code;
	private String time;
	private String order_code;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getCourse() {
		return course;
	}

	public void setCourse(String course) {
		this.course = course;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public void setAge_num(int age_num) {
		this.age_num = age_num;
	}

	public void setMoney_num(int money_num) {
		this.money_num = money_num;
	}

	public void setHits(int hits) {
		this.hits = hits;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setAuth_card(int auth_card) {
		this.auth_card = auth_card;
	}

	public void setAuth_cert(int auth_cert) {
		this.auth_cert = auth_cert;
	}

	public int getShenfen_colorID() {
		return shenfen_colorID;
	}

	public void setShenfen_colorID(int shenfen_colorID) {
		this.shenfen_colorID = shenfen_colorID;
	}

	public int getShenfen_resID() {
		return shenfen_resID;
	}

	public void setShenfen_resID(int shenfen_resID) {
		this.shenfen_resID = shenfen_resID;
	}

	public int getJiaoshi_colorID() {
		return jiaoshi_colorID;
	}

	public void setJiaoshi_colorID(int jiaoshi_colorID) {
		this.jiaoshi_colorID = jiaoshi_colorID;
	}

	public int getJiaoshi_resID() {
		return jiaoshi_resID;
	}

	public void setJiaoshi_resID(int jiaoshi_resID) {
		this.jiaoshi_resID = jiaoshi_resID;
	}

	public int getCollection_id() {
		return collection_id;
	}

	public void setCollection_id(int collection_id) {
		this.collection_id = collection_id;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getOrder_code() {
		return order_code;
	}

	public void setOrder_code(String order_code) {
		this.order_code = order_code;
	}
}
