/*
 * Builds the ScrollView that PullToRefreshBase wraps as an anonymous subclass that passes each
 * scroll change on to a listener set through setScrollViewListener. The field is read on every
 * onScrollChanged call, so the listener can be set or replaced after the view exists.
 */
package com.calviren.dc.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.calviren.dc.R;
import com.calviren.dc.activity.TeacherDetailActivity;

/**
 * Pull-to-refresh around a ScrollView; the XML children become the ScrollView's content.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	private TeacherDetailActivity.ScrollViewListener mScrollViewListener;

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		ScrollView scrollView = new ScrollView(context, attrs) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				// With no listener set, scrolling behaves as in a plain ScrollView.
				if (mScrollViewListener != null) {
					mScrollViewListener.onScrollChanged(l, t, oldl, oldt);
				}
			}
		};
		// The XML id stays with this wrapper.
		scrollView.setId(R.id.scrollview);
		return scrollView;
	}

	public void setScrollViewListener(TeacherDetailActivity.ScrollViewListener listener) {
		mScrollViewListener = listener;
	}
}
