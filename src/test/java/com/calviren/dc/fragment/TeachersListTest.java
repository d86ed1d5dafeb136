/*
 * Robolectric tests of the home screen's teacher tab: the tag row with its sub-tags, the paged
 * teacher list and tapping a teacher to chat. The list is filled from backend.data. It loads ten
 * teachers a page, pulls up for more and pulls down for a fresh first page. idle runs the main
 * looper's queued work so clicks and scrolls take effect before the checks.
 */
package com.calviren.dc.fragment;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.ChatActivity;
import com.calviren.dc.activity.HomeActivity;
import com.calviren.dc.activity.TeachersAppTest;
import com.calviren.dc.beans.ContactItem;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.widget.FlowLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class TeachersListTest extends TeachersAppTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tagWithChildrenTogglesItsSubTagsAndOneWithoutOpensItsTeachers() throws Exception {
		HomeActivity home = home("s1");
		LinearLayout tags = (LinearLayout) home.findViewById(R.id.llTagList);
		// Four top-level tags are expected, in backend order.
		waitFor("the tags", () -> tags.getChildCount() == 4);
		String[] shown = new String[4];
		for (int i = 0; i < 4; i++) {
			shown[i] = text(tags.getChildAt(i), R.id.tvTag);
		}
		assertEquals(Arrays.asList("口语", "考试", "书法", "文化"), Arrays.asList(shown));

		// The first tag has sub-tags: one click shows them with the pointer triangle, and a second
		// click hides them again.
		tags.getChildAt(0).performClick();
		FlowLayout subTags = (FlowLayout) home.findViewById(R.id.tagFlowLayout2);
		assertEquals(View.VISIBLE, subTags.getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.ivTriangle1).getVisibility());
		assertEquals("日常会话", text(subTags.getChildAt(0), R.id.tvTag));
		assertEquals("商务口语", text(subTags.getChildAt(1), R.id.tvTag));
		tags.getChildAt(0).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.llTriangle).getVisibility());
		assertEquals(View.GONE, subTags.getVisibility());

		// The third tag has no sub-tags, so it opens CategoryTeacherActivity with its id and
		// title.
		tags.getChildAt(2).performClick();
		Intent category = nextScreen();
		assertEquals(".activity.CategoryTeacherActivity", screen(category));
		assertEquals("d3", category.getStringExtra("tdid"));
		assertEquals("书法", category.getStringExtra("title"));
	}

	@Test
	public void teachersComeTenAPageMoreOnPullUpAndAFreshListOnPullDown() throws Exception {
		HomeActivity home = home("s1");
		LinearLayout list = (LinearLayout) home.findViewById(R.id.llTeacherList);
		// The first page holds ten teachers in backend order.
		assertEquals(Arrays.asList("Lin", "Wang", "Zhao", "Qian", "Sun", "Zhou", "Wu", "Zheng", "Feng", "Chen"),
				names(list, 10));
		View lin = list.getChildAt(0);
		assertEquals("Lv.3", text(lin, R.id.tvLV));
		// The teaching years are formatted into the calviren39 string resource, here with 5.
		assertEquals(home.getString(R.string.calviren39, "5"), text(lin, R.id.tvTeachYears));
		assertEquals("Spoken Chinese", text(lin, R.id.tvContent));
		assertEquals(View.VISIBLE, lin.findViewById(R.id.tvInclass).getVisibility());
		TextView apt = (TextView) ((FlowLayout) lin.findViewById(R.id.tagFlowLayout)).getChildAt(0)
				.findViewById(R.id.tvTextItem);
		// Lin's status tag is shown with this exact text and text colour.
		assertEquals("空闲中", apt.getText().toString());
		assertEquals(0xff33aa66, apt.getCurrentTextColor());
		// Wang is online but not idle: not in class
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tvInclass).getVisibility());
		assertEquals("HSK,Business Chinese", text(list.getChildAt(1), R.id.tvContent));

		View refresh = home.findViewById(R.id.refresh_view);
		ScrollView content = (ScrollView) home.findViewById(R.id.content_view);
		// Scrolling far past the end clamps to the bottom, which is where a pull up (a negative
		// distance) loads the next page.
		content.scrollTo(0, Integer.MAX_VALUE / 2);
		idle();
		pull(refresh, -600);
		// The second page has only three teachers, Chu, Wei and Jiang, so the list grows to 13.
		assertEquals(Arrays.asList("Chu", "Wei", "Jiang"), names(list, 13).subList(10, 13));
		// a short page was the last: pulling up loads no more
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		content.scrollTo(0, Integer.MAX_VALUE / 2);
		idle();
		pull(refresh, -600);
		// Because that short page was the last, a further pull up loads nothing and leaves the
		// view at rest.
		assertEquals(0, refresh.getScrollY());

		JSONArray users = backend.data.getJSONArray("users");
		// Removing the first backend user, Lin, means a pull-down reload at the top starts with
		// Wang. Chu moves up to tenth place.
		users.remove(0);
		content.scrollTo(0, 0);
		idle();
		pull(refresh, 600);
		waitFor("the fresh list", () -> list.getChildCount() == 10 && text(list.getChildAt(0), R.id.tvName).equals("Wang"));
		assertEquals("Chu", text(list.getChildAt(9), R.id.tvName));
	}

	@Test
	public void tappingATeacherStoresTheContactAndOpensTheChatButNotWithMyself() throws Exception {
		HomeActivity home = home("t1");
		LinearLayout list = (LinearLayout) home.findViewById(R.id.llTeacherList);
		names(list, 10);
		// t1 is the first teacher, so tapping their own entry starts nothing.
		list.getChildAt(0).performClick();
		idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		list.getChildAt(1).performClick();
		Intent chat = nextScreen();
		assertEquals(".activity.ChatActivity", screen(chat));
		// Tapping Wang opens the chat with t2's contact and also stores that contact locally with
		// type 1.
		ContactItem contact = (ContactItem) chat.getSerializableExtra("contact");
		assertEquals("t2", contact.getUid());
		assertEquals("Wang", contact.getNickname());
		ContactItem stored = new DatabaseImpl(RuntimeEnvironment.getApplication()).getContact("t2");
		assertEquals("Wang", stored.getNickname());
		assertEquals("1", stored.getType());
		ChatActivity screen = open(chat);
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aTeacherWithNoNicknameNorHeadPictureIsStoredAndChattedWithToo() throws Exception {
		// An empty nickname still lets the contact be stored and the chat open.
		user("t2").put("nickname", "");
		HomeActivity home = home("t1");
		LinearLayout list = (LinearLayout) home.findViewById(R.id.llTeacherList);
		names(list, 10);
		list.getChildAt(1).performClick();
		assertEquals(".activity.ChatActivity", screen(nextScreen()));
		assertEquals("1", new DatabaseImpl(RuntimeEnvironment.getApplication()).getContact("t2").getType());
	}
}
