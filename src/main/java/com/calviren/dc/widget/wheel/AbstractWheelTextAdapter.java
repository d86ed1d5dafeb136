package com.calviren.dc.widget.wheel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Supplies a WheelView with item views: an inflated item layout whose text view shows
 * getItemText(index).
 */
public abstract class AbstractWheelTextAdapter {

	private LayoutInflater inflater;
	private int itemResource;
	// id of the TextView inside the item layout; 0 when the layout itself is the TextView
	private int itemTextResource;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.inflater = LayoutInflater.from(context);
		this.itemResource = itemResource;
		this.itemTextResource = itemTextResource;
	}

	public void setItemTextResource(int itemTextResource) {
		this.itemTextResource = itemTextResource;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public View getItem(int index, View convertView, ViewGroup parent) {
		return bind(convertView, parent, getItemText(index));
	}

	/**
	 * A blank item for the rows above the first and below the last item.
	 */
	View getEmptyItem(View convertView, ViewGroup parent) {
		return bind(convertView, parent, "");
	}

	private View bind(View convertView, ViewGroup parent, CharSequence text) {
		if (convertView == null) {
			convertView = inflater.inflate(itemResource, parent, false);
		}
		TextView textView = (TextView) (itemTextResource == 0 ? convertView
				: convertView.findViewById(itemTextResource));
		textView.setText(text);
		return convertView;
	}
}
