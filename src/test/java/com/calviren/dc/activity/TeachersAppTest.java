package com.calviren.dc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.beans.User;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.utils.SharedPreferencesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Steps the teachers' tests share: the app started with an account signed in, reading rows, pulling. */
public abstract class TeachersAppTest extends AppTest {

	/** The app remembers the stored account uid as signed in (as after a log-in). */
	protected void signIn(String uid) throws Exception {
		SharedPreferencesUtils prefs = new SharedPreferencesUtils(RuntimeEnvironment.getApplication());
		prefs.setIS_Guide(true);
		prefs.setUID(uid);
		JSONObject account = user(uid);
		User user = new User();
		user.setUid(uid);
		user.setToken(account.getString("token"));
		user.setNickname(account.getString("nickname"));
		user.setType(account.getString("type"));
		new DatabaseImpl(RuntimeEnvironment.getApplication()).addUser(user);
	}

	/** Starts the app and returns the intent of the screen it routes to. */
	protected static Intent start() {
		Robolectric.buildActivity(RootActivity.class).setup();
		return nextScreen();
	}

	/** Starts the app as uid, signed in before, and returns the home screen it routes to. */
	protected HomeActivity home(String uid) throws Exception {
		signIn(uid);
		return open(start());
	}

	/** The stored account with this uid. */
	protected JSONObject user(String uid) throws Exception {
		JSONArray users = backend.data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("uid").equals(uid)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	/** Waits until the list holds count rows and returns the text of each row's tvName. */
	protected static List<String> names(LinearLayout list, int count) {
		waitFor(count + " rows", () -> list.getChildCount() == count);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
		}
		return names;
	}

	/** A finger drag over the view: positive dy pulls down, negative pulls up. */
	protected static void pull(View view, float dy) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static String screen(Intent intent) {
		return intent.getComponent().getShortClassName();
	}
}
