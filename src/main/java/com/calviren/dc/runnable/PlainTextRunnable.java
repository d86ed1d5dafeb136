/*
 * Sends a text chat message over XMPP as one queued task, finishing all its work inside run. After
 * UiCommon.doMessage2 is handed the message, the body is set from chatMsg and sent if the
 * connection is connected and authenticated. Only failures store chatMsg as UPLOAD_FAIL: no user,
 * no usable connection, or an exception. Each failure also broadcasts refreshprogress when the
 * contact's chat is open. A successful send leaves the state and the database unchanged here.
 */
package com.calviren.dc.runnable;

import android.content.Context;
import android.content.Intent;

import com.calviren.dc.beans.ChatMsg;
import com.calviren.dc.beans.ContactItem;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.emus.ChatMsgState;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.xmpp.XmppConnectionUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/**
 * 类说明：文本消息发送任务
 */
public class PlainTextRunnable extends DownloadTask {
	private Context context;
	private Message message;
	private Message.Type type;
	private ContactItem contactItem;
	private String accountid;
	private Database db;
	private XmppConnectionUtil xmppConnectionUtil;
	private XMPPConnection connection;
	/**
	 * This flag shadows the base flag, and isOver() below returns this one. Volatile, as the
	 * manager thread polls it while a pool thread sets it.
	 */
	private volatile boolean isOver = false;
	private ChatMsg chatMsg;


	/**
	 * The connection is read once at construction, so run uses the connection that existed when
	 * the task was built.
	 */
	public PlainTextRunnable(Context context,Message.Type messageType,Message message,ContactItem contactItem,ChatMsg chatMsg){
		this.context = context;
		this.message = message;
		this.chatMsg = chatMsg;
		this.type = messageType;
		this.contactItem = contactItem;
		this.accountid = contactItem.getUid();
		this.db = new DatabaseImpl(context);
		xmppConnectionUtil = XmppConnectionUtil.getInstance();
		connection = xmppConnectionUtil.getConnection();
	}
	@Override
	public void run() {
			if(UiCommon.user != null){
				// Unlike the image and speech tasks, this passes the message type taken from
				// chatMsg rather than a fixed ChatMsgType.
				UiCommon.INSTANCE.doMessage2(message,this.accountid, chatMsg.getUserType(), chatMsg.getToType(), chatMsg.getMessageType(), chatMsg.getDuration(),type);
				try{
					message.setBody(chatMsg.getContent());
					if(connection!=null&&connection.isConnected()&&connection.isAuthenticated()){
						if(type ==  Message.Type.chat){
							// Only chat-type messages request a delivery receipt before the send.
							DeliveryReceiptManager.addDeliveryReceiptRequest(message);
						}
						connection.sendPacket(message);
					}else{
						chatMsg.setState(ChatMsgState.UPLOAD_FAIL);//发送失败
						chatMsg.setPacketid(message .getPacketID());
						db.updateChat(accountid,chatMsg);
						// currentChatid must not be null here, since equals is called on it.
						if((UiCommon.currentChatid).equals(accountid)){//当前聊天窗口一致时才更新UI
							Intent intent = new Intent();
							intent.setAction("com.calviren.dc.action.refreshprogress");
							context.sendBroadcast(intent);
						}
					}

				}catch(Exception e) {
					e.printStackTrace();
					chatMsg.setState(ChatMsgState.UPLOAD_FAIL);//发送失败
					chatMsg.setPacketid(message .getPacketID());
					db.updateChat(accountid,chatMsg);
					if((UiCommon.currentChatid).equals(accountid)){//当前聊天窗口一致时才更新UI
						Intent intent = new Intent();
						intent.setAction("com.calviren.dc.action.refreshprogress");
						context.sendBroadcast(intent);
					}
				}
			}else{
				chatMsg.setState(ChatMsgState.UPLOAD_FAIL);//发送失败
				chatMsg.setPacketid(message .getPacketID());
				db.updateChat(accountid,chatMsg);
				if((UiCommon.currentChatid).equals(accountid)){//当前聊天窗口一致时才更新UI
					Intent intent = new Intent();
					intent.setAction("com.calviren.dc.action.refreshprogress");
					context.sendBroadcast(intent);
				}
			}

			// Reached on every path that returns normally, so the manager's next poll frees the
			// queue.
			isOver = true;
	}
	@Override
	public boolean isOver() {
		return isOver;
	}


}
