package com.calviren.dc.utils;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class QuoteTextview extends TextView {

	private int availableWidth;
	private String content;
	private float textsize;
	private TextPaint testPaint;
	private float spiltWidth;
	private float maxNameWidth;
	public static final String spiltStr = "  ----";
	private static final String eStr = "…";
	private int reservedWidth=50;

	public QuoteTextview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	private void initialise() {
		testPaint = new TextPaint();
		testPaint.set(this.getPaint());
		textsize = this.getTextSize();
		// reservedWidth is 20 dip in pixels, held back from the two-line width budget.
		reservedWidth=UiCommon.INSTANCE.convertDip2Pixel(20);
	}

	// shortens the quote and the name after spiltStr so both fit into two lines
	private void refitText(String text, int textWidth) {
		if (textWidth > 0) {
			availableWidth = textWidth - this.getPaddingLeft()
					- this.getPaddingRight();
			spiltWidth = testPaint.measureText(spiltStr);
			maxNameWidth=UiCommon.INSTANCE.convertDip2Pixel(50);
			// Only text containing spiltStr and wider than two lines minus reservedWidth is shortened. For
			// example, availableWidth 300 and reservedWidth 40 give a limit of 560 px.
			if (testPaint.measureText(text) > 2*availableWidth-reservedWidth && text.indexOf(spiltStr) >= 0) {
				content = text.substring(0, text.indexOf(spiltStr));
				// The quote must leave room for the separator and a name up to maxNameWidth.
				if (testPaint.measureText(content) >2*availableWidth - spiltWidth
						- maxNameWidth-reservedWidth) {
					getSubStr();
					content += eStr;
					Log.e("QuoteTag",content+"");
					String nameStr = text.substring(text.indexOf(spiltStr));
					if(!TextUtils.isEmpty(nameStr)){
						if (testPaint.measureText(nameStr) > maxNameWidth
								+ spiltWidth) {
							while (testPaint.measureText(nameStr + eStr) > spiltWidth
									+ maxNameWidth) {
								// nameStr still begins with spiltStr, so the separator is trimmed
								// along with the name when space is short.
								nameStr = nameStr.substring(0,
										nameStr.length() - 3);
							}
							nameStr += "...";
						}
					}
					// setText calls onTextChanged again, so the shortened text is measured once
					// more.
					this.setText(content + nameStr);
					postInvalidate();
				}
			}
		}
	}

	private void getSubStr() {
		while (content.length() >= 3 && testPaint.measureText(content + eStr) > 2*availableWidth-spiltWidth
				- maxNameWidth-reservedWidth) {
			// Trims three characters per pass until the quote plus ellipsis fits the budget, or
			// fewer than three characters are left.
			content = content.substring(0,
					content.length() - 3);
		}
		// If the text has a line break, only the first line is kept when it already fills a line.
		// Otherwise the first two lines are kept, and the ellipsis is added after.
		String[] arrays = content.split("\n");
		if (arrays != null && arrays.length > 1) {
			if (testPaint.measureText(arrays[0]) > availableWidth) {
				content = arrays[0];
			} else {
				content = arrays[0] + "\n" + arrays[1];
			}
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText(text.toString(),this.getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only width changes refit the text; a change in height alone does nothing.
		if (w != oldw) {
			refitText(this.getText().toString(), w);
		}
	}

}
