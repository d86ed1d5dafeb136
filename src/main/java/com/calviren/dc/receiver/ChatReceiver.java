package com.calviren.dc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calviren.dc.activity.ChatActivity;
import com.calviren.dc.beans.ChatMsg;
import com.calviren.dc.utils.UiCommon;

public class ChatReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new message is shown by the ChatActivity it was registered on only if it belongs to the
        // open chat (UiCommon.currentChatid); the service has stored it, as unread for other chats.
        if(context instanceof ChatActivity){
            ChatActivity activity = (ChatActivity)context;
            ChatMsg chatMsg = (ChatMsg) intent.getSerializableExtra("chatMsg");
            if(chatMsg != null && chatMsg.getFromid().equalsIgnoreCase(UiCommon.currentChatid)){
                activity.updateUi(chatMsg);
            }
        }

    }
}
