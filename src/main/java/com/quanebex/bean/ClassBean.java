/*
 * Holds one course's values as callers set them. Every field except id is a String, so money stays
 * text, and the setters neither convert nor check anything.
 */
package com.quanebex.bean;

/**
 * Plain data holder for one course row; load is the address where it is taught.
 */
public class ClassBean {
	/**
	 * id reads 0 until setId is called, and the String fields read null until set.
	 */
	private int id;
	private String name;
	private String load;
	private String teacher_name;
	private String money;
	private String img_url;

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

	public String getLoad() {
		return load;
	}

	public void setLoad(String load) {
		this.load = load;
	}

	public String getTeacher_name() {
		return teacher_name;
	}

	public void setTeacher_name(String teacher_name) {
		this.teacher_name = teacher_name;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getImg_url() {
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}
}
