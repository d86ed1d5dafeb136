package com.calviren.dc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.calviren.dc.listener.ScrollViewListener;

/**
 * ScrollView that reports its scroll changes to a ScrollViewListener.
 */
public class MyScrollView extends ScrollView {

	private ScrollViewListener scrollViewListener;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
