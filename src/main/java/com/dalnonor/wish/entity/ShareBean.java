/*
 * Serializable pair made of a share entry's title and an int icon, both set by the only
 * constructor. The setters can replace either value later, and toString shows both.
 */
package com.dalnonor.wish.entity;

import java.io.Serializable;

public class ShareBean implements Serializable{

	private String title;
	
	private int shareIcon;
	
	public ShareBean(String title,int shareIcon){
		this.title=title;
		this.shareIcon=shareIcon;
	}

	public int getShareIcon() {
		return shareIcon;
	}

	public String getTitle() {
		return title;
	}

	public void setShareIcon(int shareIcon) {
		this.shareIcon = shareIcon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return "ShareBean [title=" + title + ", shareIcon=" + shareIcon + "]";
	}
	
}
