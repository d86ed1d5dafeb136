/*
 * Robolectric tests of a teacher's profile, reached by tapping Wang (t2) in the home screen's
 * teacher list. They cover its fields and medals, the photo pager and its dots, the contact it
 * stores in the local database, and evaluations loaded ten a page on a pull at the end. They also
 * cover separate paging for two open profiles, the score under a comma-decimal locale, the voice
 * introduction player, and the ask button for members, guests and the teacher's own account.
 * wang() is the shared entry point, and media outcomes are set on ShadowMediaPlayer before the
 * profile opens.
 */
package com.calviren.dc.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;

import com.calviren.dc.R;
import com.calviren.dc.beans.ContactItem;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.FlowLayout;
import com.calviren.dc.widget.pullrefresh.PullToRefreshScrollView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TeacherDetailTest extends TeachersAppTest {

	/** Signed in as uid, taps Wang's picture in the teacher list and opens the profile it starts. */
	private TeacherDetailActivity wang(String uid) throws Exception {
		HomeActivity home = home(uid);
		LinearLayout list = (LinearLayout) home.findViewById(R.id.llTeacherList);
		// Waits for all ten teacher rows; row 1 is expected to be Wang, t2.
		names(list, 10);
		list.getChildAt(1).findViewById(R.id.ivHead).performClick();
		Intent intent = nextScreen();
		assertEquals(".activity.TeacherDetailActivity", screen(intent));
		assertEquals("t2", intent.getStringExtra("uid"));
		TeacherDetailActivity detail = open(intent);
		// A non-empty email is taken as the sign that the profile data has arrived.
		waitFor("the profile", () -> text(detail, R.id.tvEmail).length() > 0);
		return detail;
	}

	@Test
	public void profileShowsTheTeacherAndKeepsTheContact() throws Exception {
		TeacherDetailActivity detail = wang("s1");
		assertEquals("Wang", text(detail, R.id.tvTitle));
		// The student count is formatted through calviren49 with 5, so the check follows whatever
		// that string resource says.
		assertEquals(detail.getString(R.string.calviren49, 5), text(detail, R.id.tvStudentNum));
		assertEquals("4.3", text(detail, R.id.tvScore));
		assertEquals(4.3f, ((RatingBar) detail.findViewById(R.id.rb_score)).getRating(), 0.01f);
		assertEquals("8", text(detail, R.id.tvTeachTime));
		assertEquals("Master", text(detail, R.id.tvDegree));
		assertEquals("HSK,Business Chinese", text(detail, R.id.tvExpert));
		assertEquals("对外汉语", text(detail, R.id.tvTeachDirection));
		assertEquals("Lv.2", text(detail, R.id.tvLV));
		assertEquals("wang@example.com", text(detail, R.id.tvEmail));
		assertEquals("China", text(detail, R.id.tvArea));
		assertEquals("——Wang", text(detail, R.id.tvSignatureName));
		FlowLayout medals = (FlowLayout) detail.findViewById(R.id.flowLayout);
		assertEquals("CTCSOL", text(medals.getChildAt(0), R.id.tvCredentials));
		assertEquals("Putonghua 1A", text(medals.getChildAt(1), R.id.tvCredentials));
		// the first page, then the two photos, one dot each
		assertEquals(3, ((ViewPager) detail.findViewById(R.id.viewPager)).getAdapter().getCount());
		assertEquals(3, ((LinearLayout) detail.findViewById(R.id.llCircleList)).getChildCount());
		// Opening the profile stores the teacher as a contact in the app's database, readable by
		// uid t2.
		ContactItem contact = new DatabaseImpl(RuntimeEnvironment.getApplication()).getContact("t2");
		assertEquals("Wang", contact.getNickname());
	}

	@Test
	public void evaluationsComeTenAPageNewestFirstAndMoreOnPullUp() throws Exception {
		TeacherDetailActivity detail = wang("s1");
		LinearLayout comments = (LinearLayout) detail.findViewById(R.id.llCommentList);
		// The first page holds ten, with the newest, by Tom, first; its time shows as a date only.
		waitFor("ten evaluations", () -> comments.getChildCount() == 10);
		assertEquals("Tom", text(comments.getChildAt(0), R.id.tvName));
		assertEquals("Best teacher so far", text(comments.getChildAt(0), R.id.tvContent));
		assertEquals("2024-03-12", text(comments.getChildAt(0), R.id.tvTime));

		PullToRefreshScrollView scroll = (PullToRefreshScrollView) detail.findViewById(R.id.pull_refresh_scrollview);
		// A large offset reaches the end of the content whatever its height.
		scroll.getRefreshableView().scrollTo(0, Integer.MAX_VALUE / 2);
		shadowOf(Looper.getMainLooper()).idle();
		// A pull of -600 at the end asks for the next page, and the two remaining evaluations make
		// 12.
		pull(scroll, -600);
		waitFor("the rest", () -> comments.getChildCount() == 12);
		assertEquals("Mia", text(comments.getChildAt(11), R.id.tvName));
		// The line break in Mia's evaluation is kept in the row.
		assertEquals("Clear and patient\nwith my tones", text(comments.getChildAt(11), R.id.tvContent));

		// the last page was short: pulling up asks for no more
		scroll.getRefreshableView().scrollTo(0, Integer.MAX_VALUE / 2);
		shadowOf(Looper.getMainLooper()).idle();
		pull(scroll, -600);
		// With the last page short, the pull is expected to leave the scroll at 0 instead of
		// holding a load open.
		assertEquals(0, scroll.getScrollY());
	}

	@Test
	public void scoreShowsWhereDecimalsTakeAComma() throws Exception {
		Locale locale = Locale.getDefault();
		// This locale writes decimals with a comma, yet the score must still read "4.3" and rate
		// 4.3.
		Locale.setDefault(Locale.GERMANY);
		try {
			TeacherDetailActivity detail = wang("s1");
			assertEquals("4.3", text(detail, R.id.tvScore));
			assertEquals(4.3f, ((RatingBar) detail.findViewById(R.id.rb_score)).getRating(), 0.01f);
		} finally {
			// Restores the default locale so that later tests in the same JVM run as before.
			Locale.setDefault(locale);
		}
	}

	/** Waits until the profile shows rows evaluations. */
	private static void shown(TeacherDetailActivity detail, int rows) {
		LinearLayout comments = (LinearLayout) detail.findViewById(R.id.llCommentList);
		waitFor(rows + " evaluations", () -> comments.getChildCount() == rows);
	}

	/** Pulls up at the end of the profile, then waits until it shows rows evaluations. */
	private static void more(TeacherDetailActivity detail, int rows) {
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) detail.findViewById(R.id.pull_refresh_scrollview);
		scroll.getRefreshableView().scrollTo(0, Integer.MAX_VALUE / 2);
		shadowOf(Looper.getMainLooper()).idle();
		pull(scroll, -600);
		shown(detail, rows);
	}

	@Test
	public void aSecondProfileLeavesTheFirstItsOwnNextPage() throws Exception {
		TeacherDetailActivity first = wang("s1");
		shown(first, 10);
		// A second profile from the same intent, so two screens show t2 at once.
		TeacherDetailActivity second = open(first.getIntent());
		shown(second, 10);
		// The second profile loads its next page first; the first must still reach 12 from its own
		// pull.
		more(second, 12);
		more(first, 12);
	}

	@Test
	public void aPageStartingWithAnEvaluationAlreadyShownStillLetsThePullLoadTheNext() throws Exception {
		// Ten copies of the first evaluation, dated 2023, take the total from 12 to 22, so the
		// list spans three pages.
		JSONArray evaluations = backend.data.getJSONArray("evaluations");
		for (int i = 0; i < 10; i++) {
			evaluations.put(new JSONObject(evaluations.getJSONObject(0).toString()).put("evid", "old" + i)
					.put("evaluatetime", "2023-01-01 10:00:00"));
		}
		TeacherDetailActivity detail = wang("s1");
		shown(detail, 10);
		// a new evaluation comes first, so the next page starts with the last one shown
		evaluations.put(new JSONObject(evaluations.getJSONObject(0).toString()).put("evid", "new")
				.put("evaluatetime", "2025-01-01 10:00:00"));
		// There are 23 evaluations now. The second page starts with the one shown last, so only
		// nine rows are new (19), and the third page of three brings the count to 22.
		more(detail, 19);
		more(detail, 22);
	}

	@Test
	public void voiceIntroductionPlaysCountingDownAndStopsAtItsEnd() throws Exception {
		// A duration of 65000 ms for the voice URL shows as "01:05" before playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(UiCommon.FILE_HOST + "voice.wav"),
				new ShadowMediaPlayer.MediaInfo(65000, 0));
		TeacherDetailActivity detail = wang("s1");
		ImageView operator = (ImageView) detail.findViewById(R.id.ivOperator);
		assertEquals(View.VISIBLE, operator.getVisibility());
		assertEquals("01:05", text(detail, R.id.tvTime));

		// Playing swaps the icon to stop; five seconds of looper time count the label down to
		// "01:00".
		detail.findViewById(R.id.relOper).performClick();
		assertEquals(R.drawable.detail_stop, drawn(operator));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("the countdown", () -> text(detail, R.id.tvTime).equals("01:00"));

		// 61 more seconds passes the 65 s end, so the icon returns to play and the label resets to
		// the full length.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		waitFor("the end", () -> drawn(operator) == R.drawable.detail_play);
		assertEquals("01:05", text(detail, R.id.tvTime));
	}

	@Test
	public void voiceIntroductionThatCannotBePreparedEndsAtOnce() throws Exception {
		// Preparing this source throws, so the tap must end on the play icon with no playback time
		// passing.
		ShadowMediaPlayer.addException(DataSource.toDataSource(UiCommon.FILE_HOST + "voice.wav"), new IOException("unreachable"));
		TeacherDetailActivity detail = wang("s1");
		ImageView operator = (ImageView) detail.findViewById(R.id.ivOperator);
		detail.findViewById(R.id.relOper).performClick();
		waitFor("the play icon", () -> drawn(operator) == R.drawable.detail_play);
	}

	@Test
	public void askOpensTheChatWithTheTeacher() throws Exception {
		TeacherDetailActivity detail = wang("s1");
		detail.findViewById(R.id.tvAsk).performClick();
		Intent chat = nextScreen();
		assertEquals(".activity.ChatActivity", screen(chat));
		// The chat gets the teacher as a ContactItem extra with uid t2.
		assertEquals("t2", ((ContactItem) chat.getSerializableExtra("contact")).getUid());
	}

	@Test
	public void askOpensTheLoginForAGuestAndIsHiddenOnMyOwnProfile() throws Exception {
		TouristHomeActivity guest = lookAround();
		ListView list = (ListView) guest.findViewById(R.id.content_view);
		waitFor("the teachers", () -> list.getCount() > 1);
		// A guest's teacher list is a ListView, and its row 1 opens the profile as in the member's
		// list.
		list.performItemClick(list.getChildAt(1), 1, 1);
		TeacherDetailActivity detail = open(nextScreen());
		waitFor("the profile", () -> text(detail, R.id.tvEmail).length() > 0);
		detail.findViewById(R.id.tvAsk).performClick();
		Intent login = nextScreen();
		assertEquals(".activity.account.LoginActivity", screen(login));
		// A guest's ask leads to the login screen with type 1.
		assertEquals(1, login.getIntExtra("type", 0));

		// Signed in as t2, Wang's own profile hides the ask button.
		assertEquals(View.GONE, wang("t2").findViewById(R.id.tvAsk).getVisibility());
	}
}
