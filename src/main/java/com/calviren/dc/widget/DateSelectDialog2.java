/*
 * Shows a bottom-anchored month/day/hour picker that edits one Calendar, selectedCalendar, and
 * hands that instance to the listener on Confirm. initData builds the month, day and hour labels
 * and presets selectedCalendar to the next full hour. setDate copies a date's month, day and hour
 * into it and moves the wheels there. The shared change callback writes each wheel move into
 * selectedCalendar and, when the month moves, rebuilds the day list for that month.
 */
package com.calviren.dc.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.calviren.dc.R;
import com.calviren.dc.widget.wheel.AbstractWheelTextAdapter;
import com.calviren.dc.widget.wheel.OnWheelChangedListener;
import com.calviren.dc.widget.wheel.OnWheelClickedListener;
import com.calviren.dc.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DateSelectDialog2 extends Dialog implements OnWheelChangedListener,
		OnWheelClickedListener {

	private WheelView wheelView1, wheelView2, wheelView3;

	private Calendar nowCalendar;

	private List<String> months;
	private String monthStr;

	private List<String> days;
	private String dayStr;

	private List<String> times;

	/**
	 * The only value reported; neither the wheels nor setDate set its YEAR field directly.
	 */
	private Calendar selectedCalendar;

	private Context mContext;

	public DateSelectDialog2(Context context, final DateSelectListener listener) {
		super(context, R.style.myDialogTheme);

		mContext = context;

		initData();
		initView(context, listener);
	}

	private void initData() {
		nowCalendar = Calendar.getInstance();

		months = new ArrayList<String>();
		monthStr = mContext.getString(R.string.month);
		for (int i = 1; i <= 12; i++) {
			months.add(i + monthStr);
		}

		days = new ArrayList<String>();
		dayStr = mContext.getString(R.string.day);
		// The initial day list follows the present month's length, e.g. 30 in April.
		int maxDay = nowCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 1; i <= maxDay; i++) {
			days.add(i + dayStr);
		}

		times = new ArrayList<String>();
		int hour = nowCalendar.get(Calendar.HOUR_OF_DAY);
		// 24 labels, "00:00" to "23:00", so a row index equals the hour of day.
		for (int i = 0; i < 24; i++) {
			if (i < 10) {
				times.add("0" + i + ":00");
			} else {
				times.add(i + ":00");
			}

		}

		selectedCalendar = Calendar.getInstance();
		// Preset to the next full hour: at 14:37 this gives 15:00:00; at 23:xx, hour 24 makes the
		// lenient calendar roll to 00:00 of the next day.
		selectedCalendar.set(Calendar.HOUR_OF_DAY, hour + 1);
		selectedCalendar.set(Calendar.MINUTE, 00);
		selectedCalendar.set(Calendar.SECOND, 00);

	}

	private void initView(Context context, final DateSelectListener listener) {
		View view = getLayoutInflater().inflate(R.layout.dialog_date_selecter,
				null);
		view.findViewById(R.id.tvCancl).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cancel();
					}
				});
		view.findViewById(R.id.tvConfirm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Passes the dialog's own Calendar, not a copy.
						listener.dateSelect(selectedCalendar);
						cancel();
					}
				});
		setContentView(view);

		wheelView1 = (WheelView) view.findViewById(R.id.wheelview1);
		wheelView1.setVisibleItems(5);
		wheelView1.setWheelBackground(R.drawable.wheel_bg_holo);
		wheelView1.setWheelForeground(R.drawable.wheel_val_holo);
		wheelView1.setViewAdapter(new MyWheelAdapter(context, months));
		wheelView1.addClickingListener(this);
		wheelView1.addChangingListener(this);

		wheelView2 = (WheelView) view.findViewById(R.id.wheelview2);
		wheelView2.setVisibleItems(5);
		wheelView2.setWheelBackground(R.drawable.wheel_bg_holo);
		wheelView2.setWheelForeground(R.drawable.wheel_val_holo);
		wheelView2.setViewAdapter(new MyWheelAdapter(context, days));
		wheelView2.addClickingListener(this);
		wheelView2.addChangingListener(this);

		wheelView3 = (WheelView) view.findViewById(R.id.wheelview3);
		wheelView3.setVisibleItems(5);
		wheelView3.setWheelBackground(R.drawable.wheel_bg_holo);
		wheelView3.setWheelForeground(R.drawable.wheel_val_holo);
		wheelView3.setViewAdapter(new MyWheelAdapter(context, times));
		wheelView3.addClickingListener(this);
		wheelView3.addChangingListener(this);

		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
		window.setWindowAnimations(R.style.dialoganimstyle);
		setCancelable(false);
	}

	/**
	 * Sets selectedCalendar's month, day and hour to the date's, positions the wheels and rebuilds
	 * the day and hour lists. A wheel already on the date's row fires no change.
	 */
	public void setDate(Calendar calendar) {
		int currentMonth = calendar.get(Calendar.MONTH) + 1;
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		int currentTime = calendar.get(Calendar.HOUR_OF_DAY);
		// Month, day and hour are stored before any wheel moves, so any change callback those
		// moves fire reads the target day when it clamps.
		selectedCalendar.set(Calendar.MONTH, currentMonth - 1);
		selectedCalendar.set(Calendar.DAY_OF_MONTH, currentDay);
		selectedCalendar.set(Calendar.HOUR_OF_DAY, currentTime);
		wheelView1.setCurrentItem(currentMonth - 1);

		// The day count comes from the passed calendar, e.g. 29 for February 2024, rather than
		// from the present year as getMAX_DAY_OF_MONTH uses.
		int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		days.clear();
		for (int i = 1; i <= maxDay; i++) {
			days.add(i + dayStr);
		}
		wheelView2.setViewAdapter(new MyWheelAdapter(mContext, days));
		wheelView2.setCurrentItem(currentDay - 1);

		nowCalendar = Calendar.getInstance();
		times.clear();
		for (int i = 0; i < 24; i++) {
			if (i < 10) {
				times.add("0" + i + ":00");
			} else {
				times.add(i + ":00");
			}
		}
		wheelView3.setViewAdapter(new MyWheelAdapter(mContext, times));
		wheelView3.setCurrentItem(currentTime);
	}

	private int getMAX_DAY_OF_MONTH(int month) {
		Calendar c = Calendar.getInstance();
		// Setting day 1 first keeps a present day of 31 from rolling a shorter month over, e.g. 31
		// with June would read as July 1; the year stays the present one.
		c.set(Calendar.DATE, 1);
		c.set(Calendar.MONTH, month - 1);
		return c.getActualMaximum(Calendar.DATE);
	}

	@Override
	public void onItemClicked(WheelView wheel, int itemIndex) {
		wheel.setCurrentItem(itemIndex);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == wheelView1) {
			int currentMonth = newValue + 1;
			// Read before any field changes, so the comparison below uses the day selected under
			// the old month.
			int currentDay = selectedCalendar.get(Calendar.DAY_OF_MONTH);
			int maxDay = getMAX_DAY_OF_MONTH(currentMonth);
			days.clear();
			for (int i = 1; i <= maxDay; i++) {
				days.add(i + mContext.getString(R.string.day));
			}
			wheelView2.setViewAdapter(new MyWheelAdapter(mContext, days));

			// The clamp keeps selectedCalendar inside the month: day 31 moving to April (row 3)
			// stores day 30 and row 29 instead of rolling into May.
			if (currentDay > maxDay) {
				wheelView2.setCurrentItem(maxDay - 1);
				selectedCalendar.set(Calendar.DAY_OF_MONTH, maxDay);
			} else {
				wheelView2.setCurrentItem(currentDay - 1);
				selectedCalendar.set(Calendar.DAY_OF_MONTH, currentDay);
			}
			selectedCalendar.set(Calendar.MONTH, currentMonth - 1);
		}
		if (wheel == wheelView2) {
			// Row index is zero-based, so row 0 is day 1.
			selectedCalendar.set(Calendar.DAY_OF_MONTH, newValue + 1);
		}
		if (wheel == wheelView3) {
			// Row index is the hour, e.g. row 9 is "09:00"; minute and second stay at the zero set
			// in initData.
			selectedCalendar.set(Calendar.HOUR_OF_DAY, newValue);
		}
	}

	class MyWheelAdapter extends AbstractWheelTextAdapter {
		private List<String> data;
		private int type;

		protected MyWheelAdapter(Context context, List<String> data) {
			super(context, R.layout.wheel_item, 0);
			setItemTextResource(R.id.tvItem);
			this.data = data;
		}

		public int getItemsCount() {
			return data.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return data.get(index);
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			return super.getItem(index, convertView, parent);
		}
	}

	public interface DateSelectListener {
		void dateSelect(Calendar calendar);
	}
}
