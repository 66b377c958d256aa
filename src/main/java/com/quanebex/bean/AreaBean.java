package com.quanebex.bean;

/**
 * One id/name pair: an area, street, category, course or sort option. The id defaults to 0.
 */
public class AreaBean {
	private int id;
	/**
	 * name stays null until setName is called.
	 */
	private String name;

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
}
