/*
 * Holds the id, title and author id of one topic as three plain strings with no logic; topicid is
 * the kind of value GetApi.getTopicById takes.
 */
package com.calviren.dc.beans;

/**
 * The newest topic shown as the square's banner.
 */
public class NewComment {

	private String topicid;

	private String title;

	private String userid;

	public String getTopicid() {
		return topicid;
	}

	public void setTopicid(String topicid) {
		this.topicid = topicid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

}
