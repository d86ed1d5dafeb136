/*
 * Pairs a list of Square entries with one NewComment value. getEList converts that list through
 * JsonObjectTools using a class token from the caller.
 */
package com.calviren.dc.beans;

import com.calviren.dc.utils.JsonObjectTools;

import java.util.ArrayList;
import java.util.List;

public class ESquare {

	/**
	 * This is null until setList is called, and getEList treats null and empty alike.
	 */
	private List<Square> list;

	private NewComment newdata;

	/**
	 * @return 返回 list
	 */
	public List<Square> getList() {
		return list;
	}

	/**
	 * @param list
	 *            要设置的 list
	 */
	public void setList(List<Square> list) {
		this.list = list;
	}

	/**
	 * @return 返回 newdata
	 */
	public NewComment getNewdata() {
		return newdata;
	}

	/**
	 * @param newdata
	 *            要设置的 newdata
	 */
	public void setNewdata(NewComment newdata) {
		this.newdata = newdata;
	}

	/**
	 * A null or empty list yields a new empty ArrayList. Any other list goes to mapToObjectListO
	 * with cls, and the result is cast unchecked, so element types are not checked here.
	 */
	public List<Square> getEList(Class<?> cls) {
		List<Square> rList = new ArrayList<>();
		if (list == null || list.size() == 0) {
			return rList;
		}
		rList = (List<Square>) JsonObjectTools.mapToObjectListO(cls, list);
		return rList;
	}

}
