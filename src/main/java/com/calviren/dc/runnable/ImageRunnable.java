/*
 * Uploads a chat image and then sends the XMPP message that carries its URL, as one queued task.
 * run hands the message to UiCommon.doMessage2, starts UiCommon.uploadFile and returns. The
 * upload's progress listener feeds uploadProgress. Its completion listener sets the content and
 * calls uploadSuccess, or records a failure. Each step writes chatMsg to the database under the
 * contact's uid and broadcasts the refreshprogress action when that contact's chat is open. isOver
 * stays false until the upload completes or fails, which keeps the manager's queue waiting.
 */
package com.calviren.dc.runnable;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calviren.dc.beans.ChatMsg;
import com.calviren.dc.beans.ContactItem;
import com.calviren.dc.beans.UploadImage;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.emus.ChatMsgState;
import com.calviren.dc.emus.ChatMsgType;
import com.calviren.dc.upyun.CompleteListener;
import com.calviren.dc.upyun.ProgressListener;
import com.calviren.dc.utils.JsonObjectTools;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.xmpp.XmppConnectionUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/**
 * 类说明：图片上传并发送消息的任务
 */
public class ImageRunnable extends DownloadTask {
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
	 * The connection is read once here, so uploadSuccess sends over whatever connection existed
	 * when the task was built.
	 */
	public ImageRunnable(Context context,Message.Type messageType,Message message,ContactItem contactItem,ChatMsg chatMsg){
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
			// Without a logged-in user, no upload happens: the message is stored as UPLOAD_FAIL
			// and the task ends at once, with no broadcast.
			if(UiCommon.user != null){
				UiCommon.INSTANCE.doMessage2(message,this.accountid, chatMsg.getUserType(), chatMsg.getToType(), ChatMsgType.IMAGE, chatMsg.getDuration(),type);
				// isOver is set when the upload reports back: in uploadSuccess, or when it failed.
				UiCommon.INSTANCE.uploadFile(context, chatMsg.getLocalUrl(),0,new ProgressListener() {
					@Override
					public void transferred(long transferedBytes, long totalBytes) {
						Log.i("ImageRunnable","------"+transferedBytes+"&&"+totalBytes);
						// Percent as an int: 512 of 2048 bytes gives 0.25*100 = 25. A zero total
						// gives NaN, cast to 0, or Infinity, cast to Integer.MAX_VALUE.
						int p = (int)(transferedBytes*1.0/totalBytes*100);
						uploadProgress(p,"");
					}
				},new CompleteListener() {
					@Override
					public void result(boolean isComplete, String result, String error) {
						// The result is parsed before isComplete is checked, so mapToObject also
						// sees the result of a failed upload. A null parse leaves the content
						// empty.
						UploadImage uploadImage = (UploadImage) JsonObjectTools.mapToObject(result, UploadImage.class);
						if(isComplete){
							if (uploadImage!=null) {
								// Backslashes are stripped from the returned path, so a\/b.jpg
								// becomes a/b.jpg, and IMAGE_HOST is put in front.
								chatMsg.setContent(UiCommon.IMAGE_HOST+uploadImage.getPath().replace("\\","")) ;
							}else{
								chatMsg.setContent("") ;
							}
							// uploadSuccess sends and stores the message before this broadcast, so
							// the refreshed view reads the final state.
							uploadSuccess();
							if((UiCommon.currentChatid).equals(accountid)){//当前聊天窗口一致时才更新UI
								Intent intent = new Intent();
								intent.setAction("com.calviren.dc.action.refreshprogress");
								context.sendBroadcast(intent);
							}
						}else {
							chatMsg.setState(ChatMsgState.UPLOAD_FAIL);//发送失败
							chatMsg.setPacketid(message .getPacketID());
							// A failed upload resets the stored progress to 0.
							chatMsg.setProgress(0);
							db.updateChat(accountid,chatMsg);
							if((UiCommon.currentChatid).equals(accountid)){//当前聊天窗口一致时才更新UI
								Intent intent = new Intent();
								intent.setAction("com.calviren.dc.action.refreshprogress");
								context.sendBroadcast(intent);
							}
							isOver = true;
						}
					}
				});
			}else{
				chatMsg.setState(ChatMsgState.UPLOAD_FAIL);//发送失败
				chatMsg.setPacketid(message .getPacketID());
				db.updateChat(accountid,chatMsg);
				isOver = true;
			}

	}

	/**
	 * A progress of 100 is not written to the database, because the completion path stores the
	 * final state. Lower values are stored, so 25 stores 25. The broadcast goes out in both cases
	 * whenever that contact's chat is open.
	 */
	public void uploadProgress(int progress,String serviceid){
		if (progress!=100) {
			chatMsg.setPacketid(message.getPacketID());
			chatMsg.setProgress(progress);
			db.updateChat(accountid,chatMsg);	
		}
		if((UiCommon.currentChatid).equals(accountid)){//当前聊天窗口一致时才更新UI
			Intent intent = new Intent();
			intent.setAction("com.calviren.dc.action.refreshprogress");
			context.sendBroadcast(intent);
		}
	}

	public void uploadSuccess(){
		try{
			message.setBody(chatMsg.getContent());
			// Both message types are sent only over a connected and authenticated connection.
			// Otherwise the message is stored as UPLOAD_FAIL.
			if(connection!=null&&connection.isConnected()&&connection.isAuthenticated()){
				if(type==Message.Type.chat){
					// Chat-type messages ask for a delivery receipt before sending; other types go
					// out without one.
					DeliveryReceiptManager.addDeliveryReceiptRequest(message);
					connection.sendPacket(message);
					chatMsg.setState(ChatMsgState.UPLOAD_SUCCESS);//发送成功
					chatMsg.setPacketid(message.getPacketID());
					db.updateChat(accountid,chatMsg);
				}else{
					connection.sendPacket(message);
					chatMsg.setState(ChatMsgState.UPLOAD_SUCCESS);
					chatMsg.setPacketid(message.getPacketID());
					db.updateChat(accountid,chatMsg);
				}
			}else{
				chatMsg.setState(ChatMsgState.UPLOAD_FAIL);//发送失败
				chatMsg.setPacketid(message .getPacketID());
				db.updateChat(accountid,chatMsg);
			}
		}catch(Exception e){
			e.printStackTrace();
			chatMsg.setState(ChatMsgState.UPLOAD_FAIL);//发送失败
			chatMsg.setPacketid(message .getPacketID());
			db.updateChat(accountid,chatMsg);
		}
		// Set after every outcome, including the exception path, so the manager can move on to the
		// next task.
		isOver=true;
	}
	@Override
	public boolean isOver() {
		return isOver;
	}

}
