/*
 * Maps the profile JSON. The same class is used both for the outer answer, whose basicdata holds
 * the profile and teacherdata the teacher part, and for that inner profile. Fields missing from
 * the JSON keep their defaults: sex 0, type 0 and nationality CN.
 */
package com.calviren.dc.beans;

/**
 * My profile. The server wraps it: basicdata holds the profile, teacherdata the teacher part.
 */
public class MineInfo {

	/**
	 * GetApi.updateUserInfo sends this uid as userid.
	 */
	private String uid;

	private String nickname;

	private String headpicpath;

	private String level;//会员级别

	private String email;

	private int sex;//0女，1男

	private String remark;

	private String nationality = "CN";//国籍代码，默认CN

	private int type;//0学生，1老师

	private MineInfo basicdata;

	private TeacherInfo teacherdata;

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

	public String getHeadpicpath() {
		return headpicpath;
	}

	public void setHeadpicpath(String headpicpath) {
		this.headpicpath = headpicpath;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getNationality() {
		return nationality;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public MineInfo getBasicdata() {
		return basicdata;
	}

	public void setBasicdata(MineInfo basicdata) {
		this.basicdata = basicdata;
	}

	public TeacherInfo getTeacherdata() {
		return teacherdata;
	}

	public void setTeacherdata(TeacherInfo teacherdata) {
		this.teacherdata = teacherdata;
	}

}
