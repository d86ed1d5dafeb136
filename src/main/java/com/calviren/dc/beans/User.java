/*
 * Plain bean with ten String fields, each with a getter and setter and no checks or defaults.
 * Every value, uid and token included, is null until something sets it.
 */
package com.calviren.dc.beans;

/**
 * The logged-in account, as the server returns it and as the database keeps it.
 */
public class User {

	private String uid;

	private String username;

	private String nickname;

	/**
	 * level, type, activetype and idlestatus are stored as raw text. Any numeric or coded meaning
	 * is decided by the code that reads them, so comparisons here are string comparisons.
	 */
	private String level;

	private String sex;

	private String token;

	private String type;

	private String headpicpath;

	private String activetype;

	private String idlestatus;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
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

	public String getActivetype() {
		return activetype;
	}

	public void setActivetype(String activetype) {
		this.activetype = activetype;
	}

	public String getIdlestatus() {
		return idlestatus;
	}

	public void setIdlestatus(String idlestatus) {
		this.idlestatus = idlestatus;
	}

}
