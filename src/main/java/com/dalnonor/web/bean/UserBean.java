/*
 * Serializable user profile holding nickname, gender, district, signature, email, creation time
 * and profile photo, all stored as set with no checks. toString shows only id and nickname, which
 * keeps the other fields out of logs.
 */
package com.dalnonor.web.bean;

import java.io.Serializable;
import java.util.Date;

public class UserBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	private String nickname;

	private String gender;

	private String district;

	/**
	 * Stored by reference, so a caller that changes the Date changes this user's value too.
	 */
	private Date dateCreated;

	private String sign;

	private String email;

	/**
	 * profilePhotoId and profilePhoto are set independently; either may be filled while the other
	 * stays null, and nothing here keeps them naming the same photo.
	 */
	private Long profilePhotoId;

	private PhotoBean profilePhoto;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Long getProfilePhotoId() {
		return profilePhotoId;
	}

	public void setProfilePhotoId(Long profilePhotoId) {
		this.profilePhotoId = profilePhotoId;
	}

	public PhotoBean getProfilePhoto() {
		return profilePhoto;
	}

	public void setProfilePhoto(PhotoBean profilePhoto) {
		this.profilePhoto = profilePhoto;
	}

	/**
	 * A null id or nickname prints as the text null.
	 */
	@Override
	public String toString() {
		return "UserBean [id=" + id + ", nickname=" + nickname + "]";
	}
}
