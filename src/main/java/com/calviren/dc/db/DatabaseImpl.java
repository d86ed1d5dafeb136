/*
 * Keeps one SQLite file per user for the signed-in user, square items, contacts, a mailbox of
 * conversation summaries, and one message table per chat that is created on demand. Most data
 * methods are synchronized, get the writable database, convert with a DatabaseBuilder subclass,
 * and close the database before returning. Several writes are upserts: an update keyed on an id,
 * uid, themeid or chatid is tried first, and an insert happens only when no row changed.
 * getChatCatalogs links the tables, joining each mailbox row to its last message by messageid and,
 * for type 0, to a contact whose uid equals the chatid.
 */
package com.calviren.dc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calviren.dc.beans.ChatCatalog;
import com.calviren.dc.beans.ChatMsg;
import com.calviren.dc.beans.ContactItem;
import com.calviren.dc.beans.Square;
import com.calviren.dc.beans.User;
import com.calviren.dc.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类DatabaseBuilder中的build与deconstruct方法被其实现类实现
 * 数据库中数据与Bean数据转换表操作
 * Each method opens the database and closes it when done. They are synchronized, so one thread's
 * close does not end another thread's work on the same helper.
 */
public class DatabaseImpl extends SQLiteOpenHelper implements Database {

    /**
     * The UID is appended to this name, so each user gets a separate database file.
     */
    private static final String DB_NAME = "dc_calviren";//数据库名称
    private static final String TABLE_USER = "db_user";//用户信息表
    private static final String TABLE_SQUARE = "db_square";//广播信息表
    private static final String TABLE_CHAT = "db_chat";//聊天室信息表
    private static final String TABLE_CONTACTITEM = "db_contactitem";//联系人信息表
    private static final String TABLE_MESSAGE_ML = "db_message_ml";//信箱收件
    private static final int version = 2;//数据库版本号,只要这个版本有但当前数据库没有,会重新创建
    private Context mActivity;
    private SharedPreferencesUtils sp;

    /**
     * The file name carries the UID, e.g. UID "42" opens "dc_calviren42"; the UID is read once,
     * when the helper is built.
     */
    public DatabaseImpl(Context activity) {
        //每个用户使用单独的数据库
        super(activity, DB_NAME + new SharedPreferencesUtils(activity).getUID(), null, version);
    }

    /**
     * SQLiteOpenHelper calls this only when the file is new; per-chat tables are not made here but
     * by createChat on first use.
     */
    public void onCreate(SQLiteDatabase db) {
        create(db);
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this again from onUpgrade leaves existing
     * tables and their rows as they are.
     */
    private void create(SQLiteDatabase db) {
        //用户表
        String    sql = "CREATE TABLE IF NOT EXISTS " + TABLE_USER + " " +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, uid VARCHAR, username VARCHAR,level VARCHAR," +
                "sex VARCHAR,token VARCHAR,type VARCHAR,headpicpath VARCHAR,activetype VARCHAR," +
                "nickname VARCHAR,idlestatus VARCHAR);";
        db.execSQL(sql);

        //广播
        sql = "CREATE TABLE IF NOT EXISTS " + TABLE_SQUARE + " " +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, title VARCHAR, todaycount VARCHAR," +
                "description VARCHAR,image VARCHAR,themeid VARCHAR,type VARCHAR," +
                "currentcount VARCHAR);";
        db.execSQL(sql);

        //联系人
        sql = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTITEM + " " +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, uid VARCHAR, nickname VARCHAR," +
                "type VARCHAR,headpicpath VARCHAR);";
        db.execSQL(sql);

        //信箱消息
        sql = "CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGE_ML + " " + "(id INTEGER PRIMARY KEY" +
                " AUTOINCREMENT, chatid VARCHAR unique,  messageid INTEGER,unreadnum INTEGER,type INTEGER," +
                "time LONG);";
        // Because chatid is unique, a second row with the same chatid cannot be inserted;
        // addChatCatalog therefore tries an update first.
        db.execSQL(sql);
    }

    /**
     * Runs whenever the stored and new versions differ and only calls create, so tables missing
     * from the file are added, while tables that already exist keep their old column set.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        if (i != i1) {
            create(sqLiteDatabase);
        }
    }

    /**
     * addChat and getChat call this before touching a chat table, so the first message or read
     * creates it; the other chat-table methods do not create it.
     */
    public void createChat(String chatID, SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS " + chatTable(chatID) + " " +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, fromid VARCHAR,toid VARCHAR,type INTEGER," +
                "state INTEGER,isRead INTEGER,packetid VARCHAR,messageType VARCHAR,content VARCHAR," +
                "userType VARCHAR,toType VARCHAR, time LONG,duration VARCHAR,localUrl VARCHAR," +
                "progress INTEGER);";
        db.execSQL(sql);
    }

    /**
     * Wraps the table name in double quotes and doubles any quote inside, so any chatID yields one
     * SQL identifier; e.g. chatID 1001 gives "db_chat1001", and a"b gives "db_chata""b".
     */
    private static String chatTable(String chatID) {
        return "\"" + (TABLE_CHAT + chatID).replace("\"", "\"\"") + "\"";
    }

    /**
     * Stores the single user row at id 1: the update matches id 1, and if no row exists, the
     * insert keeps id 1 because UserDatabaseBuilder puts id=1 into the values.
     */
    public synchronized void addUser(User user) {
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.putAll(new UserDatabaseBuilder().deconstruct(user));
            String where = "id";
            String[] whereValue = {
                    "1"
            };
            int row_count = db.update(TABLE_USER, values, where + "=?", whereValue);
            if (row_count == 0) { //没更新，则插入一条
                db.insert(TABLE_USER, null, values);
            }
            db.close();
        }
    }

    // 获取用户信息
    public synchronized User getUser() {
        // Returns null when no user row exists, for example after deleteUser.
        SQLiteDatabase db = getWritableDatabase();
        User user = null;
        if (db != null) {
            String[] whereValue = {
                    "1"
            };
            Cursor cursor = db.query(TABLE_USER, null, "id = ?", whereValue, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                user = new UserDatabaseBuilder().build(cursor);
            }
            cursor.close();
            db.close();
        }
        return user;
    }

    /**
     * Removes the single user row, so a later getUser returns null until addUser runs again.
     */
    public synchronized void deleteUser() {
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            String[] whereValue = {"1"};
            db.delete(TABLE_USER, "id" + "=?", whereValue);
            db.close();
        }
    }

    /**
     * Each square is upserted by themeid, so if the list holds the same themeid twice, the second
     * item updates the row the first one inserted. No transaction wraps the loop, so each
     * statement commits on its own.
     */
    public synchronized void addSquareList(List<Square> squareList) {
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            for (Square square : squareList) {
                ContentValues values = new ContentValues();
                values.putAll(new SquareDatabaseBuilder().deconstruct(square));
                String where = "themeid";
                String[] whereValue = {square.getThemeid()};
                int row_count = db.update(TABLE_SQUARE, values, where + "=?", whereValue);
                if (row_count == 0) { //没更新，则插入一条
                    db.insert(TABLE_SQUARE, null, values);
                }
            }
            db.close();
        }
    }

    /**
     * Returns every stored square with no ORDER BY, so the order is whatever SQLite yields; the
     * list is empty, not null, when there are none.
     */
    public synchronized List<Square> getSquareList() {
        SQLiteDatabase db = getWritableDatabase();
        List<Square> squareList = new ArrayList<>();
        if (db != null) {
            Cursor cursor = db.query(TABLE_SQUARE, null, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Square square = new SquareDatabaseBuilder().build(cursor);
                    squareList.add(square);
                }
            }
            cursor.close();
            db.close();
        }
        return squareList;
    }

    /**
     * Only currentcount is set, to "0", for rows with that themeid; when no row matches, nothing
     * changes.
     */
    public synchronized void updateSquare(String thermeid) {
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("currentcount", "0");
            String where = "themeid";
            String[] whereValue = {
                    thermeid
            };
            db.update(TABLE_SQUARE, values, where + "=?", whereValue);
            db.close();
        }
    }

    //聊天
    public synchronized int addChat(String chatID, ChatMsg obj) {
        // Stays 0 if no database is opened; otherwise it becomes the id of the row just inserted.
        int msgid = 0;
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            createChat(chatID, db);
            ContentValues values = new ContentValues();
            values.putAll(new ChatMsgBuilder().deconstruct(obj));
            db.insert(chatTable(chatID), null, values);
            // last_insert_rowid belongs to this connection, so reading it right after the insert
            // on the same db gives the new message's id.
            Cursor cursor = db.rawQuery("select last_insert_rowid() newid;", null);
            while (cursor.moveToNext()) {
                msgid = cursor.getInt(cursor.getColumnIndex("newid"));
            }
            cursor.close();
            db.close();
        }
        return msgid;
    }

    //聊天
    public synchronized List<ChatMsg> getChat(String chatID, int page, int size) {
        // page is used directly as the OFFSET, so it counts rows, not pages: page=20 and size=20
        // give the 21st to 40th newest matching messages.
        List<ChatMsg> objList = new ArrayList<ChatMsg>();
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            createChat(chatID, db);
            // Only messageType values '0', '1', '2' and '6' are returned; the column is VARCHAR,
            // so these are text comparisons.
            String limit = " where messageType = '0' or messageType = '1' or messageType = '6' or messageType = '2' ";
            Cursor cursor = db.rawQuery("select * from " + chatTable(chatID) + limit
                    + " order by id desc limit " + size + " offset " + page + ";", null);
            while (cursor.moveToNext()) {
                ChatMsg obj = new ChatMsgBuilder().build(cursor);
                objList.add(obj);
            }
            cursor.close();
            db.close();
        }
        return objList;
    }

    //聊天
    public synchronized void deleteChat(String chatid) {
        // Empties the chat table but keeps it; an error, such as a missing table, is printed and
        // swallowed. The mailbox row is removed separately by deleteChatCatalog.
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                db.delete(chatTable(chatid), null, null);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //聊天
    public synchronized void updateChat(String chatID, ChatMsg obj) {
        // Finds the message by packetid; state is always written, while the other fields act as
        // 'leave unchanged' markers.
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("state", obj.getState());
            if (obj.getLocalUrl() != null && obj.getLocalUrl().length() > 0) {
                values.put("localUrl", obj.getLocalUrl());
            }
            if (obj.getContent() != null && obj.getContent().length() > 0) {
                values.put("content", obj.getContent());
            }
            // A progress of -1 or an isRead of 0 keeps the stored value, so this method cannot set
            // isRead back to 0; likewise an empty localUrl or content keeps the old text.
            if (obj.getProgress() != -1) {
                values.put("progress", obj.getProgress());
            }
            if (obj.getIsRead() != 0) {
                values.put("isRead", obj.getIsRead());
            }
            String[] value = {obj.getPacketid()};
            db.update(chatTable(chatID), values, "packetid=?", value);
            db.close();
        }
    }


    /**
     * 插入联系人信封
     *
     * @param chatCatalog 联系人数据信封
     */
    public synchronized void addChatCatalog(ChatCatalog chatCatalog) {
        // Upserts the summary by chatid; with the unique constraint, this keeps one row per
        // conversation.
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.putAll(new ChatCatalogBuilder().deconstruct(chatCatalog));
            String where = "chatid";
            String[] whereValue = {chatCatalog.getChatid()};
            int row_count = db.update(TABLE_MESSAGE_ML, values, where + "=?", whereValue);
            if (row_count == 0) { //没更新，则插入一条
                db.insert(TABLE_MESSAGE_ML, null, values);
            }
            db.close();
        }
    }

    //消息
    public synchronized void deleteChatCatalog(String chatid) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                db.delete(TABLE_MESSAGE_ML, "chatid = ?", new String[]{chatid});
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * chatid is unique, so the loop sees at most one row; the result is 0 when the conversation
     * has no summary.
     */
    public synchronized int getChatUnReadNum(String chatID) {
        SQLiteDatabase db = getWritableDatabase();
        ChatCatalog chatCatalog = null;
        if (db != null) {
            Cursor cursor = db.query(TABLE_MESSAGE_ML, null, "chatid = ?", new String[]{chatID}, null, null, null);
            while (cursor.moveToNext()) {
                chatCatalog = new ChatCatalogBuilder().build(cursor);
            }
            cursor.close();
            db.close();
        }
        return chatCatalog == null ? 0 : chatCatalog.getUnreadnum();
    }

    /**
     * 按照时间排序获取信件
     *
     * @return 返回所有信件
     */
    public synchronized List<ChatCatalog> getChatCatalogs() {
        // Summaries come newest first by time; each is then enriched by extra queries on the same
        // open database.
        SQLiteDatabase db = getWritableDatabase();
        List<ChatCatalog> chatCatalogs = new ArrayList<ChatCatalog>();
        if (db != null) {
            Cursor cursor = db.query(TABLE_MESSAGE_ML, null, null, null, null, null, "time desc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ChatCatalog chatCatalog = new ChatCatalogBuilder().build(cursor);
                    //获取该聊天室的最后一条消息
                    if (chatCatalog.getMessageid() != -1) {
                        Cursor cursor2 = db.query(
                                chatTable(chatCatalog.getChatid()),
                                null,
                                "id = ?",
                                new String[]{String.valueOf(chatCatalog.getMessageid())},
                                null, null, null);
                        if (cursor2.moveToNext()) {
                            ChatMsg chatMsg = new ChatMsgBuilder().build(cursor2);
                            chatCatalog.setChatMsg(chatMsg);
                        }
                        cursor2.close();
                    }
                    //获取该联系人
                    if (chatCatalog.getType() == 0) {
                        Cursor cursor2 = db.query(
                                TABLE_CONTACTITEM,
                                null,
                                "uid = ?",
                                new String[]{String.valueOf(chatCatalog.getChatid())},
                                null, null, null);
                        if (cursor2.moveToNext()) {
                            ContactItem contactItem = new ContactItemBuilder().build(cursor2);
                            chatCatalog.setContactItem(contactItem);
                        }
                        cursor2.close();
                    }
                    chatCatalogs.add(chatCatalog);
                }
            }
            cursor.close();
            db.close();
        }
        return chatCatalogs;
    }

    /**
     * Overwrites the count rather than adding to it; when no summary has that chatid, nothing
     * changes.
     */
    public synchronized void updateUnReadNum(String chatID, int num) {
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("unreadnum", num);
            db.update(TABLE_MESSAGE_ML, values, "chatid = ?", new String[]{chatID});
            db.close();
        }
    }

    //获取总的未读信件
    public synchronized int getTotalUnRead() {
        // Sums unreadnum over all mailbox rows; num stays 0 if no database is opened.
        SQLiteDatabase db = getWritableDatabase();
        int num = 0;
        if (db != null) {
            Cursor cursor = db.rawQuery("select sum(unreadnum) nums from db_message_ml;", null);
            while (cursor.moveToNext()) {
                num = cursor.getInt(cursor.getColumnIndex("nums"));
            }
            cursor.close();
            db.close();
        }
        return num;
    }

    /**
     * 对联系人进行插入&更新操作
     *
     * @param contactItem 联系人数据存储本地
     */
    public synchronized void addContact(ContactItem contactItem) {
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            ContentValues values = new ContentValues();
            // On update only non-empty fields are set, so a partial contact does not blank the
            // stored headpicpath or nickname; uid is set to itself, so the values are never empty,
            // and type is never changed by update.
            values.put("uid", contactItem.getUid());
            if (contactItem.getHeadpicpath() != null && contactItem.getHeadpicpath().length() > 0) {
                values.put("headpicpath", contactItem.getHeadpicpath());
            }
            if (contactItem.getNickname() != null && contactItem.getNickname().length() > 0) {
                values.put("nickname", contactItem.getNickname());
            }
            String where = "uid";
            String[] whereValue = {
                    contactItem.getUid()//UID
            };
            //判断是否存在
            int row_count = db.update(TABLE_CONTACTITEM, values, where + "=?", whereValue);
            // No contact with this uid exists, so the partial update values are discarded and the
            // full set from ContactItemBuilder is inserted, which is the only path that writes
            // type.
            if (row_count == 0) {
                //将接收的数据builder对象化
                values.clear();
                values.putAll(new ContactItemBuilder().deconstruct(contactItem));
                db.insert(TABLE_CONTACTITEM, null, values);
            }
            db.close();
        }
    }

    /**
     * Returns null when no contact has that uid.
     */
    public synchronized ContactItem getContact(String uid) {
        SQLiteDatabase db = getWritableDatabase();
        ContactItem contactItem = null;
        if (db != null) {
            String[] whereValue = {
                    String.valueOf(uid)
            };
            Cursor cursor = db.query(TABLE_CONTACTITEM, null, "uid = ?", whereValue, null, null, null);
            if (cursor.moveToNext()) {
                contactItem = new ContactItemBuilder().build(cursor);
            }
            cursor.close();
        }
        return contactItem;
    }

}
