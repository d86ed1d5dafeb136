package com.calviren.dc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout holding the input row that sits above the soft keyboard.
 */
public class Keyboard_Lin_Layout extends LinearLayout {

	public Keyboard_Lin_Layout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
