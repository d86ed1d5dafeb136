/*
 * Teacher bean whose fields are all Strings except list, which holds nested entries of the same
 * type. getEList returns list's entries as VisitorTeacher objects, passing through any that
 * already are and converting raw maps or JSONObjects through JsonObjectTools.
 */
package com.calviren.dc.beans;

import com.calviren.dc.utils.JsonObjectTools;

import java.util.ArrayList;
import java.util.List;

/**
 * A teacher as listed to visitors.
 */
public class VisitorTeacher {

	private String uid;

	private String nickname;

	private String background;

	private String level;

	private String school;

	private String studentsnum;

	private String seniority;

	private String remark;

	private String tag;

	private String headpicpath;

	/**
	 * When JsonObjectTools fills this from a JSON array of objects, the declared element type
	 * VisitorTeacher makes each element a bean already.
	 */
	private List<VisitorTeacher> list;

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

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public String getStudentsnum() {
		return studentsnum;
	}

	public void setStudentsnum(String studentsnum) {
		this.studentsnum = studentsnum;
	}

	public String getSeniority() {
		return seniority;
	}

	public void setSeniority(String seniority) {
		this.seniority = seniority;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getHeadpicpath() {
		return headpicpath;
	}

	public void setHeadpicpath(String headpicpath) {
		this.headpicpath = headpicpath;
	}

	public List<VisitorTeacher> getList() {
		return list;
	}

	public void setList(List<VisitorTeacher> list) {
		this.list = list;
	}

	/**
	 * A null or empty list gives a new empty list; otherwise cls must yield VisitorTeacher elements.
	 */
	public List<VisitorTeacher> getEList(Class<?> cls) {
		// The empty case returns a new list, so callers may add to the result without touching the
		// field.
		List<VisitorTeacher> rList = new ArrayList<VisitorTeacher>();
		if (list == null || list.size() == 0) {
			return rList;
		}
		// mapToObjectListO keeps elements that are already cls instances and converts maps and
		// JSONObjects. Elements of any other kind are dropped, so the result can be shorter than
		// list.
		rList = (List<VisitorTeacher>) JsonObjectTools.mapToObjectListO(cls, list);
		return rList;
	}

}
