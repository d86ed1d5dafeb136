/*
 * Exercises one-to-one chat in ChatActivity against a live XMPP peer and the backend data
 * inherited from ChatAppTest. Each test opens a chat, sends or receives a message, and then checks
 * three things: the packet on the wire, the row rendered in the chat list and the record kept in
 * the local store. Outgoing packets are caught on the peer's side with liuGets, and incoming ones
 * are injected with liuSends or a second Smack connection. Anything that arrives asynchronously is
 * polled with waitFor. The two helpers at the end walk the expression panel's view tree to find a
 * clickable cell by the drawable resource its image was created from.
 */
package com.calviren.dc.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calviren.dc.ChatAppTest;
import com.calviren.dc.R;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.xmpp.XmppConnectionUtil;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ChatTextTest extends ChatAppTest {

	@Test
	public void textGoesToTheTeacherAndIsStoredAsSent() {
		ChatActivity chat = chatWithLiu();
		send(chat, "Hello Liu");

		// liuGets waits on the peer's side for the first message that matches the predicate; the
		// three property values checked below are the ones the app attaches to this plain text
		// message.
		Message got = liuGets("Liu to get the text", m -> "Hello Liu".equals(m.getBody()));
		assertEquals("0", got.getProperty("messageType"));
		assertEquals("1", got.getProperty("userType"));
		assertEquals("0", got.getProperty("toType"));
		// Row 0 is the first message in the list; the sender's own text sits in tvContent2, while
		// a received message uses tvContent1.
		View row = row(chat, 0);
		assertEquals("Hello Liu", ((TextView) row.findViewById(R.id.tvContent2)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.ivError).getVisibility());
		assertEquals(1, stored(LIU).size());
		// A stored state of 1 is what these tests treat as sent; the offline test below waits for
		// 2 as the failed state.
		assertEquals(1, stored(LIU).get(0).getState());
		// A successful send also clears the input box.
		assertEquals("", ((TextView) chat.findViewById(R.id.edtComment)).getText().toString());
	}

	@Test
	public void textToAStoredTeacherWhoNeverSignedInReachesHimWhenHeConnects() throws Exception {
		// The text is sent while the t2 account has no session, so it can only reach that account
		// when it logs in below; RUN makes the body unique, so offline messages left by earlier
		// runs can be told apart.
		send(chatWith("Wang"), "Hello Wang " + RUN);
		XMPPConnection wang = connection();
		// The collector is created before login, so a message delivered during login is queued
		// rather than missed.
		PacketCollector inbox = wang.createPacketCollector(new PacketTypeFilter(Message.class));
		wang.login("t2", user("t2").getString("token"));
		Message got;
		// Skips older offline messages until the one with this run's body arrives; nextResult
		// returns null after 15 seconds without a packet, which ends the loop and fails the
		// assertNotNull.
		do {
			got = (Message) inbox.nextResult(15000);
		} while (got != null && !("Hello Wang " + RUN).equals(got.getBody()));
		wang.disconnect();
		assertNotNull(got);
	}

	@Test
	public void replyShowsInTheOpenChatIsAcknowledgedAndOthersWaitAsUnread() throws Exception {
		// A student account unique to this run is added to the backend's users array, so it can
		// log in and open its own XMPP connection as a second sender.
		String kimId = "ck" + RUN;
		backend.data.getJSONArray("users").put(new JSONObject().put("uid", kimId).put("email", "kim@example.com")
				.put("password", "kim12345").put("token", kimId + "-token").put("nickname", "Kim").put("type", "0"));
		GetApi.login("kim@example.com", "kim12345");
		XMPPConnection kim = connect(kimId, kimId + "-token");
		ChatActivity chat = chatWithLiu();

		Message reply = liuSends("0", "Hi Sam", "");
		// The reply comes from the teacher whose chat is open, so it appears in that chat's list.
		waitFor("the reply in the chat", () -> count(chat) == 1);
		assertEquals("Hi Sam", ((TextView) row(chat, 0).findViewById(R.id.tvContent1)).getText().toString());
		// Receiving the reply makes the app answer with a urn:xmpp:receipts received element whose
		// id is the reply's packet id.
		Message receipt = liuGets("the receipt", m -> m.getExtension("received", "urn:xmpp:receipts") != null);
		assertEquals(reply.getPacketID(),
				((DefaultPacketExtension) receipt.getExtension("received", "urn:xmpp:receipts")).getValue("id"));

		Message other = new Message();
		// Built with the app's own UiCommon helper, addressed to SAM, then given a body and sent
		// from the second account's connection.
		UiCommon.INSTANCE.doMessage2(other, SAM, "0", "0", "0", "", Message.Type.chat);
		other.setBody("Kim here");
		kim.sendPacket(other);
		// The home screen's badge counts this message as unread because it comes from a chat other
		// than the open one.
		TextView badge = (TextView) home.get().findViewById(R.id.tvMsgNum3);
		waitFor("Kim's message to wait as unread", () -> "1".equals(badge.getText().toString()));
		// The open chat still shows one row, so the other sender's message did not enter it.
		assertEquals(1, count(chat));
		assertEquals(1, stored(kimId).size());
		// Unread counts are kept per chat: 1 for the new sender, and 0 for LIU because that reply
		// was shown in the open chat.
		assertEquals(1, new DatabaseImpl(app).getChatUnReadNum(kimId));
		assertEquals(0, new DatabaseImpl(app).getChatUnReadNum(LIU));
		kim.disconnect();
	}

	@Test
	public void offlineTextIsStoredAsFailedThenResentFromItsErrorIconUntilTheReceipt() throws Exception {
		ChatActivity chat = chatWithLiu();
		// The app's connection drops: the server closes it (the same account signed in again).
		XMPPConnection online = XmppConnectionUtil.getInstance().getConnection();
		// Logging in as SAM from a second connection makes the server close the app's session,
		// which is how the test takes the app offline.
		connect(SAM, SAM + "-token").disconnect();
		waitFor("the app to be offline", () -> !online.isConnected());

		send(chat, "Are you there?");
		waitFor("the error icon", () -> row(chat, 0).findViewById(R.id.ivError).getVisibility() == View.VISIBLE);
		// State 2 is the failed send, stored once the error icon appears.
		waitFor("the failure to be stored", () -> stored(LIU).get(0).getState() == 2);

		// Smack's reconnection logs the app in again; the app goes back online.
		online.connect();
		// The app is back online only when the reconnected connection is authenticated, not merely
		// connected.
		waitFor("the app to be online", online::isAuthenticated);
		// Clicking the error icon resends the stored message; the peer is matched on the stored
		// packet id, so the resend must reuse the original id.
		row(chat, 0).findViewById(R.id.ivError).performClick();
		String packetId = stored(LIU).get(0).getPacketid();
		Message got = liuGets("the resent text", m -> packetId.equals(m.getPacketID()));
		assertEquals("Are you there?", got.getBody());
		// While the receipt is awaited, the row shows the progress bar and hides the error icon.
		View sending = row(chat, 0);
		assertEquals(View.GONE, sending.findViewById(R.id.ivError).getVisibility());
		assertEquals(View.VISIBLE, sending.findViewById(R.id.progressBar1).getVisibility());

		// Liu's app acknowledges it: the message is marked sent.
		Message receipt = new Message(SAM + "@localhost", Message.Type.chat);
		// The receipt is built by hand with the same shape the app sends in the reply test: a
		// received element in urn:xmpp:receipts carrying the resent packet id.
		receipt.addExtension(new PacketExtension() {
			public String getElementName() {
				return "received";
			}

			public String getNamespace() {
				return "urn:xmpp:receipts";
			}

			public String toXML() {
				return "<received xmlns='urn:xmpp:receipts' id='" + packetId + "'/>";
			}
		});
		peer.sendPacket(receipt);
		// Both the store and the row must change: state back to 1 and the progress bar hidden.
		waitFor("the message to be marked sent", () -> stored(LIU).get(0).getState() == 1
				&& row(chat, 0).findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		assertEquals(View.GONE, row(chat, 0).findViewById(R.id.ivError).getVisibility());
	}

	@Test
	public void expressionFromThePanelShowsAnimatedAndAStillOneAsAnImage() {
		ChatActivity chat = chatWithLiu();
		// ivAdd opens the extras row and llDaoju opens the expression panel inside it.
		chat.findViewById(R.id.ivAdd).performClick();
		chat.findViewById(R.id.llDaoju).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.relExpression).getVisibility());
		// The panel's pages are filled after it opens, so the test polls until a cell for exp_1
		// exists.
		waitFor("the first page of expressions", () -> cell(chat, R.drawable.exp_1) != null);
		cell(chat, R.drawable.exp_1).performClick();

		// An expression goes out as messageType "6", with the image's file name as the body.
		Message got = liuGets("the expression", m -> "6".equals(m.getProperty("messageType")));
		assertEquals("exp_1.gif", got.getBody());
		View mine = row(chat, 0);
		// A .gif body is shown in the animated view, and the still image view is hidden on the
		// sender's side.
		assertEquals(View.VISIBLE, mine.findViewById(R.id.gif2).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.ivExpression2).getVisibility());

		// A .png body from the other side is shown in the still ImageView, and its drawable is
		// checked through the shadow's creation resource id.
		liuSends("6", "exp_bye.png", "");
		waitFor("Liu's expression", () -> count(chat) == 2);
		View his = row(chat, 1);
		assertEquals(View.GONE, his.findViewById(R.id.gif1).getVisibility());
		ImageView still = (ImageView) his.findViewById(R.id.ivExpression1);
		assertEquals(View.VISIBLE, still.getVisibility());
		assertEquals(R.drawable.exp_bye, shadowOf(still.getDrawable()).getCreatedFromResId());
	}

	/** The panel cell that shows the expression image res. */
	private static View cell(ChatActivity chat, int res) {
		return find((ViewGroup) chat.findViewById(R.id.viewPager), res);
	}

	/**
	 * Depth-first search that returns the first descendant whose ivExpression image was created
	 * from res and which has a click listener, or null when no descendant qualifies.
	 */
	private static View find(ViewGroup group, int res) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			ImageView image = (ImageView) child.findViewById(R.id.ivExpression);
			if (image != null && image.getDrawable() != null
					&& shadowOf(image.getDrawable()).getCreatedFromResId() == res && child.hasOnClickListeners()) {
				return child;
			}
			// When a subtree holds a match, the search is run again on that subtree to return the
			// matching view.
			if (child instanceof ViewGroup && find((ViewGroup) child, res) != null) {
				return find((ViewGroup) child, res);
			}
		}
		return null;
	}
}
