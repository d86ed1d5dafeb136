/*
 * Robolectric tests of a theme's topic list. The list opens from the square tab, shows fifteen
 * topics a page with the pinned one first, loads a shorter last page on a pull and then stops
 * loading, and a row opens the topic's detail. A second test checks that a title with a tag
 * picture shows at once and gains its tag later. It also checks that a tag arriving late never
 * lands on a row the adapter has since reused for another topic.
 */
package com.calviren.dc.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.utils.UiCommon;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SquareTopicListTest extends SquareAppTest {

	/**
	 * Returns the title of the visible row at that position; callers idle first so the ListView
	 * has created its rows.
	 */
	private static String title(ListView list, int row) {
		return text(list.getChildAt(row), R.id.tvContent);
	}

	@Test
	public void aThemeListsItsTopicsFifteenAPagePinnedFirstAndARowOpensItsTopic() throws Exception {
		HomeActivity home = home("t1");
		// llSquares can be null until the tab's content is in, so the wait checks for it before
		// counting three themes.
		home.findViewById(R.id.tab4).performClick();
		waitFor("the themes", () -> home.findViewById(R.id.llSquares) != null
				&& ((LinearLayout) home.findViewById(R.id.llSquares)).getChildCount() == 3);
		((LinearLayout) home.findViewById(R.id.llSquares)).getChildAt(0).performClick();
		TopicListActivity topics = open(nextScreen());
		assertEquals("口语角", ((TextView) topics.findViewById(R.id.tvTitle)).getText().toString());
		ListView list = (ListView) topics.findViewById(R.id.content_view);
		waitFor("the first page", () -> list.getAdapter().getCount() == 15);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("怎么练声调？", title(list, 0));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ivRe).getVisibility());
		assertEquals("你好，大家好", title(list, 1));
		assertEquals("2条评论", ((TextView) list.getChildAt(1).findViewById(R.id.tvCommentNum)).getText().toString());

		// With 15 rows, selecting 14 reaches the end; the pull then loads a page of 2, making 17.
		list.setSelection(14);
		shadowOf(Looper.getMainLooper()).idle();
		pull(topics.findViewById(R.id.refresh_view), -400);
		waitFor("the second page", () -> list.getAdapter().getCount() == 17);
		list.setSelection(16);
		// A full second of idle lets the earlier pull's refresh settle before the next try.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// the short page was the last: pulling up no longer loads
		pull(topics.findViewById(R.id.refresh_view), -400);
		// A scrollY of 0 right after the pull means no load is held open.
		assertEquals(0, topics.findViewById(R.id.refresh_view).getScrollY());

		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(1).performClick();
		Intent topic = nextScreen();
		assertEquals(".activity.TopicDetailActivity", screen(topic));
		// The detail receives the topic's id and its author's uid, s2.
		assertEquals("tp1", topic.getStringExtra("topicid"));
		assertEquals("s2", topic.getStringExtra("userid"));
	}

	@Test
	public void aTaggedTitleShowsAtOnceUnescapedAndNoLateTagWritesARecycledRow() throws Exception {
		JSONObject tp1 = find("topics", "topicid", "tp1");
		// Gives tp1 a tag URL, reusing its first image URL so the tag picture can load the same
		// way that image does.
		tp1.put("tagurl", tp1.getJSONArray("imagelist").getJSONObject(0).getString("imageurl"));
		home("t1");
		Bundle theme = new Bundle();
		theme.putString("themeid", "th1");
		UiCommon.INSTANCE.showActivity(14, theme);
		ListView list = (ListView) open(nextScreen()).findViewById(R.id.content_view);
		waitFor("the first page", () -> list.getAdapter().getCount() == 15);
		// Binds position 2 into a fresh row and notes its title, then rebinds that same row to tp1
		// at position 1 and back, the way a ListView recycles rows.
		View row = list.getAdapter().getView(2, null, list);
		String other = text(row, R.id.tvContent);
		list.getAdapter().getView(1, row, list);
		// Bound to the tagged topic, the row shows the plain title at once, without waiting for
		// the tag.
		assertEquals("你好，大家好", text(row, R.id.tvContent));
		list.getAdapter().getView(2, row, list);
		View tagged = list.getAdapter().getView(1, null, list);
		waitFor("the tag", () -> text(tagged, R.id.tvContent).startsWith(" "));
		// Waits until no task is running on AsyncTask's pool, so any tag load started for the
		// recycled row has had its chance to write.
		waitFor("the tag pictures", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(" 你好，大家好", text(tagged, R.id.tvContent));
		// The reused row, now bound to position 2, must still show that topic's title, untouched
		// by tp1's tag.
		assertEquals(other, text(row, R.id.tvContent));
	}
}
