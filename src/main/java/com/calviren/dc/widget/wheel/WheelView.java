package com.calviren.dc.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items: the current item sits in the middle, dragging or flinging turns the
 * wheel, and it always comes to rest on a whole item. Items come from an AbstractWheelTextAdapter.
 */
public class WheelView extends View {

	// duration in ms of the snap onto a whole item
	private static final int JUSTIFY_DURATION = 200;

	private AbstractWheelTextAdapter viewAdapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	private int itemHeight = 0;
	private Drawable centerDrawable;

	// the item views drawn this frame, from (currentItem - half) to (currentItem + half)
	private final LinearLayout itemsLayout;
	// offset of the wheel from the current item, in pixels; positive when dragged down
	private int scrollingOffset;
	private boolean isScrolling;
	private int lastScrollY;
	private final Scroller scroller;
	private final GestureDetector gestureDetector;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				isScrolling = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastScrollY = 0;
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				isScrolling = true;
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A tap on another row reports that row's item.
				int items = Math.round((e.getY() - getHeight() / 2f) / itemHeight);
				int index = currentItem + items;
				if (items != 0 && index >= 0 && index < viewAdapter.getItemsCount()) {
					for (OnWheelClickedListener listener : clickingListeners) {
						listener.onItemClicked(WheelView.this, index);
					}
				}
				return true;
			}
		});
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setWheelBackground(int resource) {
		setBackgroundResource(resource);
	}

	/**
	 * The band that marks the current item.
	 */
	public void setWheelForeground(int resource) {
		centerDrawable = getContext().getResources().getDrawable(resource);
		invalidate();
	}

	/**
	 * The current item is kept as it is, so a caller can set a shorter list and then choose the
	 * item with setCurrentItem, which reports the change.
	 */
	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		itemsLayout.removeAllViews();
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Out-of-range indexes are clamped to the first or last item. A change is reported to the
	 * changing listeners.
	 */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		scrollingOffset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
		}
		invalidate();
	}

	/**
	 * Fills itemsLayout with the item views around the current item and measures it.
	 */
	private void buildItems(int width) {
		List<View> recycled = new ArrayList<View>();
		for (int i = 0; i < itemsLayout.getChildCount(); i++) {
			recycled.add(itemsLayout.getChildAt(i));
		}
		itemsLayout.removeAllViews();
		int half = visibleItems / 2 + 1;
		int count = viewAdapter.getItemsCount();
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			View convertView = recycled.isEmpty() ? null : recycled.remove(0);
			View item = i >= 0 && i < count ? viewAdapter.getItem(i, convertView, itemsLayout)
					: viewAdapter.getEmptyItem(convertView, itemsLayout);
			itemsLayout.addView(item);
		}
		itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		itemsLayout.layout(0, 0, width, itemsLayout.getMeasuredHeight());
		itemHeight = itemsLayout.getChildAt(0).getMeasuredHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		if (viewAdapter != null) {
			buildItems(width);
			height = itemHeight * visibleItems;
		}
		setMeasuredDimension(width,
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewAdapter == null) {
			return;
		}
		buildItems(getWidth());
		int centerTop = (getHeight() - itemHeight) / 2;
		// Drawn beneath the items, so the current item's text stays readable.
		if (centerDrawable != null) {
			centerDrawable.setBounds(0, centerTop, getWidth(), centerTop + itemHeight);
			centerDrawable.draw(canvas);
		}
		int half = visibleItems / 2 + 1;
		canvas.save();
		canvas.clipRect(0, getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());
		canvas.translate(0, centerTop + scrollingOffset - half * itemHeight);
		itemsLayout.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null || itemHeight == 0) {
			return true;
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& !isScrolling) {
			justify();
		}
		return true;
	}

	/**
	 * Turns the wheel by delta pixels, moving the current item by every whole item passed. The
	 * wheel stops at the first and last items.
	 */
	private void doScroll(int delta) {
		int count = viewAdapter.getItemsCount();
		if (count == 0 || itemHeight == 0) {
			return;
		}
		int offset = scrollingOffset + delta;
		int steps = offset / itemHeight;
		int pos = currentItem - steps;
		if (pos < 0) {
			pos = 0;
		} else if (pos > count - 1) {
			pos = count - 1;
		}
		offset -= (currentItem - pos) * itemHeight;
		setCurrentItem(pos);
		// no turning beyond the ends
		if (pos == 0 && offset > 0 || pos == count - 1 && offset < 0) {
			offset = 0;
			scroller.forceFinished(true);
		}
		scrollingOffset = offset;
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (!isScrolling) {
			return;
		}
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			invalidate();
		} else {
			isScrolling = false;
			justify();
		}
	}

	/**
	 * Snaps the wheel onto the nearest whole item.
	 */
	private void justify() {
		int offset = scrollingOffset;
		if (offset == 0 || itemHeight == 0) {
			return;
		}
		int distance;
		if (Math.abs(offset) > itemHeight / 2) {
			distance = offset > 0 ? itemHeight - offset : -itemHeight - offset;
		} else {
			distance = -offset;
		}
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
		isScrolling = true;
		invalidate();
	}
}
