/*
 * Represents one comment entry as strings: id, remark, head picture path, nickname and time. It
 * also carries a nested list of entries of the same type, which getEList converts through
 * JsonObjectTools with a class token from the caller.
 */
package com.calviren.dc.beans;

import com.calviren.dc.utils.JsonObjectTools;

import java.util.ArrayList;
import java.util.List;

public class TeacherComment {

	private String evid;

	private String remark;

	private String headpicpath;

	private String nickname;

	private String evaluatetime;

	/**
	 * Null until setList is called; getEList treats null and empty the same.
	 */
	private List<TeacherComment> list;

	public String getEvid() {
		return evid;
	}

	public void setEvid(String evid) {
		this.evid = evid;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getHeadpicpath() {
		return headpicpath;
	}

	public void setHeadpicpath(String headpicpath) {
		this.headpicpath = headpicpath;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getEvaluatetime() {
		return evaluatetime;
	}

	public void setEvaluatetime(String evaluatetime) {
		this.evaluatetime = evaluatetime;
	}

	public List<TeacherComment> getList() {
		return list;
	}

	public void setList(List<TeacherComment> list) {
		this.list = list;
	}

	/**
	 * Returns a fresh empty list when list is null or empty. Otherwise it casts the helper's
	 * result for cls and list unchecked to List<TeacherComment>, so the element type is not
	 * verified here.
	 */
	public List<TeacherComment> getEList(Class<?> cls) {
		List<TeacherComment> tList = new ArrayList<>();
		if (list == null || list.size() == 0) {
			return tList;
		}
		tList = (List<TeacherComment>) JsonObjectTools.mapToObjectListO(cls, list);
		return tList;
	}

}
