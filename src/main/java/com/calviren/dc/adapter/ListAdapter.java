/*
 * Keeps a list for a BaseAdapter and refreshes the view whenever that list changes: setList
 * replaces it and addList appends to it. Until one of them runs, the count is zero.
 */
package com.calviren.dc.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List-backed adapter base; subclasses write getView. Not android.widget.ListAdapter.
 */
public abstract class ListAdapter<T> extends BaseAdapter {

	protected Activity mContext;

	protected List<T> mList;

	public ListAdapter(Activity context) {
		this.mContext = context;
	}

	public void setList(List<T> list) {
		this.mList = list;
		notifyDataSetChanged();
	}

	/**
	 * The first list passed in is kept by reference, so later appends write into the caller's own
	 * list.
	 */
	public void addList(List<T> list) {
		if (mList == null) {
			mList = list;
		} else {
			mList.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
