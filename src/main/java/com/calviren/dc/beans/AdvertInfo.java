/*
 * Holds one advert entry as three strings plus a nested list of entries of the same type. getEList
 * turns that nested list into a typed list by passing it, with a class token from the caller, to
 * JsonObjectTools.
 */
package com.calviren.dc.beans;

import com.calviren.dc.utils.JsonObjectTools;

import java.util.ArrayList;
import java.util.List;

public class AdvertInfo {
	private String image;

	private String topicid;

	private String weburl;

	/**
	 * Nested entries of the same type. This is null until setList is called, and getEList treats
	 * null the same as empty.
	 */
	private List<AdvertInfo> list;

	/**
	 * @return 返回 image
	 */
	public String getImage() {
		return image;
	}

	/**
	 * @param image
	 *            要设置的 image
	 */
	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * @return 返回 topicid
	 */
	public String getTopicid() {
		return topicid;
	}

	/**
	 * @param topicid
	 *            要设置的 topicid
	 */
	public void setTopicid(String topicid) {
		this.topicid = topicid;
	}

	/**
	 * @return 返回 weburl
	 */
	public String getWeburl() {
		return weburl;
	}

	/**
	 * @param weburl
	 *            要设置的 weburl
	 */
	public void setWeburl(String weburl) {
		this.weburl = weburl;
	}

	public List<AdvertInfo> getList() {
		return list;
	}

	public void setList(List<AdvertInfo> list) {
		this.list = list;
	}

	/**
	 * Returns a new empty ArrayList when list is null or has no items, so that path never yields
	 * null. Otherwise the result of JsonObjectTools.mapToObjectListO for cls and list is cast
	 * unchecked to List<AdvertInfo>, so element types are not verified at this point.
	 */
	public List<AdvertInfo> getEList(Class<?> cls) {
		List<AdvertInfo> rList = new ArrayList<AdvertInfo>();
		if (list == null || list.size() == 0) {
			return rList;
		}
		rList = (List<AdvertInfo>) JsonObjectTools.mapToObjectListO(cls, list);
		return rList;
	}

}
