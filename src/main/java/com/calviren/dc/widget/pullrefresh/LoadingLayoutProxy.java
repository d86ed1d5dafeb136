package com.calviren.dc.widget.pullrefresh;

import android.widget.TextView;

/**
 * What PullToRefreshBase.getLoadingLayoutProxy() returns: the labels of the loading views at both
 * ends (header and footer share them).
 */
public class LoadingLayoutProxy {

	CharSequence pullLabel;
	CharSequence refreshingLabel;
	CharSequence releaseLabel;
	private final TextView[] labelViews;

	LoadingLayoutProxy(CharSequence pullLabel, CharSequence refreshingLabel,
			CharSequence releaseLabel, TextView... labelViews) {
		this.pullLabel = pullLabel;
		this.refreshingLabel = refreshingLabel;
		this.releaseLabel = releaseLabel;
		this.labelViews = labelViews;
		show(pullLabel);
	}

	public void setPullLabel(CharSequence label) {
		pullLabel = label;
		show(label);
	}

	public void setRefreshingLabel(CharSequence label) {
		refreshingLabel = label;
	}

	public void setReleaseLabel(CharSequence label) {
		releaseLabel = label;
	}

	void show(CharSequence text) {
		for (TextView labelView : labelViews) {
			labelView.setText(text);
		}
	}
}
