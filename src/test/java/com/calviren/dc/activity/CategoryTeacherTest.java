/*
 * Tests the category screen reached from the home screen's direction tags. A text sub-tag lists
 * its teachers ten at a time, and pulling up at the bottom loads more. Paging stays correct when
 * the backend's list shifts between pages. An image sub-tag shows its brand and description above
 * its teachers.
 */
package com.calviren.dc.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.calviren.dc.R;
import com.calviren.dc.widget.FlowLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CategoryTeacherTest extends TeachersAppTest {

	/** The home screen's direction tags, once loaded. */
	private LinearLayout tags(HomeActivity home) {
		LinearLayout tags = (LinearLayout) home.findViewById(R.id.llTagList);
		// The tags are polled for until all four from the backend fixture are shown.
		waitFor("the tags", () -> tags.getChildCount() == 4);
		return tags;
	}

	@Test
	public void subTagListsItsTeachersTenAPage() throws Exception {
		HomeActivity home = home("s1");
		tags(home).getChildAt(0).performClick();
		((FlowLayout) home.findViewById(R.id.tagFlowLayout2)).getChildAt(0).performClick();
		Intent intent = nextScreen();
		// The first sub-tag of the first tag carries id d11, which is passed to the category
		// screen as tdid.
		assertEquals("d11", intent.getStringExtra("tdid"));
		CategoryTeacherActivity category = open(intent);
		assertEquals("日常会话", text(category, R.id.tvTitle));
		assertEquals(View.GONE, category.findViewById(R.id.llBrand).getVisibility());
		LinearLayout list = (LinearLayout) category.findViewById(R.id.llTeacherList);
		assertEquals(Arrays.asList("Lin", "Wang", "Zhao", "Qian", "Sun", "Zhou", "Wu", "Zheng", "Feng", "Chen"),
				names(list, 10));

		((ScrollView) category.findViewById(R.id.content_view)).scrollTo(0, Integer.MAX_VALUE / 2);
		// After the scroll to the bottom, the main looper is idled so the scroll takes effect
		// before the pull. A negative distance pulls up, which loads the next page and adds Chu as
		// the eleventh row.
		shadowOf(Looper.getMainLooper()).idle();
		pull(category.findViewById(R.id.refresh_view), -600);
		assertEquals("Chu", names(list, 11).get(10));
	}

	@Test
	public void aPageStartingWithATeacherAlreadyShownStillLetsThePullLoadTheNext() throws Exception {
		JSONArray users = backend.data.getJSONArray("users");
		for (int i = 0; i < 10; i++) {
			// Ten copies of t3 under new uids give this sub-tag enough teachers for three pages.
			users.put(new JSONObject(user("t3").toString()).put("uid", "x" + i));
		}
		HomeActivity home = home("s1");
		tags(home).getChildAt(0).performClick();
		((FlowLayout) home.findViewById(R.id.tagFlowLayout2)).getChildAt(0).performClick();
		CategoryTeacherActivity category = open(nextScreen());
		LinearLayout list = (LinearLayout) category.findViewById(R.id.llTeacherList);
		names(list, 10);
		// a new teacher comes first, so the next page starts with the last one shown
		JSONArray moved = new JSONArray().put(new JSONObject(user("t3").toString()).put("uid", "new"));
		for (int i = 0; i < users.length(); i++) {
			moved.put(users.get(i));
		}
		backend.data.put("users", moved);
		// Each pull asks for the next ten by position. With "new" placed first, page two begins
		// with the tenth teacher already shown, so it adds only nine rows (19). Page three then
		// adds the last two (21), which shows the repeat did not stop paging.
		for (int rows : new int[] { 19, 21 }) {
			// Idling the looper for a second lets work posted with a delay by the previous load
			// run before the next pull.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			((ScrollView) category.findViewById(R.id.content_view)).scrollTo(0, Integer.MAX_VALUE / 2);
			shadowOf(Looper.getMainLooper()).idle();
			pull(category.findViewById(R.id.refresh_view), -600);
			names(list, rows);
		}
	}

	@Test
	public void imageSubTagShowsItsBrandAndDescriptionAboveItsTeachers() throws Exception {
		HomeActivity home = home("s1");
		tags(home).getChildAt(1).performClick();
		// The second tag's sub-tags show as brands in tagFlowLayout while the text flow layout is
		// hidden; the fixture gives it two brands.
		FlowLayout brands = (FlowLayout) home.findViewById(R.id.tagFlowLayout);
		assertEquals(View.VISIBLE, brands.getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.tagFlowLayout2).getVisibility());
		assertEquals(2, brands.getChildCount());
		brands.getChildAt(0).performClick();
		CategoryTeacherActivity category = open(nextScreen());
		assertEquals("考试", text(category, R.id.tvTitle));
		assertEquals(View.VISIBLE, category.findViewById(R.id.llBrand).getVisibility());
		assertEquals("HSK", text(category, R.id.tvBrand));
		assertEquals("汉语水平考试\n一级到六级", text(category, R.id.tvBrandDesc));
		// Only four teachers belong to this brand, so the list stops at four rows.
		assertEquals(Arrays.asList("Lin", "Wang", "Sun", "Chen"),
				names((LinearLayout) category.findViewById(R.id.llTeacherList), 4));
	}
}
