/*
 * Converts between a ContactItem and a row of db_contactitem, covering the four columns uid,
 * nickname, type and headpicpath. DatabaseImpl.getContact and getChatCatalogs use build to read
 * contacts looked up by uid. addContact uses deconstruct only when its update matched no row.
 */
package com.calviren.dc.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.calviren.dc.beans.ContactItem;

public class ContactItemBuilder extends DatabaseBuilder<ContactItem>{

    @Override
    public ContactItem build(Cursor cursor) {
        ContactItem contactItem = new ContactItem();
        contactItem.setHeadpicpath(cursor.getString(cursor.getColumnIndex("headpicpath")));
        contactItem.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
        contactItem.setUid(cursor.getString(cursor.getColumnIndex("uid")));
        contactItem.setType(cursor.getString(cursor.getColumnIndex("type")));
        return contactItem;
    }

    @Override
    public ContentValues deconstruct(ContactItem t) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("headpicpath", t.getHeadpicpath());
        contentValues.put("nickname", t.getNickname());
        contentValues.put("uid", t.getUid());
        contentValues.put("type", t.getType());
        return contentValues;
    }

}
