/*
 * Tests for the three personal lists reached from the square's popup menu: favourites, own topics
 * and own replies. Each test first adds entries to the backend's JSON data, opens the screen
 * through fromSquareMenu and waits for the list adapter to fill. It then drives the list with
 * synthetic touches (swipeAndDelete, pullUp) and reads rows back as text through row and collect.
 * Every touch idles the main looper before the next one, so the list handles each gesture step in
 * order. The assertions check both what the screen shows and what the backend data holds
 * afterwards.
 */
package com.calviren.dc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calviren.dc.R;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My favourites, my topics and my replies. */
public class TopicsMineTest extends SquareAppTest {

	/** Opens an item of the square's menu, with Lin signed in. */
	private <T extends Activity> T fromSquareMenu(int item) throws Exception {
		// The fourth tab holds the square, and llSquares exists only once the square has loaded,
		// so the menu button is looked up after this wait.
		HomeActivity home = home("t1");
		home.findViewById(R.id.tab4).performClick();
		waitFor("the square", () -> home.findViewById(R.id.llSquares) != null);
		// shown skips views that are not visible, and everything under them, so only a visible
		// btnRight is clicked; findViewById would return the first match whatever its visibility.
		shown(home.getWindow().getDecorView(), R.id.btnRight).performClick();
		// The menu is a PopupWindow, so it is reached through the application shadow's latest
		// popup rather than through the activity's views.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item)
				.performClick();
		return open(nextScreen());
	}

	/**
	 * Depth-first search for the first visible view with the id; returns null when every match is
	 * hidden or none exists.
	 */
	private static View shown(View view, int id) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view.getId() == id) {
			return view;
		}
		// The instanceof test is part of the loop condition, so a leaf view never enters the loop
		// and is never cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shown(((ViewGroup) view).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Builds a single-pointer event with down time 0, dispatches it and recycles it, then idles
	 * the main looper so callbacks the list posts run before the next event is sent.
	 */
	private static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Slides the list's top row to the left and taps the delete button it uncovers. */
	private static void swipeAndDelete(ListView list) {
		View row = list.getChildAt(0);
		// The touch starts 5 px inside the right edge, halfway down the top row; for a 480 px wide
		// list, x is 475.
		float x = list.getWidth() - 5, y = row.getTop() + row.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// Fifteen moves of 20 px each, from 20 to 300 px left of the start, so the swipe is seen
		// as a gradual drag rather than a jump.
		for (int dx = 20; dx <= 300; dx += 20) {
			touch(list, MotionEvent.ACTION_MOVE, x - dx, y);
		}
		touch(list, MotionEvent.ACTION_UP, x - 300, y);
		// The 300 ms idle lets the row finish sliding before the delete button is checked as
		// shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(row.findViewById(R.id.delete).isShown());
		// The second tap lands at the starting point, where the slide has uncovered the delete
		// button.
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		touch(list, MotionEvent.ACTION_UP, x, y);
	}

	/** Scrolls the list to its end and pulls the page up to load more. */
	private static void pullUp(View page, ListView list) {
		// Selecting the last position scrolls to the end; the idle lets the list lay out there
		// before the pull starts.
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The pull starts 10 px above the page's bottom and drags 400 px up in twenty 20 px steps.
		float x = page.getWidth() / 2f, y = page.getHeight() - 10;
		touch(page, MotionEvent.ACTION_DOWN, x, y);
		for (int dy = 20; dy <= 400; dy += 20) {
			touch(page, MotionEvent.ACTION_MOVE, x, y - dy);
		}
		touch(page, MotionEvent.ACTION_UP, x, y - 400);
	}

	/** The texts a row of the list shows. */
	private static String row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, so no text from another row can
		// leak in. Each text is followed by '|', so a check like "来自|口语角|" matches two
		// neighbouring views in order.
		StringBuilder texts = new StringBuilder();
		collect(list.getAdapter().getView(position, null, list), texts);
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		// A hidden view adds nothing, and neither do any of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('|');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static String title(Activity screen) {
		return text(screen, R.id.tvTitle);
	}

	@Test
	public void myFavouritesFifteenAPageSwipeToRemove() throws Exception {
		// Adds 15 favourites, tp2 to tp16, on top of the one already stored, so the title counts
		// 16 while the first page holds only 15 rows.
		for (int i = 2; i <= 16; i++) {
			backend.data.getJSONArray("favorites").put(new JSONObject().put("uid", "t1").put("topicid", "tp" + i));
		}
		FavActivity fav = fromSquareMenu(R.id.llCollection);
		ListView list = (ListView) fav.findViewById(R.id.listView);
		waitFor("the favourites", () -> list.getAdapter().getCount() > 0);
		assertEquals("收藏(16)", title(fav));
		assertEquals(15, list.getAdapter().getCount());
		assertTrue(row(list, 0).contains("口语练习 16|"));
		assertTrue(row(list, 0).contains("来自|口语角|"));

		// The top row is tp16; deleting it makes the title 15, leaves 14 rows, and removes its
		// entry from the backend.
		swipeAndDelete(list);
		waitFor("the removal", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("收藏(15)", title(fav));
		assertEquals(14, list.getAdapter().getCount());
		assertNull(find("favorites", "topicid", "tp16"));

		// Pulling up fetches the next page, whose one remaining favourite brings the list back to
		// 15 rows, with it last.
		pullUp(fav.findViewById(R.id.refresh_view), list);
		waitFor("the next page", () -> list.getAdapter().getCount() == 15);
		assertTrue(row(list, 14).contains("你好，大家好|"));
	}

	@Test
	public void aRefreshWhoseFavouritesCannotBeReadKeepsTheList() throws Exception {
		FavActivity fav = fromSquareMenu(R.id.llCollection);
		ListView list = (ListView) fav.findViewById(R.id.listView);
		waitFor("the favourites", () -> list.getAdapter().getCount() == 1);
		// Replacing tp1's imagelist array with a plain string makes the next refresh's data
		// unreadable; the test then checks that the earlier row and title stay.
		find("topics", "topicid", "tp1").put("imagelist", "none");
		View refresh = fav.findViewById(R.id.refresh_view);
		pull(refresh, 2000);
		// The refresh is over once the header's state text shows refresh_succeed.
		waitFor("the refresh to end", () -> text(refresh, R.id.state_tv).equals(fav.getString(R.string.refresh_succeed)));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("收藏(1)", title(fav));
	}

	@Test
	public void aTaggedFavouriteShowsItsTitleAfterTheTagAndNoLateTagWritesARecycledRow() throws Exception {
		JSONObject tp1 = find("topics", "topicid", "tp1");
		// tp1's tag url is its own first image, so the tag picture can be fetched; tp3 shares that
		// tag and has an empty title.
		tp1.put("tagurl", tp1.getJSONArray("imagelist").getJSONObject(0).getString("imageurl"));
		find("topics", "topicid", "tp3").put("tagurl", tp1.getString("tagurl")).put("title", "");
		backend.data.getJSONArray("favorites").put(new JSONObject().put("uid", "t1").put("topicid", "tp3"));
		FavActivity fav = fromSquareMenu(R.id.llCollection);
		ListView list = (ListView) fav.findViewById(R.id.listView);
		waitFor("the favourites", () -> list.getAdapter().getCount() == 2);
		// Row 1 is built, then its view is reused for row 0 while row 1's tag picture may still be
		// loading. A fresh row 1 is built afterwards, so a late tag result that still wrote into
		// the reused view would show up in recycled.
		View recycled = list.getAdapter().getView(1, null, list);
		list.getAdapter().getView(0, recycled, list);
		View tagged = list.getAdapter().getView(1, null, list);
		waitFor("the tag", () -> tagged.findViewById(R.id.ivTag).getVisibility() == View.VISIBLE);
		// Waits until the AsyncTask pool has no active tasks, then idles the main looper so every
		// result they posted back is applied before the asserts.
		waitFor("the tag pictures", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("\t\t\t你好，大家好", text(tagged, R.id.tvContent));
		assertEquals("", text(recycled, R.id.tvContent));
	}

	@Test
	public void myTopicsSwipeToDeleteOneUnlessItIsGone() throws Exception {
		MyThemeActivity mine = fromSquareMenu(R.id.llTheme);
		ListView list = (ListView) mine.findViewById(R.id.listView);
		waitFor("my topics", () -> list.getAdapter().getCount() > 0);
		// The title counts nine topics, and the top row is tp18, the topic the first deletion
		// removes.
		assertEquals("我的话题(9)", title(mine));
		assertTrue(row(list, 0).contains("HSK4 经验|"));
		assertTrue(row(list, 0).contains("发表于|HSK备考|"));

		swipeAndDelete(list);
		waitFor("the deletion", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("我的话题(8)", title(mine));
		assertNull(find("topics", "topicid", "tp18"));

		// deleted meanwhile elsewhere
		backend.data.getJSONArray("topics").remove(1);
		// The top row still shows a topic that the backend no longer holds, so deleting it must
		// fail and leave the title and the 8 rows unchanged.
		assertTrue(row(list, 0).contains("怎么练声调？|"));
		swipeAndDelete(list);
		waitFor("the failure", () -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("我的话题(8)", title(mine));
		assertEquals(8, list.getAdapter().getCount());
	}

	@Test
	public void myTopicsPageOnWhenANewTopicRepeatsOneShownOnTheNextPage() throws Exception {
		JSONArray topics = backend.data.getJSONArray("topics");
		// Adds 22 topics, m10 to m31, to the 9 stored, which makes 31 in all, shown 15 to a page.
		for (int i = 10; i < 32; i++) {
			topics.put(new JSONObject().put("topicid", "m" + i).put("themeid", "th1").put("userid", "t1")
					.put("title", "话题 " + i).put("createtime", "2015-05-" + i + " 10:00:00"));
		}
		MyThemeActivity mine = fromSquareMenu(R.id.llTheme);
		ListView list = (ListView) mine.findViewById(R.id.listView);
		waitFor("my topics", () -> list.getAdapter().getCount() == 15);
		// The new topic sorts first, so every later page shifts by one. Page two then repeats a
		// row already shown; that row is dropped, so the list reaches 29 (15 + 14) rather than 30,
		// and the last page adds the final 2 to make 31.
		topics.put(new JSONObject().put("topicid", "m40").put("themeid", "th1").put("userid", "t1")
				.put("title", "新话题").put("createtime", "2015-06-01 10:00:00"));
		pullUp(mine.findViewById(R.id.refresh_view), list);
		waitFor("the next page", () -> list.getAdapter().getCount() == 29);
		// The one-second idle lets the first pull finish before the second begins.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pullUp(mine.findViewById(R.id.refresh_view), list);
		waitFor("the last page", () -> list.getAdapter().getCount() == 31);
	}

	@Test
	public void aQuoteWithNeitherTextNorNameShowsNoNameOfAnEarlierRow() throws Exception {
		JSONArray comments = backend.data.getJSONArray("comments");
		// Adds two quoted comments on tp1, q0 with an empty commenter and q3 with a name, each
		// with a reply by t1 that links to it.
		for (String name : new String[] { "", "Mei" }) {
			String id = "q" + name.length();
			comments.put(new JSONObject().put("commentid", id).put("topicid", "tp1").put("commenter", name));
			comments.put(new JSONObject().put("commentid", "r" + id).put("topicid", "tp1").put("userid", "t1")
					.put("linkedcommentid", id).put("commenttime", "2016-01-0" + comments.length() + " 10:00:00"));
		}
		MyReplyActivity replies = fromSquareMenu(R.id.llReply);
		ListView list = (ListView) replies.findViewById(R.id.content_view);
		waitFor("my replies", () -> list.getAdapter().getCount() > 0);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("  ----Mei", text(row, R.id.tvQuoteName));
		// Row 1 is drawn into row 0's view, so a quote name left over from row 0 would still be
		// there unless the adapter clears it.
		list.getAdapter().getView(1, row, list);
		assertEquals("", text(row, R.id.tvQuoteName));
	}

	@Test
	public void myRepliesTenAPageWithQuoteVoiceAndPicture() throws Exception {
		JSONArray comments = backend.data.getJSONArray("comments");
		// Nine replies on tp2, c11 to c19, plus c30 on tp1, which has a voice, a picture and a
		// quote of c2. With the one stored reply that makes 11, so the first page of 10 holds all
		// but one.
		for (int i = 1; i <= 9; i++) {
			comments.put(new JSONObject().put("commentid", "c" + (10 + i)).put("topicid", "tp2").put("userid", "t1")
					.put("commenter", "Lin").put("content", "回复 " + i).put("commenttime", "2015-04-0" + i + " 10:00:00"));
		}
		comments.put(new JSONObject().put("commentid", "c30").put("topicid", "tp1").put("userid", "t1")
				.put("commenter", "Lin").put("content", StringEscapeUtils.escapeJava("不客气\n加油"))
				.put("voice", "http://files.cdn.example/r.amr").put("duration", "7")
				.put("image", "http://images.cdn.example/r.jpg").put("linkedcommentid", "c2")
				.put("commenttime", "2015-05-01 10:00:00"));
		MyReplyActivity replies = fromSquareMenu(R.id.llReply);
		ListView list = (ListView) replies.findViewById(R.id.content_view);
		waitFor("my replies", () -> list.getAdapter().getCount() > 0);
		assertEquals(10, list.getAdapter().getCount());
		String newest = row(list, 0);
		// Checks the commenter, the unescaped content, the voice length shown as seconds with two
		// quote marks, the quoted text followed by its author, the picture label, and the topic's
		// author with its content.
		for (String shown : new String[] { "Lin|", "不客气\n加油|", "7''|", "谢谢老师  ----Mei|", "图片", "Mei|你好，大家好|" }) {
			assertTrue(newest + " shows " + shown, newest.contains(shown));
		}

		View item = list.getAdapter().getView(0, null, list);
		// A tap on the picture opens ImageActivity with the one image url; a tap on the author
		// area opens tp1's detail.
		item.findViewById(R.id.ivPic).performClick();
		Intent pictures = nextScreen();
		assertEquals(ImageActivity.class.getName(), pictures.getComponent().getClassName());
		assertEquals(Arrays.asList("http://images.cdn.example/r.jpg"),
				Arrays.asList(pictures.getStringArrayExtra("imagelist")));
		item.findViewById(R.id.llAuthor).performClick();
		Intent topic = nextScreen();
		assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals("tp1", topic.getStringExtra("topicid"));

		pullUp(replies.findViewById(R.id.refresh_view), list);
		waitFor("the next page", () -> list.getAdapter().getCount() == 11);
		assertTrue(row(list, 10).contains("欢迎！|"));
	}

	@Test
	public void myRepliesPageOnWhenANewReplyRepeatsOneShownOnTheNextPage() throws Exception {
		JSONArray comments = backend.data.getJSONArray("comments");
		// Twenty replies, c110 to c129, plus the stored one make 21, shown 10 to a page.
		for (int i = 10; i < 30; i++) {
			comments.put(new JSONObject().put("commentid", "c" + (100 + i)).put("topicid", "tp2").put("userid", "t1")
					.put("commenter", "Lin").put("content", "回复 " + i).put("commenttime", "2015-04-" + i + " 10:00:00"));
		}
		MyReplyActivity replies = fromSquareMenu(R.id.llReply);
		ListView list = (ListView) replies.findViewById(R.id.content_view);
		waitFor("my replies", () -> list.getAdapter().getCount() == 10);
		// As with topics, the newer reply shifts the pages by one, so page two repeats a shown row
		// and the list grows to 19 rather than 20, then to 21.
		comments.put(new JSONObject().put("commentid", "c200").put("topicid", "tp2").put("userid", "t1")
				.put("commenter", "Lin").put("content", "新回复").put("commenttime", "2015-05-01 10:00:00"));
		pullUp(replies.findViewById(R.id.refresh_view), list);
		waitFor("the next page", () -> list.getAdapter().getCount() == 19);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pullUp(replies.findViewById(R.id.refresh_view), list);
		waitFor("the last page", () -> list.getAdapter().getCount() == 21);
	}
}
