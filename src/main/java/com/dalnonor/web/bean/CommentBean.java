/*
 * Serializable comment record holding its text, author id, wish id, creation time, attached photos
 * and the author as a UserBean; setters store what they are given without copying or checking.
 */
package com.dalnonor.web.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A comment on a wish. Equality and hashing use only id, as WishBean's do.
 */
public class CommentBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	private String content;

	private Long userId;

	private Long wishId;

	/**
	 * The Date is stored and returned as the same object, so changing it from outside also changes
	 * this comment's time.
	 */
	private Date dateCreated;

	private List<PhotoBean> photos;

	/**
	 * userBean and userId are set separately, and nothing here keeps them naming the same user.
	 */
	private UserBean userBean;

	@Override
	public boolean equals(Object o) {
		if (o instanceof CommentBean) {
			return id.equals(((CommentBean) o).getId());
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getWishId() {
		return wishId;
	}

	public void setWishId(Long wishId) {
		this.wishId = wishId;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public List<PhotoBean> getPhotos() {
		return photos;
	}

	public void setPhotos(List<PhotoBean> photos) {
		this.photos = photos;
	}

	public UserBean getUserBean() {
		return userBean;
	}

	public void setUserBean(UserBean userBean) {
		this.userBean = userBean;
	}
}
