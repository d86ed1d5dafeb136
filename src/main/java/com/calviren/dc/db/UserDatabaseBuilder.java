/*
 * Converts between a User and the single row of db_user. build reads all ten text columns by name
 * into a new User, independent of the table's column order. deconstruct writes the same ten fields
 * plus a fixed id of 1, which is what makes DatabaseImpl keep one user row: addUser updates id 1
 * and inserts only when that row is missing, and getUser and deleteUser address id 1 as well.
 * Because the explicit id is part of the inserted values, the AUTOINCREMENT counter does not give
 * the row a different id, even after deleteUser and a new addUser.
 */
package com.calviren.dc.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.calviren.dc.beans.User;

public class UserDatabaseBuilder extends DatabaseBuilder<User>{

    @Override
    public User build(Cursor cursor) {
        // A column missing from the cursor gives index -1 here; every one of the ten columns
        // exists in db_user as create defines it.
        int uid_index = cursor.getColumnIndex("uid");
        int username_index = cursor.getColumnIndex("username");
        int nickname_index = cursor.getColumnIndex("nickname");
        int level_index = cursor.getColumnIndex("level");
        int sex_index = cursor.getColumnIndex("sex");
        int token_index = cursor.getColumnIndex("token");
        int type_index = cursor.getColumnIndex("type");
        int headpicpath_index = cursor.getColumnIndex("headpicpath");
        int activetype_index = cursor.getColumnIndex("activetype");
        int idlestatus_index = cursor.getColumnIndex("idlestatus");

        User user = new User();
        user.setActivetype(cursor.getString(activetype_index));
        user.setNickname(cursor.getString(nickname_index));
        user.setHeadpicpath(cursor.getString(headpicpath_index));
        user.setIdlestatus(cursor.getString(idlestatus_index));
        user.setLevel(cursor.getString(level_index));
        user.setSex(cursor.getString(sex_index));
        user.setToken(cursor.getString(token_index));
        user.setType(cursor.getString(type_index));
        user.setUid(cursor.getString(uid_index));
        user.setUsername(cursor.getString(username_index));
        return user;
    }

    @Override
    public ContentValues deconstruct(User user) {
        ContentValues contentValues = new ContentValues();
        // Fixing id at 1 means an update rewrites the same row and an insert creates it at 1, so
        // at most one user row exists per database file.
        contentValues.put("id", 1);
        contentValues.put("uid", user.getUid());
        contentValues.put("username", user.getUsername());
        contentValues.put("nickname", user.getNickname());
        contentValues.put("level", user.getLevel());
        contentValues.put("sex", user.getSex());
        contentValues.put("token", user.getToken());
        contentValues.put("type", user.getType());
        contentValues.put("headpicpath", user.getHeadpicpath());
        contentValues.put("activetype", user.getActivetype());
        contentValues.put("idlestatus", user.getIdlestatus());
        return contentValues;
    }

}
