/*
 * Summarizes one conversation for the chat list: its id, last message and contact, unread count
 * and timestamp. compareTo puts larger times first, so sorting places the latest conversation at
 * the top.
 */
package com.calviren.dc.beans;

import java.io.Serializable;

/**
 * One conversation in the message list; sorts newest first by time.
 */
public class ChatCatalog implements Serializable, Comparable<ChatCatalog> {

	/**
	 * A fixed serial version keeps already serialized entries readable after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private String chatid;

	private int messageid = -1;//最后一条消息id，-1未设置

	private int unreadnum;//未读数

	private int type = -1;//0单聊，-1未设置

	private long time;

	private ChatMsg chatMsg;

	private ContactItem contactItem;

	public String getChatid() {
		return chatid;
	}

	public void setChatid(String chatid) {
		this.chatid = chatid;
	}

	public int getMessageid() {
		return messageid;
	}

	public void setMessageid(int messageid) {
		this.messageid = messageid;
	}

	public int getUnreadnum() {
		return unreadnum;
	}

	public void setUnreadnum(int unreadnum) {
		this.unreadnum = unreadnum;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public ChatMsg getChatMsg() {
		return chatMsg;
	}

	public void setChatMsg(ChatMsg chatMsg) {
		this.chatMsg = chatMsg;
	}

	public ContactItem getContactItem() {
		return contactItem;
	}

	public void setContactItem(ContactItem contactItem) {
		this.contactItem = contactItem;
	}

	// newest first
	@Override
	public int compareTo(ChatCatalog another) {
		// Equal times compare as 0, which keeps the order consistent both ways. For example, times
		// 200 and 100 give -1, so 200 sorts before 100.
		if (time == another.time) {
			return 0;
		}
		return time > another.time ? -1 : 1;
	}

}
