/*
 * Drives the guest home screen reached through lookAround(). It covers switching between the two
 * pager pages by tab click or by swipe, with the underline following the current page. It also
 * covers signing in from the guest screen through a LoginActivity started with type 1, and the
 * two-press back exit. nextScreen and open from AppTest turn the started intent into the next
 * activity.
 */
package com.calviren.dc.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.activity.account.LoginActivity;
import com.calviren.dc.utils.UiCommon;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GuestHomeTest extends AppTest {

	@Test
	public void lookAroundShowsTeachersAndSquareByTabOrSwipe() {
		TouristHomeActivity home = lookAround();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		// Two pages: the teachers page at index 0 and the square page at index 1.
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
		// The guest entry opens login with type 1; in that mode the left button is invisible and
		// the right button closes the screen.
		assertEquals(1, login.getIntExtra("type", 0));
		LoginActivity closed = open(login);
		assertEquals(View.INVISIBLE, closed.findViewById(R.id.btnLeft).getVisibility());
		closed.findViewById(R.id.btnRight).performClick(); // the close button: back to looking around
		// Closing finishes only the login screen; the guest home stays open.
		assertTrue(closed.isFinishing());
		assertFalse(home.isFinishing());

		// The same intent opens a second login screen, this time for an actual sign-in.
		LoginActivity activity = open(login);
		((EditText) activity.findViewById(R.id.edtEmail)).setText("lin@example.com");
		((EditText) activity.findViewById(R.id.edtPassword)).setText("teach123");
		activity.findViewById(R.id.btnLogin).performClick();
		Intent next = nextScreen();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// A successful sign-in stores the account in UiCommon.user and finishes the guest home, so
		// back cannot return to it.
		assertEquals("t1", UiCommon.user.getUid());
		assertTrue(home.isFinishing());
	}

	@Test
	public void backOnTheGuestHomeAsksOnceThenLeaves() {
		TouristHomeActivity home = lookAround();
		// The first back press only shows the exit_prompt toast; a second press finishes the
		// screen.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(home.getString(R.string.exit_prompt), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}
}
