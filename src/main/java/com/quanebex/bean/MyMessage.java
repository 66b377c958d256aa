package com.quanebex.bean;

/**
 * Plain data holder for one system message. new_resID holds the unread marker's drawable id as text, null once read; time is epoch seconds as text.
 */
public class MyMessage {
	private int id;
	private String context;
	/**
	 * Epoch seconds, so multiply by 1000 before building a java.util.Date, which counts
	 * milliseconds.
	 */
	private String time;
	private String new_resID;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getNew_resID() {
		return new_resID;
	}

	/**
	 * Passing null marks the message read.
	 */
	public void setNew_resID(String new_resID) {
		this.new_resID = new_resID;
	}
}
