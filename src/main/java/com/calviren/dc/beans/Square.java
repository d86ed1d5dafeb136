/*
 * Describes one theme tile in the square list: title, description, image, id and type, plus two
 * counters kept as strings. getCurrentcount falls back to todaycount until setCurrentcount stores
 * a value.
 */
package com.calviren.dc.beans;

/**
 * One theme in the square list.
 */
public class Square {

	private String title;

	private String todaycount;

	private String description;

	private String image;

	/**
	 * themeid is what GetApi.getTopicList takes to page through this theme's topics.
	 */
	private String themeid;

	private String type;

	private String currentcount;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTodaycount() {
		return todaycount;
	}

	public void setTodaycount(String todaycount) {
		this.todaycount = todaycount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getThemeid() {
		return themeid;
	}

	public void setThemeid(String themeid) {
		this.themeid = themeid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** A theme that has no count yet counts its posts of today as new. */
	public String getCurrentcount() {
		// For example, with todaycount "5" and currentcount never set, this returns "5"; after
		// setCurrentcount("2") it returns "2", and setting null brings the fallback back.
		return currentcount == null ? todaycount : currentcount;
	}

	public void setCurrentcount(String currentcount) {
		this.currentcount = currentcount;
	}

}
