package com.calviren.dc.widget.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list a PullToRefreshLayout wraps. The layout itself asks it whether it sits at the top or
 * the bottom (canScrollVertically), so nothing else is needed here.
 */
public class PullableListView extends ListView {

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
