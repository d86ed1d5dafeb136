/*
 * Robolectric tests of the square tab: per-theme counts of today's new posts, the last-comment
 * banner and the advert carousel. Tests change the backend by appending to the JSON arrays in
 * backend.data. postToday adds a topic stamped with the current time, and count reads a theme
 * row's badge. refresh pulls the scroll view down and waits for it to settle, and square opens the
 * tab and returns the theme list. A second home("t1") call stands for an app restart, so state
 * kept in the local database is carried across it.
 */
package com.calviren.dc.fragment;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.HomeActivity;
import com.calviren.dc.activity.SquareAppTest;
import com.calviren.dc.beans.Square;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.widget.MyViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SquareFragmentTest extends SquareAppTest {

	private static String now() {
		// The format matches the createtime and latesttime strings the backend topics carry, taken
		// in the local time zone, so these posts count as today's.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private void postToday(String themeid) throws Exception {
		String now = now();
		// Numbering from the current length plus one keeps ids unique: with 20 topics already, the
		// new one is new21.
		int n = backend.data.getJSONArray("topics").length() + 1;
		backend.data.getJSONArray("topics").put(new JSONObject().put("topicid", "new" + n).put("themeid", themeid)
				.put("title", "new " + n).put("userid", "s2").put("createtime", now).put("latesttime", now));
	}

	/** The new-post count a theme row shows ("" when hidden), or null before the rows are there. */
	private static String count(LinearLayout squares, int row) {
		// Returning null while the row does not exist yet lets waitFor keep polling instead of
		// failing.
		if (squares.getChildCount() <= row) {
			return null;
		}
		TextView num = (TextView) squares.getChildAt(row).findViewById(R.id.tvNum);
		// A hidden badge reads as an empty string, so "no new posts" is told apart from a shown
		// count.
		return num.getVisibility() == View.VISIBLE ? num.getText().toString() : "";
	}

	@Test
	public void themesShowTodaysNewPostsRefreshOnPullAndTheBannerOpensTheLatestCommentedTopic() throws Exception {
		postToday("th1");
		postToday("th1");
		HomeActivity home = home("t1");
		LinearLayout squares = square(home);
		waitFor("the themes", () -> squares.getChildCount() == 3);
		assertEquals("口语角", ((TextView) squares.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
		// Two posts to th1 show as 2 on the first row, while the second theme, with none, hides
		// its badge.
		assertEquals("2", count(squares, 0));
		assertEquals("", count(squares, 1));

		postToday("th1");
		postToday("th2");
		refresh(home);
		// After a reload the counts follow the backend: 2 + 1 = 3 for th1 and 1 for th2.
		assertEquals("3", count(squares, 0));
		assertEquals("1", count(squares, 1));

		View banner = home.findViewById(R.id.llLastComment);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The banner names the most recently commented topic, tp2 in the backend data. Clicking it
		// opens that topic and hides the banner.
		assertEquals("新评论：怎么练声调？", ((TextView) home.findViewById(R.id.tvLastComment)).getText().toString());
		banner.performClick();
		Intent topic = nextScreen();
		assertEquals(".activity.TopicDetailActivity", screen(topic));
		assertEquals("tp2", topic.getStringExtra("topicid"));
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void aThemeOpenedStaysClearedAfterARestartAndCountsOnlyLaterPosts() throws Exception {
		postToday("th1");
		LinearLayout squares = square(home("t1"));
		// Opening a theme clears its badge, and the topic list gets the theme's id and name.
		waitFor("the count", () -> "1".equals(count(squares, 0)));
		squares.getChildAt(0).performClick();
		Intent topics = nextScreen();
		assertEquals("th1", topics.getStringExtra("themeid"));
		assertEquals("口语角", topics.getStringExtra("themename"));
		open(topics);

		// the app starts again: the rows come from the local database, then from the server
		HomeActivity restarted = home("t1");
		LinearLayout again = square(restarted);
		// The restarted screen first fills from the local database. The banner appearing is the
		// sign that the server's answer has arrived, and the count must still be cleared then.
		waitFor("the server's themes", () -> restarted.findViewById(R.id.llLastComment).getVisibility() == View.VISIBLE);
		assertEquals("", count(again, 0));
		postToday("th1");
		refresh(restarted);
		// Only the post made after the theme was opened is counted.
		assertEquals("1", count(again, 0));
	}

	@Test
	public void theAdvertCarouselTurnsEverySixSecondsAndAnAdvertWithATopicOpensIt() throws Exception {
		HomeActivity home = home("t1");
		square(home);
		MyViewPager adverts = (MyViewPager) home.findViewById(R.id.viewPager);
		waitFor("the adverts", () -> adverts.getAdapter() != null);
		assertEquals(View.VISIBLE, home.findViewById(R.id.relAdvert).getVisibility());
		// Two adverts give two indicator dots.
		assertEquals(2, ((LinearLayout) home.findViewById(R.id.llCircleList)).getChildCount());

		page(adverts).performClick();
		Intent topic = nextScreen();
		assertEquals(".activity.TopicDetailActivity", screen(topic));
		// The first advert carries a topic, so tapping it opens that topic.
		assertEquals("tp1", topic.getStringExtra("topicid"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// After six seconds the carousel has moved to the second advert, item 1.
		assertEquals(1, adverts.getCurrentItem());
		page(adverts).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The second advert has no topic, so tapping it starts nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theBannerStaysAwayForTheTopicItOpenedUntilAnotherTopicIsCommented() throws Exception {
		HomeActivity home = home("t1");
		square(home);
		View banner = home.findViewById(R.id.llLastComment);
		waitFor("the banner", () -> banner.getVisibility() == View.VISIBLE);
		banner.performClick();
		nextScreen();
		refresh(home);
		// After the banner's topic was opened, a reload keeps the banner hidden while tp2 is still
		// the latest commented topic.
		assertEquals(View.GONE, banner.getVisibility());

		backend.data.getJSONArray("comments").put(new JSONObject().put("commentid", "c9").put("topicid", "tp18")
				.put("commenttime", now()));
		refresh(home);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("新评论：HSK4 经验", ((TextView) home.findViewById(R.id.tvLastComment)).getText().toString());
	}

	@Test
	public void aThemeAddedLaterCountsTodaysPostsThroughReloadsAndRestarts() throws Exception {
		HomeActivity home = home("t1");
		LinearLayout squares = square(home);
		waitFor("the themes", () -> squares.getChildCount() == 3);
		backend.data.getJSONArray("themes").put(new JSONObject().put("themeid", "th4").put("title", "发音")
				.put("description", "").put("image", "").put("type", "0"));
		postToday("th4");
		refresh(home);
		// The new theme becomes the fourth row (index 3). Its count must hold at 1 across a second
		// reload and across a restart.
		assertEquals("1", count(squares, 3));
		refresh(home);
		assertEquals("1", count(squares, 3));
		LinearLayout again = square(home("t1"));
		waitFor("the themes", () -> "1".equals(count(again, 3)));
	}

	@Test
	public void aThemeStoredWithoutATodayCountCountsItsPostsOnTheNextLoad() throws Exception {
		// as the app keeps a theme whose answer had an empty count
		Square stored = new Square();
		stored.setThemeid("th1");
		stored.setTodaycount("");
		stored.setCurrentcount("0");
		stored.setType("0");
		new DatabaseImpl(RuntimeEnvironment.getApplication()).addSquareList(Arrays.asList(stored));
		postToday("th1");
		LinearLayout squares = square(home("t1"));
		waitFor("the count", () -> "1".equals(count(squares, 0)));
	}

	/** Pulls the square down and waits until the reload is done. */
	private static void refresh(HomeActivity home) {
		View scroll = home.findViewById(R.id.pull_refresh_scrollview);
		// Dragging 400 down puts the view into refresh, seen as a negative scrollY. It is back at
		// 0 once the reload is done.
		pull(scroll, 400);
		assertTrue(scroll.getScrollY() < 0);
		waitFor("the reload", () -> scroll.getScrollY() == 0);
	}

	private LinearLayout square(HomeActivity home) {
		// Clicking tab4 opens the square; llSquares exists only after its view is built.
		home.findViewById(R.id.tab4).performClick();
		waitFor("the square", () -> home.findViewById(R.id.llSquares) != null);
		return (LinearLayout) home.findViewById(R.id.llSquares);
	}

	/** The advert page of the current item. */
	private static View page(MyViewPager pager) {
		// The looper is idled first so the pager has laid out its pages and scrolled to the
		// current item.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// ViewPager places pages side by side one width apart: with width 480, item 1 is the
			// child whose left edge is 480.
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page in view");
	}
}
