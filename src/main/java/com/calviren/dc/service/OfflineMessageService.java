/*
 * Keeps the app's XMPP chat session. onCreate logs in on a background thread, then sends a
 * connection broadcast so a listener can call getOfflineMessages, whose presence packet releases
 * held messages. Each incoming Message goes through one listener that handles a delivery receipt,
 * stores a body together with its contact and catalog entry, and answers a receipt request, in
 * that order. Results reach the screens only as broadcasts. The volatile isDestroyed flag, written
 * by onDestroy and read by the login thread, decides whether a finished login is kept.
 */
package com.calviren.dc.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.ChatCatalog;
import com.calviren.dc.beans.ChatMsg;
import com.calviren.dc.beans.ContactItem;
import com.calviren.dc.beans.MineInfo;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.emus.ChatMsgState;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.xmpp.XmppConnectionUtil;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 类说明：登录XMPP，接收聊天消息(含离线消息)和消息回执，由HomeActivity绑定
 */
public class OfflineMessageService extends Service {
	/**
	 * Namespace of XEP-0184 delivery receipts. The provider, the listener's lookups and the
	 * outgoing reply all share it.
	 */
	private static final String RECEIPTS = "urn:xmpp:receipts";

	static {
		// Smack 3.2.1 drops the attributes of unknown extensions, so the id of
		// <received xmlns='urn:xmpp:receipts' id='...'/> is read here.
		ProviderManager.getInstance().addExtensionProvider("received", RECEIPTS, new PacketExtensionProvider() {
			@Override
			public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
				// A DefaultPacketExtension is built so processPacket can fetch it with
				// getExtension("received", RECEIPTS) and read the id through getValue.
				DefaultPacketExtension extension = new DefaultPacketExtension("received", RECEIPTS);
				extension.setValue("id", parser.getAttributeValue("", "id"));
				return extension;
			}
		});
	}

	/**
	 * onBind returns it, and getService lets a client in the same process call getOfflineMessages
	 * directly.
	 */
	private MyBinder binder = new MyBinder();
	private Database db;
	/**
	 * Set only after a successful login on the background thread, and sendReceipt uses it. It
	 * stays null when login fails or no user is set.
	 */
	private XMPPConnection connection;
	/**
	 * volatile because onDestroy writes it on the main thread while login reads it on its own
	 * thread.
	 */
	private volatile boolean isDestroyed = false;

	public class MyBinder extends Binder {
		public OfflineMessageService getService() {
			return OfflineMessageService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		db = new DatabaseImpl(this);
		// Login blocks on the network, so it runs off the main thread. The thread is not kept;
		// onDestroy reaches it only through isDestroyed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				login();
			}
		}).start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isDestroyed = true;
		// Disconnects the shared connection. If login is still running, its isDestroyed check
		// disconnects again once it returns.
		XmppConnectionUtil.getInstance().disconnect();
	}

	/**
	 * Logs the app user in (XMPP account: uid / token), then tells HomeActivity, which calls
	 * getOfflineMessages.
	 */
	private void login() {
		// With no logged-in user there are no credentials, so no connection is made and no
		// connection broadcast is sent.
		if (UiCommon.user == null) {
			return;
		}
		try {
			// The shared connection also stays in XmppConnectionUtil. getOfflineMessages reads it
			// from there rather than from this field.
			connection = XmppConnectionUtil.getInstance().login(UiCommon.user.getUid(), UiCommon.user.getToken());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Destroyed while logging in: the connection is not wanted any more.
		if (isDestroyed) {
			XmppConnectionUtil.getInstance().disconnect();
			return;
		}
		// Only Message packets reach the listener; the PacketTypeFilter drops presence and IQ
		// traffic.
		connection.addPacketListener(messageListener, new PacketTypeFilter(Message.class));
		connection.addConnectionListener(new AbstractConnectionListener() {
			@Override
			public void reconnectionSuccessful() {
				// Smack logs in again without presence, so offline messages are fetched again.
				sendBroadcast(new Intent("com.calviren.dc.action.connection"));
			}
		});
		// Sent only after the listener is attached, so messages released by the presence that
		// follows are not missed.
		sendBroadcast(new Intent("com.calviren.dc.action.connection"));
	}

	/**
	 * Sends available presence; the server then delivers the messages it held.
	 */
	public void getOfflineMessages() {
		XMPPConnection conn = XmppConnectionUtil.getInstance().getConnection();
		// A call made before login completes, or after a disconnect, sends nothing. Callers should
		// wait for the connection broadcast.
		if (conn != null && conn.isAuthenticated()) {
			conn.sendPacket(new Presence(Presence.Type.available));
		}
	}

	private PacketListener messageListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			Message message = (Message) packet;
			// Error messages carry no chat content or receipt to process.
			if (message.getType() == Message.Type.error) {
				return;
			}
			// parseName keeps the node part of the JID, e.g. "123@host/res" gives "123". That uid
			// serves as the chat id.
			String fromid = StringUtils.parseName(message.getFrom());
			DefaultPacketExtension received = (DefaultPacketExtension) message.getExtension("received", RECEIPTS);
			// One packet can carry both a receipt and a body. Each is handled on its own, the
			// receipt first.
			if (received != null) {
				onReceipt(fromid, received.getValue("id"));
			}
			if (message.getBody() != null) {
				onChat(fromid, message);
			}
			// The reply follows storing, so it goes out only if onChat returned without throwing.
			if (message.getExtension("request", RECEIPTS) != null) {
				sendReceipt(message);
			}
		}
	};

	/**
	 * Stores an incoming chat message and its conversation, then tells the open screens.
	 */
	private void onChat(String fromid, Message message) {
		ChatMsg chatMsg = new ChatMsg();
		chatMsg.setFromid(fromid);
		chatMsg.setToid(StringUtils.parseName(message.getTo()));
		chatMsg.setContent(message.getBody());
		chatMsg.setPacketid(message.getPacketID());
		// The local receive time, not the sender's, is stored as the message time.
		chatMsg.setTime(System.currentTimeMillis());
		chatMsg.setIsRead(0);
		chatMsg.setState(1);
		chatMsg.setType(0);
		// Properties set by the sender's UiCommon.doMessage2
		chatMsg.setUserType((String) message.getProperty("userType"));
		chatMsg.setToType((String) message.getProperty("toType"));
		chatMsg.setMessageType((String) message.getProperty("messageType"));
		chatMsg.setDuration((String) message.getProperty("duration"));
		// The id returned by addChat becomes the catalog entry's messageid below.
		int id = db.addChat(fromid, chatMsg);

		ContactItem contactItem = db.getContact(fromid);
		if (contactItem == null) {
			contactItem = new ContactItem();
			contactItem.setUid(fromid);
			// The sender's profile gives the name and head picture; the name is the uid only when the
			// call fails. This runs on Smack's listener thread, not the main one.
			contactItem.setNickname(fromid);
			// The contact is saved even when this lookup gives nothing. Later messages from this
			// uid then find it through getContact and do not query again.
			MineInfo mineInfo = GetApi.getMineInfo(fromid, chatMsg.getToType()).getEData(MineInfo.class);
			if (mineInfo != null && mineInfo.getBasicdata() != null) {
				contactItem.setNickname(mineInfo.getBasicdata().getNickname());
				contactItem.setHeadpicpath(mineInfo.getBasicdata().getHeadpicpath());
			}
			// toType is the sender's own user type
			contactItem.setType(chatMsg.getToType());
			db.addContact(contactItem);
		}

		// The open chat keeps its stored count because it is on screen; any other chat gains one.
		// E.g. a background chat with 2 stored unread becomes 3.
		int unreadnum = db.getChatUnReadNum(fromid);
		if (!fromid.equals(UiCommon.currentChatid)) {
			unreadnum++;
		}
		ChatCatalog chatCatalog = new ChatCatalog();
		chatCatalog.setChatid(fromid);
		chatCatalog.setMessageid(id);
		chatCatalog.setUnreadnum(unreadnum);
		chatCatalog.setChatMsg(chatMsg);
		chatCatalog.setType(0);
		chatCatalog.setContactItem(contactItem);
		chatCatalog.setTime(chatMsg.getTime());
		// The catalog entry carries the newest message, its time, the contact and the new unread
		// total for this chat id.
		db.addChatCatalog(chatCatalog);

		// The three broadcasts come after the stores, so receivers that read the database see the
		// new rows: first the message, then the catalog entry, then a plain unread-count change.
		Intent intent = new Intent("com.calviren.dc.action.chat");
		intent.putExtra("chatMsg", chatMsg);
		sendBroadcast(intent);

		Intent intent2 = new Intent("com.calviren.dc.action.chatcatalog");
		Bundle bundle = new Bundle();
		bundle.putSerializable("chatCatalog", chatCatalog);
		intent2.putExtras(bundle);
		sendBroadcast(intent2);

		sendBroadcast(new Intent("com.calviren.dc.action.unreadnum"));
	}

	/**
	 * The peer got our message packetid: mark it sent.
	 */
	private void onReceipt(String chatid, String packetid) {
		// Only packetid and state are set. updateChat gets this partial ChatMsg to change the
		// stored message's state.
		ChatMsg chatMsg = new ChatMsg();
		chatMsg.setPacketid(packetid);
		chatMsg.setState(ChatMsgState.UPLOAD_SUCCESS);
		db.updateChat(chatid, chatMsg);

		// ChatReceiptReceiver passes this broadcast on to an open ChatActivity.
		Intent intent = new Intent("com.calviren.dc.action.chatreceipt");
		intent.putExtra("packetid", packetid);
		intent.putExtra("chatid", chatid);
		sendBroadcast(intent);
	}

	/**
	 * Answers a XEP-0184 request with <received xmlns='urn:xmpp:receipts' id='...'/>.
	 */
	private void sendReceipt(Message message) {
		final String packetid = message.getPacketID();
		// The reply goes to the full sender JID as a chat message with no body.
		Message receipt = new Message(message.getFrom(), Message.Type.chat);
		receipt.addExtension(new PacketExtension() {
			@Override
			public String getElementName() {
				return "received";
			}

			@Override
			public String getNamespace() {
				return RECEIPTS;
			}

			@Override
			public String toXML() {
				// escapeForXML stops quotes or ampersands in the id from breaking the
				// single-quoted attribute.
				return "<received xmlns='" + RECEIPTS + "' id='" + StringUtils.escapeForXML(packetid) + "'/>";
			}
		});
		// This runs on the message listener, which login registers only after setting connection,
		// so the field is set here.
		connection.sendPacket(receipt);
	}
}
