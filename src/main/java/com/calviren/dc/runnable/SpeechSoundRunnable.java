/*
 * Uploads a recorded voice file and then sends the XMPP message that carries its URL, as one
 * queued task. run hands the message to UiCommon.doMessage2 and starts UiCommon.uploadFile without
 * a progress listener. The completion listener sets the content to FILE_HOST plus the returned
 * path, sends the message, and stores chatMsg as UPLOAD_SUCCESS or UPLOAD_FAIL. Failures broadcast
 * refreshprogress when that contact's chat is open; success does not broadcast. isOver stays false
 * until the callback runs, so later queued tasks keep waiting.
 */
package com.calviren.dc.runnable;

import android.content.Context;
import android.content.Intent;

import com.calviren.dc.beans.ChatMsg;
import com.calviren.dc.beans.ContactItem;
import com.calviren.dc.beans.UploadImage;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.emus.ChatMsgState;
import com.calviren.dc.emus.ChatMsgType;
import com.calviren.dc.upyun.CompleteListener;
import com.calviren.dc.utils.JsonObjectTools;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.xmpp.XmppConnectionUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/**
 * 类说明：语音上传并发送消息的任务
 */
public class SpeechSoundRunnable extends DownloadTask {

	private Context context;
	private String url = "";
	/**
	 * This Boolean shadows the base flag, and isOver() below returns it. Volatile, as the manager
	 * thread polls it while a pool thread sets it.
	 */
	private volatile Boolean isOver = false;
	private Message.Type type;
	private Message message;
	private ContactItem contactItem;
	private String accountid;
	private ChatMsg chatMsg;
	private Database db;
	private XmppConnectionUtil xmppConnectionUtil;
	private XMPPConnection connection;

	/**
	 * The connection is captured once here, so the callback sends over the connection that existed
	 * when the task was built.
	 */
	public SpeechSoundRunnable(Context context,Message.Type messageType,Message message,ContactItem contactItem,ChatMsg chatMsg) {
		this.context = context;
		this.type = messageType;
		this.message = message;
		this.contactItem = contactItem;
		this.accountid = contactItem.getUid();
		this.chatMsg = chatMsg;
		this.db = new DatabaseImpl(context);
		xmppConnectionUtil = XmppConnectionUtil.getInstance();
		connection = xmppConnectionUtil.getConnection();
	}

	@Override
	public void run() {
			if(UiCommon.user != null){
				UiCommon.INSTANCE.doMessage2(message,this.accountid, chatMsg.getUserType(), chatMsg.getToType(), ChatMsgType.SPEECH_SOUND, chatMsg.getDuration(),type);
					// With null as the progress listener, no progress is stored or broadcast
					// during the upload, unlike ImageRunnable.
					UiCommon.INSTANCE.uploadFile(context, chatMsg.getLocalUrl(),1,null,new CompleteListener() {

						@Override
						public void result(boolean isComplete, String result, String error) {
							// The result is parsed before isComplete is checked, so the result of
							// a failed upload is parsed as well. A null parse yields empty
							// content.
							UploadImage uploadImage = (UploadImage) JsonObjectTools.mapToObject(result, UploadImage.class);
							if(isComplete){
								try{
									if (uploadImage!=null) {
										// Backslashes are stripped from the returned path, so
										// a\/b.mp3 becomes a/b.mp3, and FILE_HOST is put in front.
										chatMsg.setContent(UiCommon.FILE_HOST+uploadImage.getPath().replace("\\","")) ;
									}else{
										chatMsg.setContent("") ;
									}
									message.setBody(chatMsg.getContent());
									if(type==Message.Type.chat){
										// The receipt request is added before the connection
										// check, so it is attached even when the send is then
										// skipped and the message stored as UPLOAD_FAIL.
										DeliveryReceiptManager.addDeliveryReceiptRequest(message);
									}
									if(connection!=null&&connection.isConnected()&&connection.isAuthenticated()){
										connection.sendPacket(message);
										chatMsg.setState(ChatMsgState.UPLOAD_SUCCESS);//发送成功
										chatMsg.setPacketid(message.getPacketID());
										db.updateChat(accountid,chatMsg);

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
								}catch( Exception e){
									// An exception from setBody, the receipt request or sendPacket
									// ends as UPLOAD_FAIL instead of escaping the callback.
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
							}else {
								chatMsg.setState(ChatMsgState.UPLOAD_FAIL);//发送失败
								chatMsg.setPacketid(message .getPacketID());
								db.updateChat(accountid,chatMsg);
								if((UiCommon.currentChatid).equals(accountid)){//当前聊天窗口一致时才更新UI
									Intent intent = new Intent();
									intent.setAction("com.calviren.dc.action.refreshprogress");
									context.sendBroadcast(intent);
								}
							}
							// Set after success, failure and exception alike, so the manager moves
							// on once the callback has run.
							isOver = true;
						}
					});
			}else{
				chatMsg.setState(ChatMsgState.UPLOAD_FAIL);//发送失败
				chatMsg.setPacketid(message .getPacketID());
				db.updateChat(accountid,chatMsg);
				if((UiCommon.currentChatid).equals(accountid)){//当前聊天窗口一致时才更新UI
					Intent intent = new Intent();
					intent.setAction("com.calviren.dc.action.refreshprogress");
					context.sendBroadcast(intent);
				}
				// The no-user path ends the task at once, since no upload callback will come.
				isOver = true;
			}
	}

	@Override
	public boolean isOver(){
		return  isOver;
	}
}
