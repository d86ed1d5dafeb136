package com.calviren.dc.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.activity.account.LoginActivity;
import com.calviren.dc.utils.SharedPreferencesUtils;
import com.calviren.dc.utils.UiCommon;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GuestHomeTest extends AppTest {

	/** The guest home, reached as a new user does: start, then "look around". */
	public static TouristHomeActivity lookAround() {
		new SharedPreferencesUtils(RuntimeEnvironment.getApplication()).setIS_Guide(true);
		Robolectric.buildActivity(RootActivity.class).setup();
		Init2Activity init = open(nextScreen());
		init.findViewById(R.id.tvLook).performClick();
		Intent guest = nextScreen();
		assertEquals(TouristHomeActivity.class.getName(), guest.getComponent().getClassName());
		assertTrue(init.isFinishing());
		return open(guest);
	}

	/** A finger pulling a pull-to-refresh view down from its top, and letting go. */
	public static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		int[] ys = { 10, 60, 2000, 2000 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0));
		}
	}

	@Test
	public void lookAroundShowsTeachersAndSquareByTabOrSwipe() {
		TouristHomeActivity home = lookAround();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.VISIBLE, home.findViewById(R.id.llLineLeft).getVisibility());

		home.findViewById(R.id.llRight).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, home.findViewById(R.id.llLineRight).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.llLineLeft).getVisibility());

		pager.setCurrentItem(0); // a swipe back to the teachers
		assertEquals(View.VISIBLE, home.findViewById(R.id.llLineLeft).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.llLineRight).getVisibility());
	}

	@Test
	public void guestLogsInWithTheCloseButtonScreenAndReachesHome() {
		TouristHomeActivity home = lookAround();
		home.findViewById(R.id.ivLogin).performClick();
		Intent login = nextScreen();
		assertEquals(1, login.getIntExtra("type", 0));
		LoginActivity closed = open(login);
		assertEquals(View.INVISIBLE, closed.findViewById(R.id.btnLeft).getVisibility());
		closed.findViewById(R.id.btnRight).performClick(); // the close button: back to looking around
		assertTrue(closed.isFinishing());
		assertFalse(home.isFinishing());

		LoginActivity activity = open(login);
		((EditText) activity.findViewById(R.id.edtEmail)).setText("lin@example.com");
		((EditText) activity.findViewById(R.id.edtPassword)).setText("teach123");
		activity.findViewById(R.id.btnLogin).performClick();
		Intent next = nextScreen();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("t1", UiCommon.user.getUid());
		assertTrue(home.isFinishing());
	}

	@Test
	public void backOnTheGuestHomeAsksOnceThenLeaves() {
		TouristHomeActivity home = lookAround();
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(home.getString(R.string.exit_prompt), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}
}
