package com.calviren.dc.widget.slidelistview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calviren.dc.R;
import com.calviren.dc.adapter.ListAdapter;

/**
 * Adapter for a SlideListView, on the app's list-backed ListAdapter. Each row is a front layout
 * over optional left and right back layouts; sliding the front aside reveals the back (a delete button, for example).
 */
public abstract class SlideBaseAdapter<T> extends ListAdapter<T> {

	public SlideBaseAdapter(Activity context) {
		super(context);
	}

	/**
	 * Which back views the row can reveal, from the layouts it has.
	 */
	public SlideListView.SlideMode getSlideModeInPosition(int position) {
		boolean left = getLeftBackViewId(position) != 0;
		boolean right = getRightBackViewId(position) != 0;
		if (left && right) {
			return SlideListView.SlideMode.BOTH;
		} else if (left) {
			return SlideListView.SlideMode.LEFT;
		} else if (right) {
			return SlideListView.SlideMode.RIGHT;
		}
		return SlideListView.SlideMode.NONE;
	}

	/** Layout of the row's front. */
	public abstract int getFrontViewId(int position);

	/** Layout revealed at the left when the front slides right; 0 for none. */
	public abstract int getLeftBackViewId(int position);

	/** Layout revealed at the right when the front slides left; 0 for none. */
	public abstract int getRightBackViewId(int position);

	/**
	 * Builds a row: the slide_view_merge frame with the front and back layouts inflated into it.
	 * Subclasses call this from getView for a new row.
	 */
	protected View createConvertView(int position) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		FrameLayout row = new FrameLayout(mContext);
		inflater.inflate(R.layout.slide_view_merge, row, true);
		inflater.inflate(getFrontViewId(position),
				(ViewGroup) row.findViewById(R.id.slide_id_front_view), true);
		int leftId = getLeftBackViewId(position);
		if (leftId != 0) {
			inflater.inflate(leftId, (ViewGroup) row.findViewById(R.id.slide_id_left_back_view), true);
		}
		int rightId = getRightBackViewId(position);
		if (rightId != 0) {
			inflater.inflate(rightId, (ViewGroup) row.findViewById(R.id.slide_id_right_back_view), true);
		}
		return row;
	}
}
