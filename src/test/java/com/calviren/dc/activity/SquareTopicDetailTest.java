/*
 * Robolectric tests of the topic detail screen against the backend data that SquareAppTest
 * provides. They cover the header and comment list, comments paging twenty at a time on a pull at
 * the bottom, separate paging when two topics are open, the favourite star, deleting and editing
 * one's own topic, and the reduced screen a guest sees. Tests edit backend.data before opening a
 * screen to shape what it loads, then check views or backend rows afterwards. Comment counts are
 * awaited with waitFor rather than read right after opening.
 */
package com.calviren.dc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.beans.Topic;
import com.calviren.dc.utils.UiCommon;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SquareTopicDetailTest extends SquareAppTest {

	@Test
	public void aTopicShowsWithItsCommentsTwentyAPageAndARepliesQuote() throws Exception {
		// Adds twenty comments, x10 to x29, to tp1. With the two tp1 comments already in the data
		// that makes 22: a full page of 20 and a second page of 2.
		for (int i = 10; i < 30; i++) {
			backend.data.getJSONArray("comments").put(new JSONObject().put("commentid", "x" + i).put("topicid", "tp1")
					.put("userid", "s2").put("commenter", "Mei").put("content", "第" + i + "条")
					.put("commenttime", "2015-04-01 10:" + i + ":00"));
		}
		// The header's count is expected to follow this field, so it is set to the 22 comments.
		find("topics", "topicid", "tp1").put("commentcount", "22");
		TopicDetailActivity detail = topic("tp1");
		View screen = detail.getWindow().getDecorView();
		assertEquals("你好，大家好", text(screen, R.id.tvTopicTitle));
		assertEquals("第一次来，请多关照。", text(screen, R.id.tvContent));
		assertEquals("Mei", text(screen, R.id.tvName));
		assertEquals("22条评论", text(screen, R.id.tvCommentNum));
		LinearLayout comments = (LinearLayout) detail.findViewById(R.id.llCommentList);
		waitFor("the first page", () -> comments.getChildCount() == 20);
		assertEquals("欢迎！", text(comments.getChildAt(0), R.id.tvContent));
		// The first comment has no quote. The second quotes it, shown as the quoted text, two
		// spaces, "----" and the quoted commenter's name.
		assertEquals(View.GONE, comments.getChildAt(0).findViewById(R.id.llQuote).getVisibility());
		assertEquals(View.VISIBLE, comments.getChildAt(1).findViewById(R.id.llQuote).getVisibility());
		assertEquals("欢迎！  ----Lin", text(comments.getChildAt(1), R.id.tvQuoteContent));

		// Idling lets the rows lay out, so the scroll content has its real height before scrolling
		// to the bottom.
		shadowOf(Looper.getMainLooper()).idle();
		ScrollView scroll = (ScrollView) detail.findViewById(R.id.pull_refresh_scrollview);
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		// A pull of -400 at the bottom asks for the next page; the two remaining comments, ending
		// with x29, bring the rows to 22.
		pull(detail.findViewById(R.id.refresh_view), -400);
		waitFor("the second page", () -> comments.getChildCount() == 22);
		assertEquals("第29条", text(comments.getChildAt(21), R.id.tvContent));
	}

	@Test
	public void eachOpenTopicLoadsItsOwnNextPageOfComments() throws Exception {
		// x10 to x29 go to tp1 and x30 to x49 to tp2; tp2's second page is expected to add one row
		// (21) and tp1's two rows (22).
		for (int i = 10; i < 50; i++) {
			backend.data.getJSONArray("comments").put(new JSONObject().put("commentid", "x" + i)
					.put("topicid", i < 30 ? "tp1" : "tp2").put("commenter", "Mei").put("content", "第" + i + "条")
					.put("commenttime", "2015-04-01 10:" + i + ":00"));
		}
		TopicDetailActivity first = topic("tp1");
		TopicDetailActivity other = topic("tp2");
		LinearLayout comments = (LinearLayout) first.findViewById(R.id.llCommentList);
		LinearLayout others = (LinearLayout) other.findViewById(R.id.llCommentList);
		// Both screens are open at once, each with its first page, before either loads more.
		waitFor("the first pages", () -> comments.getChildCount() == 20 && others.getChildCount() == 20);
		// tp2 pages on first; tp1's later pull must still fetch tp1's own second page, not tp2's.
		loadMore(other);
		waitFor("the other's second page", () -> others.getChildCount() == 21);
		loadMore(first);
		waitFor("the second page", () -> comments.getChildCount() == 22);
		assertEquals("第29条", text(comments.getChildAt(21), R.id.tvContent));
		// Row 20, the first row the second page added, keeps its top spacer hidden.
		assertEquals(View.GONE, comments.getChildAt(20).findViewById(R.id.llTopSpace).getVisibility());
	}

	/**
	 * Scrolls the detail to its bottom and pulls the refresh view by -400, the same steps the
	 * first test uses to ask for a page.
	 */
	private static void loadMore(TopicDetailActivity detail) {
		shadowOf(Looper.getMainLooper()).idle();
		ScrollView scroll = (ScrollView) detail.findViewById(R.id.pull_refresh_scrollview);
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		pull(detail.findViewById(R.id.refresh_view), -400);
	}

	@Test
	public void theStarAddsAndRemovesTheTopicFromMyFavourites() throws Exception {
		TopicDetailActivity detail = topic("tp2");
		ImageView star = (ImageView) detail.findViewById(R.id.ivCollection);
		// tp2 has no favourite row for t1 at the start, so the star shows the "no" drawable.
		assertEquals(R.drawable.btn_collection_no, drawn(star));
		star.performClick();
		// Each click toggles the star: the drawable changes, and the backend row appears or goes,
		// as checked through favourite().
		waitFor("the favourite", () -> drawn(star) == R.drawable.btn_collection_yes);
		assertNotNull(favourite("tp2"));

		star.performClick();
		waitFor("the favourite to go", () -> drawn(star) == R.drawable.btn_collection_no);
		assertNull(favourite("tp2"));
	}

	@Test
	public void aFavouriteIsMarkedOnlyForTheUserWhoMadeIt() throws Exception {
		TopicDetailActivity detail = topic("tp1");
		assertEquals(R.drawable.btn_collection_yes, drawn((ImageView) detail.findViewById(R.id.ivCollection)));
		// Moves the first favourite row, expected to be tp1's, to uid s2; a freshly opened screen
		// then shows the star off.
		backend.data.getJSONArray("favorites").getJSONObject(0).put("uid", "s2");
		TopicDetailActivity again = topic("tp1");
		assertEquals(R.drawable.btn_collection_no, drawn((ImageView) again.findViewById(R.id.ivCollection)));
	}

	@Test
	public void myOwnTopicIsDeletedOnlyOnceTheDialogIsConfirmed() throws Exception {
		TopicDetailActivity detail = topic("tp2");
		View delete = detail.findViewById(R.id.btnRight2);
		delete.performClick();
		// The delete button asks first; the dialog is read from Robolectric's latest shown
		// AlertDialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除这个话题吗？", shadowOf(dialog).getMessage().toString());
		// Cancelling leaves the topic in the backend.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(find("topics", "topicid", "tp2"));

		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming removes the topic and all its comments, then shows the success toast.
		waitFor("the tip", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(find("topics", "topicid", "tp2"));
		assertNull(find("comments", "topicid", "tp2"));
		// The screen does not finish at the toast but within 500 ms of looper time, and it leaves
		// RESULT_OK for the caller.
		assertFalse(detail.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(detail.isFinishing());
		assertEquals(TopicDetailActivity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	@Test
	public void editOpensTheEditorWithMyTopicAndOthersTopicsOfferNeither() throws Exception {
		TopicDetailActivity detail = topic("tp2");
		detail.findViewById(R.id.btnRight).performClick();
		Intent editor = nextScreen();
		assertEquals(".activity.ReleaseAndEditTopicActivity", screen(editor));
		// The editor gets topic_type 1 and the Topic itself as a serializable extra.
		assertEquals(1, editor.getIntExtra("topic_type", -1));
		assertEquals("tp2", ((Topic) editor.getSerializableExtra("topic")).getTopicid());

		TopicDetailActivity other = topic("tp1");
		// tp1 belongs to another user, so both the edit and the delete buttons are gone.
		assertEquals(View.GONE, other.findViewById(R.id.btnRight).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.btnRight2).getVisibility());
	}

	@Test
	public void aGuestReadsTheTopicWithoutTheCommentBarOrTheStar() throws Exception {
		// As a guest, the test expects screen code 18, given topicid and type 0, to start
		// TopicDetailActivity.
		start();
		Bundle bundle = new Bundle();
		bundle.putString("topicid", "tp1");
		bundle.putInt("type", 0);
		UiCommon.INSTANCE.showActivity(18, bundle);
		TopicDetailActivity detail = open(nextScreen());
		LinearLayout comments = (LinearLayout) detail.findViewById(R.id.llCommentList);
		waitFor("the comments", () -> comments.getChildCount() == 2);
		assertEquals(View.GONE, detail.findViewById(R.id.llBottom).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.ivCollection).getVisibility());
		// Tapping a comment leaves the input's hint at the plain one, so no reply is set up for a
		// guest.
		comments.getChildAt(0).performClick();
		assertEquals("写评论…", ((TextView) detail.findViewById(R.id.edtComment)).getHint().toString());
	}

	/**
	 * Returns the favourites row for topicid only when its uid is t1; a row under any other uid,
	 * or no row at all, gives null.
	 */
	private JSONObject favourite(String topicid) throws Exception {
		JSONObject row = find("favorites", "topicid", topicid);
		return row != null && "t1".equals(row.optString("uid")) ? row : null;
	}
}
