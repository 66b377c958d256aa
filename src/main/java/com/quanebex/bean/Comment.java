/*
 * Mutable holder for one comment's id, nickname, url, content and time. The setters store values
 * as given with no checks, and unset strings read back as null.
 */
package com.quanebex.bean;

/**
 * Plain data holder for one comment; time is epoch seconds as text.
 */
public class Comment {
	private int id;
	private String nick_name;
	private String url;
	private String content;
	/**
	 * Kept as a String, so any conversion to a date happens outside this class.
	 */
	private String time;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNick_name() {
		return nick_name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
