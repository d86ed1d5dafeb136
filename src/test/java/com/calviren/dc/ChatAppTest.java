package com.calviren.dc;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calviren.dc.activity.ChatActivity;
import com.calviren.dc.activity.HomeActivity;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.ChatMsg;
import com.calviren.dc.beans.User;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.service.OfflineMessageService;
import com.calviren.dc.utils.SharedPreferencesUtils;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.xmpp.XmppConnectionUtil;
import com.calviren.dc.widget.pullrefresh.PullToRefreshListView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two chat users on the local prosody: the app's user, student Sam, logged in through the backend
 * as LoginActivity does, and teacher Liu on a plain Smack client, who writes as the app does
 * (UiCommon.doMessage2 and a receipt request).
 */
public abstract class ChatAppTest extends AppTest {

	/** Chat accounts of this run: runs at the same time on this machine share the XMPP server. */
	protected static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36);
	protected static final String SAM = "cs" + RUN, LIU = "ct" + RUN;

	protected final Application app = RuntimeEnvironment.getApplication();
	protected XMPPConnection peer;
	protected final List<Message> peerInbox = new CopyOnWriteArrayList<Message>();
	protected ActivityController<HomeActivity> home;
	protected ActivityController<ChatActivity> chat;

	@Before
	public void twoChatUsers() throws Exception {
		// Sam, a student, and Liu, a teacher (a copy of the first) listed first; chat accounts of
		// their own, so that no other test's chat login replaces theirs.
		JSONArray users = backend.data.getJSONArray("users");
		int teacher = 0;
		while (!"1".equals(users.getJSONObject(teacher).optString("type"))) {
			teacher++;
		}
		JSONObject liu = new JSONObject(users.getJSONObject(teacher).toString()).put("uid", LIU)
				.put("email", "liu@example.com").put("username", "liu@example.com").put("token", LIU + "-token")
				.put("nickname", "Liu");
		JSONArray listed = new JSONArray().put(liu);
		for (int i = 0; i < users.length(); i++) {
			listed.put(users.get(i));
		}
		listed.put(new JSONObject().put("uid", SAM).put("email", "sam@example.com").put("username", "sam@example.com")
				.put("password", "study123").put("token", SAM + "-token").put("nickname", "Sam").put("type", "0")
				.put("level", "0").put("sex", "1").put("headpicpath", ""));
		backend.data.put("users", listed);
		// Logging in makes each user's chat account; Sam is kept as LoginActivity keeps a user.
		GetApi.login("liu@example.com", liu.getString("password"));
		User sam = GetApi.login("sam@example.com", "study123").getEData(User.class);
		new SharedPreferencesUtils(app).setUID(sam.getUid());
		new DatabaseImpl(app).addUser(sam);
		UiCommon.user = sam;
		// No chat connection of an earlier test's user, and nothing left waiting for Sam.
		XmppConnectionUtil.getInstance().disconnect();
		connect(SAM, SAM + "-token").disconnect();
		peer = connect(LIU, LIU + "-token");
		peer.addPacketListener(p -> peerInbox.add((Message) p), new PacketTypeFilter(Message.class));
	}

	@After
	public void hangUp() {
		if (chat != null && !chat.get().isDestroyed()) {
			chat.pause().stop().destroy();
		}
		peer.disconnect();
		XmppConnectionUtil.getInstance().disconnect();
	}

	protected static XMPPConnection connect(String user, String password) throws Exception {
		XMPPConnection connection = connection();
		connection.login(user, password);
		return connection;
	}

	/** A connection to the local XMPP server, not yet logged in. */
	protected static XMPPConnection connection() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		return connection;
	}

	/**
	 * Starts the app with Sam logged in: the launch screen routes to the home screen, which binds
	 * the chat service; waits until the app is online.
	 */
	protected HomeActivity openHome() {
		new SharedPreferencesUtils(app).setIS_Guide(true);
		Intent intent = start();
		assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
		// As on a device, the service starts once the home screen has bound it.
		ServiceController<OfflineMessageService> service = Robolectric.buildService(OfflineMessageService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OfflineMessageService.class),
				service.get().onBind(null));
		home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		service.create();
		waitFor("the app's chat login", () -> XmppConnectionUtil.getInstance().getConnection() != null
				&& XmppConnectionUtil.getInstance().getConnection().isAuthenticated()
				&& XmppConnectionUtil.getInstance().getConnection().getUser().startsWith(SAM + "@"));
		return home.get();
	}

	/** Opens the chat with Liu from the teacher list, as a student does. */
	protected ChatActivity chatWithLiu() {
		return chatWith("Liu");
	}

	/** Opens the chat with the teacher of this name from the teacher list. */
	protected ChatActivity chatWith(String name) {
		HomeActivity activity = home != null ? home.get() : openHome();
		LinearLayout teachers = (LinearLayout) activity.findViewById(R.id.llTeacherList);
		waitFor("the teacher list", () -> teachers.getChildCount() > 0);
		for (int i = 0; i < teachers.getChildCount(); i++) {
			View row = teachers.getChildAt(i);
			if (name.equals(text(row, R.id.tvName))) {
				row.performClick();
			}
		}
		return openChat(nextScreen());
	}

	/** Opens the chat screen the app asked for; the home screen goes to the background. */
	protected ChatActivity openChat(Intent intent) {
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		if (home != null) {
			home.pause();
		}
		chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		return chat.get();
	}

	/** Back from the chat to the home screen. */
	protected void leaveChat() {
		chat.get().findViewById(R.id.btnLeft).performClick();
		chat.pause().stop().destroy();
		home.resume();
	}

	protected static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	protected static void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.edtComment)).setText(text);
		chat.findViewById(R.id.llSend).performClick();
	}

	/** The messages the app stored for a chat, newest first. */
	protected List<ChatMsg> stored(String chatid) {
		return new DatabaseImpl(app).getChat(chatid, 0, 50);
	}

	/** Liu sends Sam a message the way the app builds one. */
	protected Message liuSends(String messageType, String body, String duration) {
		Message message = new Message();
		UiCommon.INSTANCE.doMessage2(message, SAM, "0", "1", messageType, duration, Message.Type.chat);
		message.setBody(body);
		DeliveryReceiptManager.addDeliveryReceiptRequest(message);
		peer.sendPacket(message);
		return message;
	}

	/** Waits for Liu to receive a message that matches. */
	protected Message liuGets(String what, Predicate<Message> match) {
		Message[] got = new Message[1];
		waitFor(what, () -> {
			for (Message m : peerInbox) {
				if (match.test(m)) {
					got[0] = m;
					return true;
				}
			}
			return false;
		});
		return got[0];
	}

	protected static ListView list(ChatActivity chat) {
		return ((PullToRefreshListView) chat.findViewById(R.id.chatmsg_list)).getRefreshableView();
	}

	/** The number of messages the chat shows. */
	protected static int count(ChatActivity chat) {
		return list(chat).getAdapter().getCount();
	}

	/** The row view the chat list shows for position. */
	protected static View row(ChatActivity chat, int position) {
		return list(chat).getAdapter().getView(position, null, list(chat));
	}
}
