/*
 * Shows a bottom-anchored year/month/day picker built from three wheels and reports the chosen
 * date as a Calendar on Confirm. setDate positions the wheels and fills the day list. The shared
 * change callback keeps currentYear, currentMonth and currentDay in step with the wheels and
 * rebuilds the day list whenever the year or month moves, so the day wheel only offers days that
 * exist. Confirm formats those three fields as text and parses them back into a Calendar for the
 * listener.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateSelectDialog extends Dialog implements OnWheelChangedListener,
		OnWheelClickedListener {

	private WheelView wheelView1, wheelView2, wheelView3;

	/**
	 * Year, one-based month and day, e.g. March 5 2024 is 2024, 3, 5; all are zero until setDate
	 * or a wheel change sets them.
	 */
	private int currentYear, currentMonth, currentDay;

	private List<Integer> years;

	private List<Integer> months;

	/**
	 * Shared with the day wheel's adapter and refilled in place; empty until setDate or a year or
	 * month change fills it.
	 */
	private List<Integer> days;

	private Context mContext;

	public DateSelectDialog(Context context, final DateSelectListener listener) {
		super(context, R.style.myDialogTheme);

		mContext = context;

		initData();
		initView(context, listener);
	}

	private void initData() {
		years = new ArrayList<Integer>();
		// 52 years, 1999 to 2050; row index i stands for year 1999 + i, which setDate and
		// onChanged rely on.
		for (int i = 1999; i <= 2050; i++) {
			years.add(i);
		}

		months = new ArrayList<Integer>();
		for (int i = 1; i <= 12; i++) {
			months.add(i);
		}

		days = new ArrayList<Integer>();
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
						try {
							String dateStr = getDateStr();
							// Parsing "2024-3-5" under this pattern gives March 5 2024; the
							// single-digit fields from getDateStr still parse because numeric
							// fields accept fewer digits than the pattern shows.
							SimpleDateFormat df = new SimpleDateFormat(
									"yyyy-MM-dd");
							Date date = df.parse(dateStr);
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(date);
							listener.dateSelect(calendar);
							cancel();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				});
		setContentView(view);

		wheelView1 = (WheelView) view.findViewById(R.id.wheelview1);
		wheelView1.setVisibleItems(5);
		wheelView1.setWheelBackground(R.drawable.wheel_bg_holo);
		wheelView1.setWheelForeground(R.drawable.wheel_val_holo);
		wheelView1.setViewAdapter(new MyWheelAdapter(context, years, 1));
		wheelView1.addClickingListener(this);
		wheelView1.addChangingListener(this);

		wheelView2 = (WheelView) view.findViewById(R.id.wheelview2);
		wheelView2.setVisibleItems(5);
		wheelView2.setWheelBackground(R.drawable.wheel_bg_holo);
		wheelView2.setWheelForeground(R.drawable.wheel_val_holo);
		wheelView2.setViewAdapter(new MyWheelAdapter(context, months, 2));
		wheelView2.addClickingListener(this);
		wheelView2.addChangingListener(this);

		wheelView3 = (WheelView) view.findViewById(R.id.wheelview3);
		wheelView3.setVisibleItems(5);
		wheelView3.setWheelBackground(R.drawable.wheel_bg_holo);
		wheelView3.setWheelForeground(R.drawable.wheel_val_holo);
		wheelView3.setViewAdapter(new MyWheelAdapter(context, days, 3));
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

	public void setDate(Calendar calendar) {
		currentYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12, and currentMonth - 1 below
		// turns it back into a row index.
		currentMonth = calendar.get(Calendar.MONTH) + 1;
		currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		wheelView1.setCurrentItem(currentYear - 1999);
		wheelView2.setCurrentItem(currentMonth - 1);

		// The day list is rebuilt from this calendar's own month length, e.g. 29 for February
		// 2024, and a fresh adapter is set so the wheel sees the new count.
		int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		days.clear();
		for (int i = 1; i <= maxDay; i++) {
			days.add(i);
		}
		wheelView3.setViewAdapter(new MyWheelAdapter(mContext, days, 3));
		wheelView3.setCurrentItem(currentDay - 1);
	}

	public String getDateStr() {
		return currentYear + "-" + currentMonth + "-" + currentDay;
	}

	@Override
	public void onItemClicked(WheelView wheel, int itemIndex) {
		wheel.setCurrentItem(itemIndex);
	}

	private int getMAX_DAY_OF_MONTH(int month) {
		Calendar c = Calendar.getInstance();
		// Day 1 is set before the month so a present day of 31 cannot roll the calendar into the
		// next month, e.g. 31 with February would become March.
		c.set(Calendar.DATE, 1);
		// the number of days in February depends on the selected year
		if (currentYear > 0) {
			// Skipped while currentYear is still 0, so the calendar then keeps the present year.
			c.set(Calendar.YEAR, currentYear);
		}
		c.set(Calendar.MONTH, month - 1);
		return c.getActualMaximum(Calendar.DATE);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == wheelView1) {
			// Row 25 gives 2024; the day list then gets that year's length of currentMonth.
			currentYear = newValue + 1999;
			days.clear();
			int maxDay = getMAX_DAY_OF_MONTH(currentMonth);
			for (int i = 1; i <= maxDay; i++) {
				days.add(i);
			}
			wheelView3.setViewAdapter(new MyWheelAdapter(mContext, days, 3));

			// Day 29 of February, after a move to 2023, is pulled back to row 27, day 28, the last
			// day that exists.
			if (currentDay > maxDay) {
				wheelView3.setCurrentItem(maxDay - 1);
			} else {
				wheelView3.setCurrentItem(currentDay - 1);
			}
		}
		if (wheel == wheelView2) {
			currentMonth = newValue + 1;
			days.clear();
			int maxDay = getMAX_DAY_OF_MONTH(currentMonth);
			for (int i = 1; i <= maxDay; i++) {
				days.add(i);
			}
			wheelView3.setViewAdapter(new MyWheelAdapter(mContext, days, 3));

			// Same clamp as for the year: day 31 moving to April lands on row 29, day 30.
			if (currentDay > maxDay) {
				wheelView3.setCurrentItem(maxDay - 1);
			} else {
				wheelView3.setCurrentItem(currentDay - 1);
			}
		}
		if (wheel == wheelView3) {
			currentDay = newValue + 1;
		}
	}

	class MyWheelAdapter extends AbstractWheelTextAdapter {
		private List<Integer> data;
		private int type;

		protected MyWheelAdapter(Context context, List<Integer> data, int type) {
			super(context, R.layout.wheel_item, 0);
			setItemTextResource(R.id.tvItem);
			this.data = data;
			this.type = type;
		}

		public int getItemsCount() {
			return data.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			String unit = "";
			// type picks the unit suffix: 1 year, 2 month, 3 day; any other value leaves it empty,
			// e.g. 5 with type 3 reads as "5" followed by the day string.
			switch (type) {
			case 1:
				unit = mContext.getString(R.string.year);
				break;
			case 2:
				unit = mContext.getString(R.string.month);
				break;
			case 3:
				unit = mContext.getString(R.string.day);
				break;
			}
			return String.valueOf(data.get(index)) + unit;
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
