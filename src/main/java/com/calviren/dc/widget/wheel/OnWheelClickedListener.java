package com.calviren.dc.widget.wheel;

/**
 * Told when an item other than the current one is tapped.
 */
public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
