/*
 * Checks the guest home's teacher list against the users seeded in backend.data, where type "1"
 * marks a teacher. teacherList waits until the list holds one row per such user, and row builds a
 * row straight from the adapter, so rows off screen can be read too. One test opens the first
 * teacher's details. The other adds a teacher and pulls to reload, then pulls again with the
 * backend stopped and expects the list unchanged.
 */
package com.calviren.dc.fragment;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.activity.TeacherDetailActivity;
import com.calviren.dc.activity.TouristHomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GuestTeachersTest extends AppTest {

	/** Row i as the list draws it. */
	private static View row(ListView list, int i) {
		// Passing null as the recycled view makes the adapter build a fresh row for position i,
		// whether or not the list has laid that row out.
		return list.getAdapter().getView(i, null, list);
	}

	private int teachers() throws Exception {
		int n = 0;
		for (int i = 0; i < backend.data.getJSONArray("users").length(); i++) {
			// optString yields an empty string for a user without a type, so such users are not
			// counted.
			n += "1".equals(backend.data.getJSONArray("users").getJSONObject(i).optString("type")) ? 1 : 0;
		}
		return n;
	}

	/** The guest home's teacher list, once it shows every stored teacher. */
	private ListView teacherList(TouristHomeActivity home) throws Exception {
		ListView list = (ListView) home.findViewById(R.id.content_view);
		int seeded = teachers();
		waitFor("the teachers", () -> list.getCount() == seeded);
		return list;
	}

	@Test
	public void guestSeesRecommendedTeachersAndOpensOne() throws Exception {
		TouristHomeActivity home = lookAround();
		ListView list = teacherList(home);
		View lin = row(list, 0);
		assertEquals("Lin", text(lin, R.id.tvName));
		assertEquals("Lv.3", text(lin, R.id.tvLv));
		assertEquals("Beijing Normal University", text(lin, R.id.tvSchool));
		assertEquals(home.getString(R.string.calviren18, "12"), text(lin, R.id.tvStudentNum));
		assertEquals(home.getString(R.string.calviren60, "5"), text(lin, R.id.tvTeachTime));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detail = nextScreen();
		assertEquals(TeacherDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen receives the teacher's uid and nickname as extras.
		assertEquals("t1", detail.getStringExtra("uid"));
		assertEquals("Lin", detail.getStringExtra("name"));
	}

	@Test
	public void pullingDownReloadsTheTeachersAndAFailedReloadKeepsThem() throws Exception {
		TouristHomeActivity home = lookAround();
		ListView list = teacherList(home);
		backend.data.getJSONArray("users").put(new JSONObject().put("uid", "g9").put("type", "1")
				.put("nickname", "Wu").put("school", "Fudan").put("tag", "HSK"));
		// Counted after the new user is added, so shown is the earlier count plus one and Wu is
		// the last row.
		int shown = teachers();

		View refresh = home.findViewById(R.id.refresh_view);
		TextView state = (TextView) refresh.findViewById(R.id.state_tv);
		pull(refresh, 2000);
		waitFor("the new teacher", () -> list.getCount() == shown);
		View wu = row(list, shown - 1);
		assertEquals("Wu", text(wu, R.id.tvName));
		assertEquals("Fudan", text(wu, R.id.tvSchool));
		assertEquals("HSK", text(wu, R.id.tvTag));
		// Wu has no level or student count, so the level is blank and the count shows 0.
		assertEquals("", text(wu, R.id.tvLv));
		assertEquals(home.getString(R.string.calviren18, "0"), text(wu, R.id.tvStudentNum));
		assertEquals(home.getString(R.string.refresh_succeed), state.getText().toString());

		Backend.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the result shown, the header hides
		pull(refresh, 2000);
		waitFor("the reload to end", () -> state.getText().toString().equals(home.getString(R.string.refresh_succeed)));
		// The failed reload leaves the list at the count from the successful one.
		assertEquals(shown, list.getCount());
	}
}
