package com.calviren.dc.widget.slidelistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calviren.dc.R;

/**
 * ListView whose rows (built by a SlideBaseAdapter) slide sideways under a horizontal drag to
 * reveal their back views. One row is open at a time; a touch anywhere else closes it.
 */
public class SlideListView extends ListView {

	/** Which back views a row may reveal. */
	public enum SlideMode {
		LEFT, RIGHT, BOTH, NONE
	}

	// duration in ms of the open and close animation
	private static final int ANIMATION_TIME = 200;

	private final int touchSlop;
	private float downX, downY;
	// the row under the current touch, if it can slide
	private View touchRow;
	private SlideMode touchMode;
	private float startTranslation;
	private boolean sliding;
	// true while a touch that only closed the open row goes on
	private boolean blocked;
	private View openRow;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Rows are rebound to other items, so none stays open.
			closeNow();
		}

		@Override
		public void onInvalidated() {
			closeNow();
		}
	};

	public SlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (getAdapter() != null) {
			getAdapter().unregisterDataSetObserver(observer);
		}
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			sliding = false;
			blocked = false;
			findTouchRow((int) downX, (int) downY);
			if (openRow != null && (openRow != touchRow || isOnFront(openRow, downX))) {
				// A touch outside the open row's back view only closes it.
				animateTo(openRow, 0);
				openRow = null;
				blocked = true;
				return true;
			}
			if (touchRow != null) {
				startTranslation = front(touchRow).getTranslationX();
			}
		}
		if (blocked) {
			return true;
		}
		if (sliding) {
			if (action == MotionEvent.ACTION_MOVE) {
				slideTo(startTranslation + ev.getX() - downX);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				settle();
				sliding = false;
			}
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE && touchRow != null) {
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
				// The drag becomes a slide: the list and the row's children lose the touch.
				sliding = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				downX = ev.getX();
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void findTouchRow(int x, int y) {
		touchRow = null;
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION || !(getAdapter() instanceof SlideBaseAdapter)) {
			return;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		SlideMode mode = ((SlideBaseAdapter<?>) getAdapter()).getSlideModeInPosition(position);
		if (row != null && front(row) != null && mode != SlideMode.NONE) {
			touchRow = row;
			touchMode = mode;
		}
	}

	private static View front(View row) {
		return row.findViewById(R.id.slide_id_front_view);
	}

	private static boolean isOnFront(View row, float x) {
		View front = front(row);
		float left = front.getLeft() + front.getTranslationX();
		return x >= left && x < left + front.getWidth();
	}

	/**
	 * Moves the touched row's front to translation, within what its back views allow, and shows
	 * the back view on the uncovered side.
	 */
	private void slideTo(float translation) {
		View left = touchRow.findViewById(R.id.slide_id_left_back_view);
		View right = touchRow.findViewById(R.id.slide_id_right_back_view);
		float min = touchMode == SlideMode.RIGHT || touchMode == SlideMode.BOTH ? -right.getWidth() : 0;
		float max = touchMode == SlideMode.LEFT || touchMode == SlideMode.BOTH ? left.getWidth() : 0;
		translation = Math.max(min, Math.min(max, translation));
		left.setVisibility(translation > 0 ? VISIBLE : INVISIBLE);
		right.setVisibility(translation < 0 ? VISIBLE : INVISIBLE);
		front(touchRow).setTranslationX(translation);
	}

	/**
	 * After a slide the row opens fully if it was slid past half its back view, else it closes.
	 */
	private void settle() {
		float translation = front(touchRow).getTranslationX();
		float target = 0;
		if (translation < 0) {
			int width = touchRow.findViewById(R.id.slide_id_right_back_view).getWidth();
			target = -translation > width / 2f ? -width : 0;
		} else if (translation > 0) {
			int width = touchRow.findViewById(R.id.slide_id_left_back_view).getWidth();
			target = translation > width / 2f ? width : 0;
		}
		animateTo(touchRow, target);
		openRow = target != 0 ? touchRow : null;
	}

	private void animateTo(final View row, float target) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(front(row), "translationX", target);
		animator.setDuration(ANIMATION_TIME);
		if (target == 0) {
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					hideBackViews(row);
				}
			});
		}
		animator.start();
	}

	private void closeNow() {
		if (openRow != null) {
			front(openRow).setTranslationX(0);
			hideBackViews(openRow);
			openRow = null;
		}
	}

	private static void hideBackViews(View row) {
		row.findViewById(R.id.slide_id_left_back_view).setVisibility(INVISIBLE);
		row.findViewById(R.id.slide_id_right_back_view).setVisibility(INVISIBLE);
	}
}
