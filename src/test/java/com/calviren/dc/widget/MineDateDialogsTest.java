/*
 * Robolectric tests of two wheel date dialogs, each shown from a bare Activity. The test sets a
 * date, taps wheels a number of rows from the middle, confirms, and reads the Calendar handed to
 * the callback into picked. day builds its Calendar with all fields cleared, so confirmed times
 * compare exactly.
 */
package com.calviren.dc.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.widget.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The date dialogs that nothing in the app opens yet, shown by a caller that picks a date on the wheels. */
@RunWith(RobolectricTestRunner.class)
public class MineDateDialogsTest {

	/**
	 * A one-element array lets the callback lambdas store the chosen Calendar.
	 */
	private final Calendar[] picked = new Calendar[1];

	private static Activity caller() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A finger tap on the wheel, rows above (negative) or below its middle row. */
	private static void tap(Dialog dialog, int wheel, int rows) {
		// Idling first lets the shown dialog finish laying out the wheels before the tap.
		shadowOf(Looper.getMainLooper()).idle();
		AppTest.tap((WheelView) dialog.findViewById(wheel), rows);
	}

	private static Calendar day(int year, int month, int day, int hour) {
		Calendar calendar = Calendar.getInstance();
		// Clearing zeroes minutes, seconds and milliseconds, so getTime values compare equal.
		calendar.clear();
		// Calendar months are zero-based, so day(2016, 1, 31, 0) means 31 January.
		calendar.set(year, month - 1, day, hour, 0);
		return calendar;
	}

	@Test
	public void yearMonthDayKeepsTheDayWithinTheMonth() {
		DateSelectDialog dialog = new DateSelectDialog(caller(), c -> picked[0] = c);
		dialog.setDate(day(2016, 1, 31, 0));
		dialog.show();
		// Moving the month wheel one row from 31 January gives February. The day is limited to 29
		// because 2016 is a leap year, and the text shows no zero padding.
		tap(dialog, R.id.wheelview2, 1);
		assertEquals("2016-2-29", dialog.getDateStr());
		tap(dialog, R.id.wheelview1, -1);
		dialog.findViewById(R.id.tvConfirm).performClick();
		// Moving the year wheel one row up gives 2015, whose February has 28 days, so the
		// confirmed date is 28 February 2015.
		assertEquals(day(2015, 2, 28, 0).getTime(), picked[0].getTime());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void monthDayHourPicksTheHour() {
		DateSelectDialog2 dialog = new DateSelectDialog2(caller(), c -> picked[0] = c);
		dialog.setDate(day(2026, 3, 10, 14));
		dialog.show();
		tap(dialog, R.id.wheelview2, 1);
		// In this dialog the second wheel moves the day (10 to 11) and the third the hour (14 to
		// 16). March stays month 2, and minutes stay 0.
		tap(dialog, R.id.wheelview3, 2);
		dialog.findViewById(R.id.tvConfirm).performClick();
		assertEquals(2, picked[0].get(Calendar.MONTH));
		assertEquals(11, picked[0].get(Calendar.DAY_OF_MONTH));
		assertEquals(16, picked[0].get(Calendar.HOUR_OF_DAY));
		assertEquals(0, picked[0].get(Calendar.MINUTE));
	}

	@Test
	public void monthDayHourConfirmsADateOnTheWheelsFirstRows() {
		DateSelectDialog2 dialog = new DateSelectDialog2(caller(), c -> picked[0] = c);
		dialog.setDate(day(2026, 1, 1, 0));
		dialog.show();
		// Confirming 1 January 00:00 without moving a wheel returns month 0, day 1, hour 0.
		dialog.findViewById(R.id.tvConfirm).performClick();
		assertEquals(0, picked[0].get(Calendar.MONTH));
		assertEquals(1, picked[0].get(Calendar.DAY_OF_MONTH));
		assertEquals(0, picked[0].get(Calendar.HOUR_OF_DAY));
	}
}
