/*
 * Covers the signed-in HomeActivity set up by TeachersAppTest. The tests check tab switching by
 * fragment tag and background colour, back navigation, the unread badge fed from the local
 * database, loading the profile into UiCommon.mineInfo, and push device registration against the
 * backend's devices array. The helpers idle the main looper after each click or key press, so
 * fragment transactions and posted work finish before the assertions run. Tests that stop the
 * backend restart it and store the new instance in the inherited backend field.
 */
package com.calviren.dc.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.beans.ChatCatalog;
import com.calviren.dc.beans.MedalInfo;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.fragment.MessageFragment;
import com.calviren.dc.fragment.MineFragment;
import com.calviren.dc.fragment.SquareFragment;
import com.calviren.dc.fragment.TeacherFragment;
import com.calviren.dc.utils.SharedPreferencesUtils;
import com.calviren.dc.utils.UiCommon;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends TeachersAppTest {

	private static boolean shown(HomeActivity home, Class<? extends Fragment> tab) {
		// Tab fragments are looked up with their class name as the tag; a tab counts as shown only
		// when it is found and visible.
		Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(tab.getName());
		return fragment != null && fragment.isVisible();
	}

	private static void back(HomeActivity home) {
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(HomeActivity home, int tab) {
		home.findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private JSONArray devices() throws Exception {
		// The devices array exists only after the first registration, so an empty array stands for
		// no devices before that.
		return backend.data.has("devices") ? backend.data.getJSONArray("devices") : new JSONArray();
	}

	@Test
	public void tabsSwitchAndBackReturnsToTheTeachersThenAsksBeforeExit() throws Exception {
		HomeActivity home = home("s1");
		assertTrue(shown(home, TeacherFragment.class));
		// The selected tab is marked by a ColorDrawable background in R.color.v.
		int highlight = home.getResources().getColor(R.color.v);
		assertEquals(highlight, ((ColorDrawable) home.findViewById(R.id.tab2).getBackground()).getColor());

		tap(home, R.id.tab3);
		assertTrue(shown(home, MessageFragment.class));
		assertFalse(shown(home, TeacherFragment.class));
		assertEquals(highlight, ((ColorDrawable) home.findViewById(R.id.tab3).getBackground()).getColor());
		tap(home, R.id.tab4);
		assertTrue(shown(home, SquareFragment.class));
		tap(home, R.id.tab5);
		assertTrue(shown(home, MineFragment.class));

		// Back from any tab other than the teachers tab returns to the teachers tab rather than
		// exiting.
		back(home);
		assertTrue(shown(home, TeacherFragment.class));
		assertFalse(shown(home, MineFragment.class));
		assertFalse(home.isFinishing());

		back(home);
		assertEquals(home.getString(R.string.exit_prompt), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		back(home);
		assertTrue(home.isFinishing());
	}

	@Test
	public void unreadBadgeShowsTheLocalTotalAndHidesAtZero() throws Exception {
		signIn("s1");
		DatabaseImpl db = new DatabaseImpl(RuntimeEnvironment.getApplication());
		// Two chats with 2 and 3 unread messages should give a badge total of 5.
		for (String[] chat : new String[][] { { "t1", "2" }, { "t2", "3" } }) {
			ChatCatalog catalog = new ChatCatalog();
			catalog.setChatid(chat[0]);
			catalog.setType(0);
			catalog.setUnreadnum(Integer.parseInt(chat[1]));
			db.addChatCatalog(catalog);
		}
		HomeActivity home = open(start());
		View badge = home.findViewById(R.id.relNum3);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("5", ((TextView) home.findViewById(R.id.tvMsgNum3)).getText().toString());

		// Both counts are set to 0, then the unreadnum broadcast makes the screen recount, and a
		// total of 0 hides the badge.
		db.updateUnReadNum("t1", 0);
		db.updateUnReadNum("t2", 0);
		home.sendBroadcast(new Intent("com.calviren.dc.action.unreadnum"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void openingLoadsMyProfileWithItsTeacherData() throws Exception {
		home("t2");
		// The profile is fetched in the background, so the test polls until UiCommon.mineInfo is
		// set.
		waitFor("my profile", () -> UiCommon.mineInfo != null);
		assertEquals("Wang", UiCommon.mineInfo.getNickname());
		assertEquals(1, UiCommon.mineInfo.getType());
		assertEquals("CTCSOL", ((MedalInfo) UiCommon.mineInfo.getTeacherdata().getMedallist().get(0)).getTitle());
		assertEquals("Classroom", ((MedalInfo) UiCommon.mineInfo.getTeacherdata().getPhtlist().get(0)).getTitle());
	}

	@Test
	public void profileTheServerDoesNotKnowShowsItsMessage() throws Exception {
		signIn("s2");
		JSONArray users = backend.data.getJSONArray("users");
		// Drops the last user entry; the assertion confirms it was s2, so the server no longer
		// knows the signed-in account.
		users.remove(users.length() - 1);
		assertEquals(null, user("s2"));
		open(start());
		waitFor("the message", () -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		// mineInfo stays null when the server rejects the profile request.
		assertEquals(null, UiCommon.mineInfo);
	}

	@Test
	public void deviceIsRegisteredOnceThePushServiceGivesItsId() throws Exception {
		home("s1");
		// getIS_REGIST becomes true only once the backend has stored a device with this uid and
		// UiCommon.DUID.
		waitFor("the device registered", () -> new SharedPreferencesUtils(RuntimeEnvironment.getApplication()).getIS_REGIST());
		assertEquals(1, devices().length());
		assertEquals("s1", devices().getJSONObject(0).getString("uid"));
		assertEquals(UiCommon.DUID, devices().getJSONObject(0).getString("duid"));
	}

	@Test
	public void deviceRegistrationIsRetriedUntilTheServerAnswers() throws Exception {
		signIn("s1");
		Intent intent = start();
		// The backend is stopped after start() but before the screen opens, so the first
		// registration attempt fails.
		Backend.stop();
		open(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// One second plus an idle lets the failed attempt finish; the flag must still be false.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new SharedPreferencesUtils(RuntimeEnvironment.getApplication()).getIS_REGIST());
		// The new instance replaces the field, so devices() reads the restarted backend's data.
		backend = Backend.start();
		// the next try comes 15 s after the first, not at once
		Thread.sleep(5000);
		shadowOf(Looper.getMainLooper()).idle();
		// About 6 s after the first try nothing is registered yet, which shows there was no
		// immediate retry; waitFor then waits for the delayed one.
		assertEquals(0, devices().length());
		waitFor("the retry", () -> new SharedPreferencesUtils(RuntimeEnvironment.getApplication()).getIS_REGIST());
		assertEquals("s1", devices().getJSONObject(0).getString("uid"));
	}
}
