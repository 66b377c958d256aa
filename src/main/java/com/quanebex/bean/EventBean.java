package com.quanebex.bean;

/**
 * One event of the new lists (activity_list.php, search_index.php). The two callers fill it with two
 * sets of setter names (setAcId / setId, setAcName / setName, ...); each pair writes one field. The
 * price is stored already formatted ("免费" or "￥x"), url is the event's web link ("" or "null" when
 * it has none).
 */
public class EventBean {
	private int id;
	private String name;
	private String schoolName;
	private String address;
	/**
	 * order, likes and isLike stay 0 when a list never sets them.
	 */
	private int order;
	private String face;
	private String picture;
	/**
	 * price is display text such as "免费", so it cannot be compared or summed as a number.
	 */
	private String price;
	private int likes;
	private int isLike;
	/**
	 * setLikeIcon and setLikeIconRes both write likeIcon, so the value is whatever int was set
	 * last.
	 */
	private int likeIcon;
	private String keywords;
	/**
	 * getUrl can return null (never set), "" or "null". Callers must rule out all three before
	 * loading it.
	 */
	private String url;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * setAcId and setId write the same field, so whichever runs last wins. The same holds for each
	 * other setter pair.
	 */
	public void setAcId(int acId) {
		this.id = acId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAcName(String acName) {
		this.name = acName;
	}

	public void setMName(String mName) {
		this.schoolName = mName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public void setMFace(String mFace) {
		this.face = mFace;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public void setAcPic(String acPic) {
		this.picture = acPic;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setAcPrice(String acPrice) {
		this.price = acPrice;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public int getIsLike() {
		return isLike;
	}

	public void setIsLike(int isLike) {
		this.isLike = isLike;
	}

	public int getLikeIcon() {
		return likeIcon;
	}

	public void setLikeIcon(int likeIcon) {
		this.likeIcon = likeIcon;
	}

	public void setLikeIconRes(int likeIconRes) {
		this.likeIcon = likeIconRes;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setMKeywords(String mKeywords) {
		this.keywords = mKeywords;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
