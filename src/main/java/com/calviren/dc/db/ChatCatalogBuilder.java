/*
 * Converts between a ChatCatalog and one row of the mailbox table db_message_ml, the
 * per-conversation summary that DatabaseImpl upserts by chatid. build reads five columns by name,
 * so column order in the table does not matter. deconstruct writes the same columns except id,
 * which the table assigns itself.
 */
package com.calviren.dc.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.calviren.dc.beans.ChatCatalog;

public class ChatCatalogBuilder extends DatabaseBuilder<ChatCatalog>{

	public ChatCatalog build(Cursor cursor) {
		ChatCatalog chatCatalog = new ChatCatalog();
		chatCatalog.setChatid(cursor.getString(cursor.getColumnIndex("chatid")));
		chatCatalog.setMessageid(cursor.getInt(cursor.getColumnIndex("messageid")));
		chatCatalog.setUnreadnum(cursor.getInt(cursor.getColumnIndex("unreadnum")));
		chatCatalog.setType(cursor.getInt(cursor.getColumnIndex("type")));
		chatCatalog.setTime(cursor.getLong(cursor.getColumnIndex("time")));
		return chatCatalog;
	}

	public ContentValues deconstruct(ChatCatalog t) {
		ContentValues values = new ContentValues();
		values.put("chatid",t.getChatid());
		values.put("messageid",t.getMessageid());
		values.put("unreadnum",t.getUnreadnum());
		values.put("time",t.getTime());
		// A type of -1 is left out, so an update through DatabaseImpl.addChatCatalog keeps the
		// stored type, and an insert leaves that column unset.
		if (t.getType() != -1)
			values.put("type",t.getType());
		return values;
	}

}
