/*
 * Serializable data holder for one wish post: its text, type, author, anonymity, timestamps,
 * counters, coordinates, attached comments and photos, per-viewer flags and a lifecycle state.
 * Identity rests on id alone, because equals and hashCode both read only that field, so beans with
 * the same id collapse into one entry in sets and map keys. The counters are stored as Long but
 * read back as primitive long, and two accessor pairs share the single newComment field.
 */
package com.dalnonor.web.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class WishBean implements Serializable
{
	/**
	 * Fixed serialization id; changing it makes streams written with the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -5681174817099833278L;

	private Long id;

	private String content;

	private String wishType;

	private Long userId;

	private boolean isAnonymous;

	private String anonymousName;

	private Date dateCreated;

	private Long commentCount;

	private Long likeCount;

	private Float longitude;

	private Float latitude;

	private String location;

	private Long shelf;

	private Date dateCommented;

	private List<CommentBean> comments;

	private PhotoBean photo;

	private List<PhotoBean> photos;

	private boolean hasPhoto;
	
	private UserBean user;
	
	private String photoContent;
	
	private boolean isLiked;
	
	private boolean newComment;
	
	public static final int WISH_STATE_DELETE = -1;
	
	public static final int WISH_STATE_AVAILABLE = 0;
	
	/**
	 * Holds WISH_STATE_DELETE or WISH_STATE_AVAILABLE; an int defaults to 0, so a bean whose state
	 * is never set counts as available.
	 */
	private int state;
	
	public WishBean()
	{

	}

	/**
	 * Fills every scalar field; the primitive long counts are autoboxed into the Long fields,
	 * while comments, photos, photo, user, the flags and state keep their defaults.
	 */
	public WishBean(Long id, String content, String type, Long userId, boolean isAnonymous, String anonymousName, Date dateCreated, long commentCount, long likeCount, Float longitude,
			Float latitude, String location, Long shelf, Date dateCommented)
	{
		this.id=id;
		this.content=content;
		this.wishType=type;
		this.userId=userId;
		this.isAnonymous=isAnonymous;
		this.anonymousName=anonymousName;
		this.dateCreated=dateCreated;
		this.commentCount=commentCount;
		this.likeCount=likeCount;
		this.longitude=longitude;
		this.latitude=latitude;
		this.location=location;
		this.shelf=shelf;
		this.dateCommented=dateCommented;
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqauls = false;
		// Only another WishBean compares by id; any other argument falls back to Object's identity
		// check, which gives false here because o cannot be this.
		if(o instanceof WishBean) {
			WishBean on = (WishBean)o;
			isEqauls = id.equals(on.getId());
		} else {
			isEqauls = super.equals(o);
		}
		return isEqauls;
		
	}
	
	@Override
	public int hashCode() {
		// Hashes id only, matching equals, so beans that are equal by id land in the same hash
		// bucket.
		return id.hashCode();
	}
	
	public String getAnonymousName()
	{
		return anonymousName;
	}

	/**
	 * Unboxes the Long field; the no-arg constructor leaves it null, so set it before reading.
	 */
	public long getCommentCount()
	{
		return commentCount;
	}
	
	public List<CommentBean> getComments() {
		return comments;
	}
	
	public String getContent()
	{
		return content;
	}

	public Date getDateCommented()
	{
		return dateCommented;
	}

	public Date getDateCreated()
	{
		return dateCreated;
	}

	public Long getId()
	{
		return id;
	}

	/**
	 * The getter is named getIsAnonymous, so bean introspection sees the property as isAnonymous,
	 * paired with setIsAnonymous.
	 */
	public boolean getIsAnonymous()
	{
		return isAnonymous;
	}

	public Float getLatitude()
	{
		return latitude;
	}

	/**
	 * The same unboxing rule as getCommentCount applies to likeCount.
	 */
	public long getLikeCount()
	{
		return likeCount;
	}

	public String getLocation()
	{
		return location;
	}

	public Float getLongitude()
	{
		return longitude;
	}

	public PhotoBean getPhoto()
	{
		return photo;
	}

	public List<PhotoBean> getPhotos() {
		return photos;
	}

	public String getPhotoContent() {
		return photoContent;
	}
	
	public Long getShelf()
	{
		return shelf;
	}

	public int getState()
	{
		return state;
	}

	public UserBean getUser()
	{
		return user;
	}

	public Long getUserId()
	{
		return userId;
	}

	public String getWishType()
	{
		return wishType;
	}

	
	public boolean isLiked() {
		return isLiked;
	}
	
	public boolean isNewComment() {
		return newComment;
	}

	/**
	 * Alias of isNewComment that exposes the same field as property hasNewComment;
	 * setHasNewComment is its setter.
	 */
	public boolean isHasNewComment() {
		return newComment;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setAnonymousName(String anonymousName)
	{
		this.anonymousName=anonymousName;
	}

	public void setCommentCount(Long commentCount)
	{
		this.commentCount=commentCount;
	}
	
	public void setComments(List<CommentBean> comments) {
		this.comments = comments;
	}
	
	public void setContent(String content)
	{
		this.content=content;
	}

	public void setDateCommented(Date dateCommented)
	{
		this.dateCommented=dateCommented;
	}

	public void setDateCreated(Date dateCreated)
	{
		this.dateCreated=dateCreated;
	}

	public void setId(Long id)
	{
		this.id=id;
	}

	
	public void setIsAnonymous(boolean isAnonymous)
	{
		this.isAnonymous=isAnonymous;
	}
	
	public void setLatitude(Float latitude)
	{
		this.latitude=latitude;
	}
	
	public void setLikeCount(Long likeCount)
	{
		this.likeCount=likeCount;
	}
	
	/**
	 * Setter for the liked property that isLiked reads.
	 */
	public void setLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}
	
	public void setLocation(String location)
	{
		this.location=location;
	}
	
	public void setLongitude(Float longitude)
	{
		this.longitude=longitude;
	}
	
	public void setNewComment(boolean newComment) {
		this.newComment = newComment;
	}

	public void setHasNewComment(boolean hasNewComment) {
		this.newComment = hasNewComment;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}
	
	public void setPhoto(PhotoBean photo)
	{
		this.photo=photo;
	}
	
	public void setPhotos(List<PhotoBean> photos) {
		this.photos = photos;
	}

	public void setPhotoContent(String photoContent) {
		this.photoContent = photoContent;
	}
	
	public void setShelf(Long shelf)
	{
		this.shelf=shelf;
	}
	
	public void setState(int state)
	{
		this.state=state;
	}
	
	public void setUser(UserBean user)
	{
		this.user=user;
	}
	
	public void setUserId(Long userId)
	{
		this.userId=userId;
	}
	
	public void setWishType(String wishType)
	{
		this.wishType=wishType;
	}
	
	

}
