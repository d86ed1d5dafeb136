/*
 * Storage contract for the local cache: one user, the square list, chat messages kept per chat id,
 * catalog entries with unread counts, and contacts by uid. OfflineMessageService uses it to store
 * incoming messages and to update send state by packet id.
 */
package com.calviren.dc.db;

import com.calviren.dc.beans.ChatCatalog;
import com.calviren.dc.beans.ChatMsg;
import com.calviren.dc.beans.ContactItem;
import com.calviren.dc.beans.Square;
import com.calviren.dc.beans.User;

import java.util.List;

/**
 * 本地数据库操作接口，实现类为DatabaseImpl
 */
public interface Database {

    //用户
    void addUser(User user);

    User getUser();

    void deleteUser();

    //广场
    void addSquareList(List<Square> squareList);

    List<Square> getSquareList();

    void updateSquare(String thermeid);

    //聊天
    int addChat(String chatID, ChatMsg obj);

    List<ChatMsg> getChat(String chatID, int page, int size);

    void deleteChat(String chatid);

    /**
     * OfflineMessageService passes a ChatMsg that holds only a packet id and a new state.
     */
    void updateChat(String chatID, ChatMsg obj);

    //信件
    void addChatCatalog(ChatCatalog chatCatalog);

    void deleteChatCatalog(String chatid);

    int getChatUnReadNum(String chatID);

    List<ChatCatalog> getChatCatalogs();

    void updateUnReadNum(String chatID, int num);

    int getTotalUnRead();

    //联系人
    void addContact(ContactItem contactItem);

    /**
     * OfflineMessageService treats null as an unknown uid and then builds and adds the contact.
     */
    ContactItem getContact(String uid);

}
