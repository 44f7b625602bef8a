/*
 * Serializable photo record with two URLs, a name, owner id, size, pixel dimensions and creation
 * time; every value is stored exactly as set.
 */
package com.dalnonor.web.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * A stored photo: fileUrl is the full image and suoUrl its smaller copy, both relative to the
 * photo host.
 */
public class PhotoBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	private String fileUrl;

	/**
	 * PhotoViewAdapter builds the thumbnail address as WishConfig.PHOTO_URL followed by this
	 * value, so it is a path without the host.
	 */
	private String suoUrl;

	private String photoName;

	private Long userId;

	/**
	 * A boxed Long, so it is null until set, unlike width and height.
	 */
	private Long size;

	/**
	 * Primitive ints default to 0, so a 0 width or height can also mean the value was never set.
	 */
	private int width;

	private int height;

	private Date dateCreated;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getSuoUrl() {
		return suoUrl;
	}

	public void setSuoUrl(String suoUrl) {
		this.suoUrl = suoUrl;
	}

	public String getPhotoName() {
		return photoName;
	}

	public void setPhotoName(String photoName) {
		this.photoName = photoName;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
}
