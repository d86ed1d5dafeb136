/*
 * Plain bean for a social login's account. Every field is a String with a matching getter and
 * setter and no checks, so callers parse expiry and sex themselves.
 */
package com.calviren.dc.beans;

import java.io.Serializable;

/**
 * The social-platform account returned by a Umeng OAuth login; passed between screens in a Bundle.
 */
public class UmengUser implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after recompiling. Changing it
	 * makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String openid;

	private String accesstoken;

	/**
	 * Kept as text. Nothing here turns it into a number or a time.
	 */
	private String expiresin;

	private String nickname;

	private String headpicpath;

	private String sex;//性别

	private String email;

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getAccesstoken() {
		return accesstoken;
	}

	public void setAccesstoken(String accesstoken) {
		this.accesstoken = accesstoken;
	}

	public String getExpiresin() {
		return expiresin;
	}

	public void setExpiresin(String expiresin) {
		this.expiresin = expiresin;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeadpicpath() {
		return headpicpath;
	}

	public void setHeadpicpath(String headpicpath) {
		this.headpicpath = headpicpath;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

}
