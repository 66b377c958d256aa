/*
 * Row mapping for the xUtils database table user: each annotated field is one column, and the
 * getters and setters only move values in and out.
 */
package com.quanebex.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "user")
public class User {
	/**
	 * The table's id column, separate from the uID column below; both are plain ints.
	 */
	@Id(column = "id")
	private int id;
	@Column(column = "uID")
	private int uID;
	/**
	 * The column name nickname differs from the field name nick_name, so column-based queries must
	 * use nickname.
	 */
	@Column(column = "nickname")
	private String nick_name;
	@Column(column = "img_url")
	private String img_url;
	@Column(column = "guest_name")
	private String guest_name;
	@Column(column = "name")
	private String name;
	/**
	 * The phone number the user logged in with.
	 */
	@Column(column = "tel_num")
	private String tel_num;

	public String getTel_num() {
		return tel_num;
	}

	public void setTel_num(String tel_num) {
		this.tel_num = tel_num;
	}

	public String getImg_url() {
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	public int getuID() {
		return uID;
	}

	public void setuID(int uID) {
		this.uID = uID;
	}

	public String getGuest_name() {
		return guest_name;
	}

	public void setGuest_name(String guest_name) {
		this.guest_name = guest_name;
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

	public String getNick_name() {
		return nick_name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}

}
