package com.calviren.dc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * View for a GIF expression. The chat rows show GIFs with GifImageView; ChatAdapter only keeps a
 * list typed with this class.
 */
public class GifView extends View {

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
