/*
 * Data item that can travel in an Intent or Bundle through Parcelable: writeToParcel writes the
 * seven fields and CREATOR rebuilds them through the full constructor. The write order, the read
 * order in createFromParcel and the constructor's parameter order must all match: int, String,
 * String, int, int, String, int.
 */
package com.quanebex.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ViewPagerBean implements Parcelable {

	private int id;
	private String load_url;
	private String name;
	private int order;
	private int type;
	private String wap_url;
	private int obj_id;

	public int getObj_id() {
		return obj_id;
	}

	public void setObj_id(int obj_id) {
		this.obj_id = obj_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getWap_url() {
		return wap_url;
	}

	public void setWap_url(String wap_url) {
		this.wap_url = wap_url;
	}

	/**
	 * Leaves ints at 0 and strings null for filling through the setters.
	 */
	public ViewPagerBean() {
		super();
	}

	public ViewPagerBean(int id, String load_url, String name, int order,
			int type, String wap_url, int obj_id) {
		super();
		this.id = id;
		this.load_url = load_url;
		this.name = name;
		this.order = order;
		this.type = type;
		this.wap_url = wap_url;
		this.obj_id = obj_id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLoad_url() {
		return load_url;
	}

	public void setLoad_url(String load_url) {
		this.load_url = load_url;
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(load_url);
		dest.writeString(name);
		dest.writeInt(order);
		dest.writeInt(type);
		dest.writeString(wap_url);
		dest.writeInt(obj_id);
	}

	public static final Parcelable.Creator<ViewPagerBean> CREATOR = new Creator<ViewPagerBean>() {

		@Override
		public ViewPagerBean[] newArray(int size) {
			return new ViewPagerBean[size];
		}

		@Override
		public ViewPagerBean createFromParcel(Parcel source) {
			// Reads run in argument order, so each read must line up with its matching write;
			// swapping two writes of the same type would silently swap the values.
			return new ViewPagerBean(source.readInt(), source.readString(),
					source.readString(), source.readInt(), source.readInt(),
					source.readString(), source.readInt());
		}
	};
}
