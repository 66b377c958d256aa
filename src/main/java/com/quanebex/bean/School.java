/*
 * Holds one school's data and carries it across a Parcel. writeToParcel writes all seventeen
 * fields in one fixed order, and CREATOR rebuilds the object through the private Parcel
 * constructor, which reads them back in that same order. Some fields are reached only through
 * setters with other names, and a few fields have two setters, so whichever setter runs last
 * decides the value.
 */
package com.quanebex.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Plain data holder for one school (机构). Parcelable so a list of schools can be passed to the
 * map screen. location is "lng,lat" (JSON m_gps); the newer screens fill it through setGps.
 * Their other setters feed the getters their adapter reads: setList/setListInfo → getIconUrl,
 * setKeywords → getLabels, setActivityText → getActivityLabel, setBackground →
 * getActivityLabelBackground; setActivity and setIsActivity are two names for is_activity.
 */
public class School implements Parcelable {
	private int id;
	private String name;
	private String address;
	private String label;
	private String img_url;
	/**
	 * Both setLocation and setGps write this field, so there is one stored position whichever name
	 * the caller uses.
	 */
	private String location;
	private int hits;
	private int order;
	private int renzheng_resID;
	private int collection_id;
	/**
	 * Only setList and setListInfo write this field, and only getIconUrl reads it.
	 */
	private String icon_url;
	private String keywords;
	private String score;
	private int is_activity;
	private String activity_label;
	private int activity_label_background;
	private String list_label;

	/**
	 * Fields stay 0 or null until a setter runs. Null strings survive the parcel round trip,
	 * because Parcel.writeString accepts null and readString gives it back.
	 */
	public School() {
		super();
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

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getImg_url() {
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Overwrites the same field as setLocation.
	 */
	public void setGps(String gps) {
		this.location = gps;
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

	public int getRenzheng_resID() {
		return renzheng_resID;
	}

	public void setRenzheng_resID(int renzheng_resID) {
		this.renzheng_resID = renzheng_resID;
	}

	public int getCollection_id() {
		return collection_id;
	}

	public void setCollection_id(int collection_id) {
		this.collection_id = collection_id;
	}

	public String getIconUrl() {
		return icon_url;
	}

	public void setList(String list) {
		this.icon_url = list;
	}

	/**
	 * Writes the same field as setList; the later of the two calls wins.
	 */
	public void setListInfo(String list) {
		this.icon_url = list;
	}

	/**
	 * Returns the raw keywords string as stored, without splitting it.
	 */
	public String getLabels() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setActivity(int is_activity) {
		this.is_activity = is_activity;
	}

	/**
	 * Same effect as setActivity.
	 */
	public void setIsActivity(int is_activity) {
		this.is_activity = is_activity;
	}

	public String getActivityLabel() {
		return activity_label;
	}

	public void setActivityText(String activity_label) {
		this.activity_label = activity_label;
	}

	public int getActivityLabelBackground() {
		return activity_label_background;
	}

	public void setBackground(int activity_label_background) {
		this.activity_label_background = activity_label_background;
	}

	public void setListLabel(String list_label) {
		this.list_label = list_label;
	}

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the read order in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Adding a field means adding a write here and a read at the same position in the Parcel
		// constructor. A mismatch shifts every later value; for example, an int could be read from
		// where a String was written.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(label);
		dest.writeString(img_url);
		dest.writeString(location);
		dest.writeInt(hits);
		dest.writeInt(order);
		dest.writeInt(renzheng_resID);
		dest.writeInt(collection_id);
		dest.writeString(icon_url);
		dest.writeString(keywords);
		dest.writeString(score);
		dest.writeInt(is_activity);
		dest.writeString(activity_label);
		dest.writeInt(activity_label_background);
		dest.writeString(list_label);
	}

	/**
	 * Private, so a School is built from a parcel only through CREATOR.
	 */
	private School(Parcel source) {
		id = source.readInt();
		name = source.readString();
		address = source.readString();
		label = source.readString();
		img_url = source.readString();
		location = source.readString();
		hits = source.readInt();
		order = source.readInt();
		renzheng_resID = source.readInt();
		collection_id = source.readInt();
		icon_url = source.readString();
		keywords = source.readString();
		score = source.readString();
		is_activity = source.readInt();
		activity_label = source.readString();
		activity_label_background = source.readInt();
		list_label = source.readString();
	}

	/**
	 * Android looks up this public static final field by its name when it unparcels a School, for
	 * example from an intent extra.
	 */
	public static final Parcelable.Creator<School> CREATOR = new Creator<School>() {

		@Override
		public School[] newArray(int size) {
			// Android uses this to size arrays when it unparcels a list of schools.
			return new School[size];
		}

		@Override
		public School createFromParcel(Parcel source) {
			return new School(source);
		}
	};
}
