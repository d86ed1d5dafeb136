/*
 * Opens the stand-alone "me" page through UiCommon's screen code 10, after the "me" tab has loaded
 * an account, and checks what the page shows and where its taps lead. One test follows the loaded
 * profile to the teacher's photo viewer and then closes the page. The other shows that when no
 * profile could be loaded, tapping the head starts no screen.
 */
package com.calviren.dc.activity.account;

import android.content.Intent;

import com.calviren.dc.R;
import com.calviren.dc.utils.UiCommon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stand-alone "me" page (code 10, the legacy square's "my" button). */
public class MinePageTest extends MineAppTest {

	@Test
	public void showsTheProfileOpensTheTeachersPhotosAndCloses() throws Exception {
		// Two photo entries are seeded on the teacher data; their credentials addresses must reach
		// the viewer as imagelist, in the same order.
		user("t1").getJSONObject("teacherdata").put("phtlist", new JSONArray()
				.put(new JSONObject().put("credentials", "http://images.cdn.example/p1.jpg"))
				.put(new JSONObject().put("credentials", "http://images.cdn.example/p2.jpg")));
		me("t1");
		UiCommon.INSTANCE.showActivity(10, null);
		MineActivity page = open(nextScreen());
		assertEquals("Lin", text(page.getWindow().getDecorView(), R.id.tv_name));

		page.findViewById(R.id.lin_pic).performClick();
		Intent photos = nextScreen();
		assertEquals(".activity.Image2Activity", screen(photos));
		assertArrayEquals(new String[] { "http://images.cdn.example/p1.jpg", "http://images.cdn.example/p2.jpg" },
				photos.getStringArrayExtra("imagelist"));

		page.findViewById(R.id.img_gone).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void headTapWithoutALoadedProfileOpensNothing() throws Exception {
		me("t1");
		// Renaming the account's uid on the backend makes the page's profile request fail, and
		// clearing UiCommon.mineInfo leaves no profile loaded.
		user("t1").put("uid", "t1-gone");
		UiCommon.mineInfo = null;
		UiCommon.INSTANCE.showActivity(10, null);
		MineActivity page = open(nextScreen());
		waitFor("the server's refusal", () -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		page.findViewById(R.id.ivHead).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
