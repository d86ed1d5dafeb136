package com.calviren.dc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.beans.User;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.utils.SharedPreferencesUtils;
import com.calviren.dc.utils.UiCommon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps the square's tests share: the app started with Lin (t1) signed in, opening a topic, pulling. */
public abstract class SquareAppTest extends AppTest {

	/** Starts the app as Lin, who signed in before, and returns the home screen it routes to. */
	protected HomeActivity home() throws Exception {
		new SharedPreferencesUtils(RuntimeEnvironment.getApplication()).setIS_Guide(true);
		JSONObject lin = backend.data.getJSONArray("users").getJSONObject(0);
		User user = new User();
		for (String key : new String[] { "uid", "token", "nickname", "type", "level", "headpicpath" }) {
			User.class.getMethod("set" + Character.toUpperCase(key.charAt(0)) + key.substring(1), String.class)
					.invoke(user, lin.getString(key));
		}
		new DatabaseImpl(RuntimeEnvironment.getApplication()).addUser(user);
		Robolectric.buildActivity(RootActivity.class).setup();
		return open(nextScreen());
	}

	/** The topic screen, opened as a topic row opens it. */
	protected TopicDetailActivity topic(String topicid) throws Exception {
		home();
		Bundle bundle = new Bundle();
		bundle.putString("topicid", topicid);
		bundle.putString("userid", find("topics", "topicid", topicid).getString("userid"));
		UiCommon.INSTANCE.showActivity(18, bundle);
		TopicDetailActivity detail = open(nextScreen());
		waitFor("the topic", () -> ((TextView) detail.findViewById(R.id.tvTopicTitle)).length() > 0);
		return detail;
	}

	/** The first stored row whose field holds value, or null. */
	protected JSONObject find(String key, String field, String value) throws Exception {
		JSONArray rows = backend.data.getJSONArray(key);
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).optString(field).equals(value)) {
				return rows.getJSONObject(i);
			}
		}
		return null;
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

	protected static String screen(Intent intent) {
		return intent.getComponent().getShortClassName();
	}
}
