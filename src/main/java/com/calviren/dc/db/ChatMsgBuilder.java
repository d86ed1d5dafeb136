/*
 * Converts between a ChatMsg and one row of a per-chat table of the kind DatabaseImpl.createChat
 * defines. Both methods cover the same fourteen columns and look each one up by name, so the order
 * of columns in the CREATE TABLE text does not matter. The id column is neither read nor written:
 * the table assigns it on insert, DatabaseImpl.addChat reads it back with last_insert_rowid, and
 * getChatCatalogs uses it through a catalog's messageid to find that message again. Any column
 * added to the chat table needs matching lines in both methods here.
 */
package com.calviren.dc.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.calviren.dc.beans.ChatMsg;

public class ChatMsgBuilder extends DatabaseBuilder<ChatMsg>{

	/**
	 * Reads the row the cursor currently points at; the caller must already have moved it onto a
	 * row.
	 */
	public ChatMsg build(Cursor cursor) {
		ChatMsg obj = new ChatMsg();
		obj.setFromid(cursor.getString(cursor.getColumnIndex("fromid")));
		obj.setToid(cursor.getString(cursor.getColumnIndex("toid")));
		obj.setContent(cursor.getString(cursor.getColumnIndex("content")));
		obj.setType(cursor.getInt(cursor.getColumnIndex("type")));
		obj.setState(cursor.getInt(cursor.getColumnIndex("state")));
		obj.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));
		obj.setPacketid(cursor.getString(cursor.getColumnIndex("packetid")));
		obj.setTime(cursor.getLong(cursor.getColumnIndex("time")));
		obj.setMessageType(cursor.getString(cursor.getColumnIndex("messageType")));
		obj.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
		obj.setProgress(cursor.getInt(cursor.getColumnIndex("progress")));
		obj.setLocalUrl(cursor.getString(cursor.getColumnIndex("localUrl")));
		obj.setToType(cursor.getString(cursor.getColumnIndex("toType")));
		obj.setUserType(cursor.getString(cursor.getColumnIndex("userType")));
		return obj;
	}

	/**
	 * Every field is written, including empty or default ones, so this full set suits inserts;
	 * DatabaseImpl.updateChat builds its own partial set instead.
	 */
	public ContentValues deconstruct(ChatMsg obj) {
		ContentValues values = new ContentValues();
		values.put("fromid",obj.getFromid());
		values.put("toid",obj.getToid());
		values.put("content",obj.getContent());
		values.put("type",obj.getType());
		values.put("state",obj.getState());
		values.put("isRead",obj.getIsRead());
		values.put("packetid",obj.getPacketid());
		values.put("time", obj.getTime());
		values.put("messageType",obj.getMessageType());
		values.put("duration",obj.getDuration());
		values.put("localUrl",obj.getLocalUrl());
		values.put("progress",obj.getProgress());
		values.put("toType",obj.getToType());
		values.put("userType",obj.getUserType());
		return values;
	}

}
