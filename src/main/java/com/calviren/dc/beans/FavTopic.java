package com.calviren.dc.beans;

import com.calviren.dc.utils.JsonObjectTools;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of topics with the server's total count.
 */
public class FavTopic {

	private int count;//总条数

	private List<Topic> list;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<Topic> getList() {
		return list;
	}

	public void setList(List<Topic> list) {
		this.list = list;
	}

	/**
	 * A null or empty list gives a new empty list; otherwise cls must yield Topic elements.
	 */
	public List<Topic> getEList(Class<?> cls) {
		List<Topic> rList = new ArrayList<Topic>();
		if (list == null || list.size() == 0) {
			return rList;
		}
		rList = (List<Topic>) JsonObjectTools.mapToObjectListO(cls, list);
		return rList;
	}

}
