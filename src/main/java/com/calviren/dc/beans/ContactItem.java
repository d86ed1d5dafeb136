package com.calviren.dc.beans;

import java.io.Serializable;

/**
 * A chat contact, stored in the contact table and passed to ChatActivity as extra "contact".
 */
public class ContactItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uid;

	private String nickname;

	private String type;//1老师

	private String headpicpath;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getHeadpicpath() {
		return headpicpath;
	}

	public void setHeadpicpath(String headpicpath) {
		this.headpicpath = headpicpath;
	}

}
