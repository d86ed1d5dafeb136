/*
 * Carries one chat message between the chat screen and the chat table: sender and receiver ids,
 * the text or media reference, and the delivery and read state. The numeric states are small codes
 * explained on their fields. The message kind is a String code rather than an int, so compare it
 * with equals.
 */
package com.calviren.dc.beans;

import java.io.Serializable;

/**
 * One chat message as stored in a chat table.
 */
public class ChatMsg implements Serializable {

	/**
	 * A fixed serial version keeps older serialized messages readable after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private String fromid;

	private String toid;

	private String content;

	private int type;//0单聊，其他群聊

	/**
	 * state moves from 0 to 1 on a successful send or to 2 on failure; the value is set only
	 * through setState.
	 */
	private int state;//0发送中，1已发送，2发送失败

	private int isRead;//0未读，1已读

	private String packetid;

	private long time;

	private String messageType;//0文字，1图片，2语音，6表情

	private String duration;//语音长度(秒)

	private String localUrl;

	/**
	 * Any value other than -1 is a progress reading; -1 is the default until setProgress is
	 * called.
	 */
	private int progress = -1;//上传进度，-1未设置

	private String toType;

	private String userType;

	public String getFromid() {
		return fromid;
	}

	public void setFromid(String fromid) {
		this.fromid = fromid;
	}

	public String getToid() {
		return toid;
	}

	public void setToid(String toid) {
		this.toid = toid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public String getPacketid() {
		return packetid;
	}

	public void setPacketid(String packetid) {
		this.packetid = packetid;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getToType() {
		return toType;
	}

	public void setToType(String toType) {
		this.toType = toType;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

}
