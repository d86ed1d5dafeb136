/*
 * Models a tag that carries both a nested list of tags and a list of child tags. Each list is read
 * back typed through its own converter, which passes the class token and the list to
 * JsonObjectTools. Both converters return a new empty ArrayList when their source is null or
 * empty. Ids and the display index are strings, so any numeric use of displayindex needs parsing
 * by the caller.
 */
package com.calviren.dc.beans;

import com.calviren.dc.utils.JsonObjectTools;

import java.util.ArrayList;
import java.util.List;

public class TeacherTag {

	private String remark;

	private String direction;

	private String title;

	private String tdid;

	private String displayindex;

	private String ptdid;//主动能力服务配置的技巧id

	private String icon;

	/**
	 * Tags of the same type held alongside children. getEList reads this list, while
	 * getChildrenEList reads children.
	 */
	private List<TeacherTag> list;

	private List<TeacherTag> children;// 子标签

	/**
	 * @return 返回 icon
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * @param icon
	 *            要设置的 icon
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * @return 返回 title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            要设置的 title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return 返回 remark
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * @param remark
	 *            要设置的 remark
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * @return 返回 direction
	 */
	public String getDirection() {
		return direction;
	}

	/**
	 * @param direction
	 *            要设置的 direction
	 */
	public void setDirection(String direction) {
		this.direction = direction;
	}

	public List<TeacherTag> getChildren() {
		return children;
	}

	public void setChildren(List<TeacherTag> children) {
		this.children = children;
	}

	public String getTdid() {
		return tdid;
	}

	public void setTdid(String tdid) {
		this.tdid = tdid;
	}

	public String getDisplayindex() {
		return displayindex;
	}

	public void setDisplayindex(String displayindex) {
		this.displayindex = displayindex;
	}

	public String getPtdid() {
		return ptdid;
	}

	public void setPtdid(String ptdid) {
		this.ptdid = ptdid;
	}

	public List<TeacherTag> getList() {
		return list;
	}

	public void setList(List<TeacherTag> list) {
		this.list = list;
	}

	/**
	 * Returns a new empty list when list is null or empty. Otherwise it returns the helper's
	 * output cast unchecked to List<TeacherTag>, with no element type check here.
	 */
	public List<TeacherTag> getEList(Class<?> cls) {
		List<TeacherTag> rList = new ArrayList<TeacherTag>();
		if (list == null || list.size() == 0) {
			return rList;
		}
		rList = (List<TeacherTag>) JsonObjectTools.mapToObjectListO(cls, list);
		return rList;
	}

	/**
	 * Same steps as getEList but on children. Only this instance's children list is passed, and
	 * this method itself does not descend into grandchildren.
	 */
	public List<TeacherTag> getChildrenEList(Class<?> cls) {
		List<TeacherTag> rList = new ArrayList<TeacherTag>();
		if (children == null || children.size() == 0) {
			return rList;
		}
		rList = (List<TeacherTag>) JsonObjectTools.mapToObjectListO(cls, children);
		return rList;
	}

}
