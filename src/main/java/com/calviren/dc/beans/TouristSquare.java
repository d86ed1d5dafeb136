/*
 * Pairs a list of AdvertInfo entries with a list of Topic entries. Each list has a converter that
 * passes a class token from the caller and the list to JsonObjectTools. Each converter returns a
 * new empty ArrayList when that list is null or empty.
 */
package com.calviren.dc.beans;

import com.calviren.dc.utils.JsonObjectTools;

import java.util.ArrayList;
import java.util.List;

public class TouristSquare {

	private List<AdvertInfo> advertlist;

	private List<Topic> list;

	/**
	 * @return 返回 list
	 */
	public List<Topic> getList() {
		return list;
	}

	/**
	 * @param list
	 *            要设置的 list
	 */
	public void setList(List<Topic> list) {
		this.list = list;
	}

	public List<AdvertInfo> getAdvertlist() {
		return advertlist;
	}

	public void setAdvertlist(List<AdvertInfo> advertlist) {
		this.advertlist = advertlist;
	}

	/**
	 * Casts the helper's result for cls and list unchecked to List<Topic>, so the element type is
	 * not checked here.
	 */
	public List<Topic> getETopicList(Class<?> cls) {
		List<Topic> rList = new ArrayList<>();
		if (list == null || list.size() == 0) {
			return rList;
		}
		rList = (List<Topic>) JsonObjectTools.mapToObjectListO(cls, list);
		return rList;
	}

	/**
	 * Same steps for advertlist, with the result cast to List<AdvertInfo>.
	 */
	public List<AdvertInfo> getEAdvertinfoList(Class<?> cls) {
		List<AdvertInfo> rList = new ArrayList<>();
		if (advertlist == null || advertlist.size() == 0) {
			return rList;
		}
		rList = (List<AdvertInfo>) JsonObjectTools.mapToObjectListO(cls, advertlist);
		return rList;
	}

}
