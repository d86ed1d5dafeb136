package com.calviren.dc.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps the text it watches within maxLength characters by cutting off the extra input, and
 * reports every change to an optional listener.
 */
public class MyTextWatcher implements TextWatcher {

	private int maxLength;
	private WatchListener listener;

	// start and end of the text inserted by the last change
	private int insertStart, insertEnd;
	// true while this watcher shortens the text itself
	private boolean cutting;

	/**
	 * The watcher works on the Editable it is handed, so it stays correct even when it is added to
	 * another field than edit.
	 */
	public MyTextWatcher(EditText edit, int maxLength) {
		this.maxLength = maxLength;
	}

	public void setListener(WatchListener listener) {
		this.listener = listener;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (cutting) {
			return;
		}
		insertStart = start;
		insertEnd = start + count;
		if (listener != null) {
			listener.onChanged();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (cutting) {
			return;
		}
		int extra = s.length() - maxLength;
		if (extra > 0) {
			// Drops the tail of the new input; if the input is shorter than the excess, the
			// text's own tail goes too.
			cutting = true;
			int end = Math.min(insertEnd, s.length());
			int start = Math.max(insertStart, end - extra);
			if (start < end) {
				s.delete(start, end);
			}
			if (s.length() > maxLength) {
				s.delete(maxLength, s.length());
			}
			cutting = false;
		}
		if (listener != null) {
			listener.afterChanged(s);
		}
	}

	public interface WatchListener {
		void onChanged();

		void afterChanged(Editable s);
	}
}
