/*
 * Tests the Messages tab's conversation list against the chat peer LIU, using ChatAppTest's
 * helpers. Messages Liu sends, whether the app is open or not yet connected, become a row with
 * nickname, last text, time and an unread count, plus a badge on the tab. Opening the conversation
 * clears both counts, and swiping a row aside shows a delete button that removes the conversation
 * from the list and from the database. The helper messages taps the tab and polls until the
 * fragment's list has rows.
 */
package com.calviren.dc.fragment;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.calviren.dc.ChatAppTest;
import com.calviren.dc.R;
import com.calviren.dc.activity.ChatActivity;
import com.calviren.dc.activity.HomeActivity;
import com.calviren.dc.db.DatabaseImpl;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChatConversationsTest extends ChatAppTest {

	@Test
	public void conversationShowsLastMessageTimeAndUnreadUntilOpened() {
		ChatActivity chat = chatWithLiu();
		send(chat, "Can we meet?");
		liuGets("the question", m -> "Can we meet?".equals(m.getBody()));
		leaveChat();

		// Liu's reply arrives after the chat was left, so it counts as unread.
		liuSends("0", "Tomorrow at 8", "");
		HomeActivity home = this.home.get();
		waitFor("the unread badge", () -> "1".equals(text(home, R.id.tvMsgNum3)));
		assertEquals(View.VISIBLE, home.findViewById(R.id.relNum3).getVisibility());
		ListView list = messages(home);
		View row = list.getChildAt(0);
		assertEquals("Liu", text(row, R.id.tvNickname));
		assertEquals("Tomorrow at 8", text(row, R.id.tvContent));
		// A message from today shows its time as hours and minutes only.
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(row, R.id.tvTime));
		assertEquals("1", text(row, R.id.tvMsgNum));

		list.performItemClick(row, 0, 0);
		ChatActivity again = openChat(nextScreen());
		assertEquals("Liu", text(again, R.id.tvTitle));
		// The reopened chat holds both the sent question and the reply, with the reply second.
		assertEquals(2, count(again));
		assertEquals("Tomorrow at 8", text(row(again, 1), R.id.tvContent1));
		leaveChat();
		waitFor("the conversation to be read",
				() -> list.getChildAt(0).findViewById(R.id.relNum).getVisibility() == View.INVISIBLE);
		// Once nothing is unread, the row's count becomes invisible and the tab's badge is removed
		// from the layout entirely.
		assertEquals(View.GONE, home.findViewById(R.id.relNum3).getVisibility());
	}

	@Test
	public void swipingAConversationAsideRevealsDeleteWhichRemovesIt() {
		HomeActivity home = openHome();
		liuSends("0", "Hello", "");
		waitFor("the unread badge", () -> "1".equals(text(home, R.id.tvMsgNum3)));
		ListView list = messages(home);
		View row = list.getChildAt(0);
		// Drags along the vertical middle of the first row from x 300 to 0, a leftward swipe, in
		// two moves before lifting.
		float y = row.getTop() + row.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, 300, y);
		touch(list, MotionEvent.ACTION_MOVE, 200, y);
		touch(list, MotionEvent.ACTION_MOVE, 0, y);
		touch(list, MotionEvent.ACTION_UP, 0, y);
		View delete = row.findViewById(R.id.delete);
		assertTrue(delete.isShown());

		delete.performClick();
		waitFor("the conversation to go", () -> list.getAdapter().getCount() == 0);
		// Deleting also clears the conversation catalog and Liu's stored messages, not only the
		// list row.
		assertEquals(0, new DatabaseImpl(app).getChatCatalogs().size());
		assertEquals(0, stored(LIU).size());
	}

	@Test
	public void messagesSentWhileOfflineArriveWhenTheAppConnects() {
		liuSends("0", "Are you free today?", "");
		liuSends("0", "Call me", "");
		HomeActivity home = openHome();
		// Both messages sent before the app opened arrive on connect; the row shows the later one
		// and a count of 2.
		waitFor("the offline messages", () -> "2".equals(text(home, R.id.tvMsgNum3)));
		assertEquals(2, stored(LIU).size());
		View row = messages(home).getChildAt(0);
		assertEquals("Call me", text(row, R.id.tvContent));
		assertEquals("2", text(row, R.id.tvMsgNum));
	}

	@Test
	public void firstMessageFromSomeoneNewShowsTheirNicknameAndPicture() throws Exception {
		// The sender's picture address is set on the backend before the first message, and it must
		// be stored with the new contact when that message arrives.
		user(LIU).put("headpicpath", "liu.png");
		HomeActivity home = openHome();
		liuSends("0", "Hello, I am your new teacher", "");
		assertEquals("Liu", text(messages(home).getChildAt(0), R.id.tvNickname));
		assertEquals("liu.png", new DatabaseImpl(app).getContact(LIU).getHeadpicpath());
	}

	@Test
	public void aLastMessageOfAnotherKindShowsNoEarlierPreview() {
		HomeActivity home = openHome();
		liuSends("0", "Hello", "");
		View row = messages(home).getChildAt(0);
		assertEquals("Hello", text(row, R.id.tvContent));
		// A message of type 5 becomes the last one; the row then shows an empty preview instead of
		// the earlier text, while the count rises to 2.
		liuSends("5", "?", "");
		waitFor("the second message", () -> "2".equals(text(row, R.id.tvMsgNum)));
		assertEquals("", text(row, R.id.tvContent));
	}

	@Test
	public void aConversationQueuedBeforeTheTabFirstOpensIsShownByItsFirstLoad() throws Exception {
		HomeActivity home = openHome();
		liuSends("0", "Hello", "");
		// The app sends the receipt once it has stored the message and queued its broadcasts; the
		// main looper does not run until the tab is tapped.
		long end = System.currentTimeMillis() + 15000;
		while (!peerInbox.stream().anyMatch(m -> m.getExtension("received", "urn:xmpp:receipts") != null)) {
			// Fails once 15 seconds pass without a receipt in the peer's inbox.
			assertTrue("the receipt", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// The tab is opened only now, so its first load must already include the queued
		// conversation.
		View row = messages(home).getChildAt(0);
		assertEquals("Liu", text(row, R.id.tvNickname));
		assertEquals("Hello", text(row, R.id.tvContent));
	}

	/** The Messages tab's conversation list, once it shows its rows. */
	private static ListView messages(HomeActivity home) {
		home.findViewById(R.id.tab3).performClick();
		// A one-element array lets the polling lambda hand the found list out, since a lambda
		// cannot assign to a local variable.
		ListView[] list = new ListView[1];
		waitFor("the conversations", () -> {
			Fragment tab = home.getSupportFragmentManager().findFragmentByTag(MessageFragment.class.getName());
			// The fragment and its view may not exist yet, so each poll looks them up afresh and
			// yields null until both do.
			list[0] = tab == null || tab.getView() == null ? null : (ListView) tab.getView().findViewById(R.id.myList);
			return list[0] != null && list[0].getChildCount() > 0;
		});
		return list[0];
	}

}
