package com.calviren.dc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calviren.dc.activity.ChatActivity;
import com.calviren.dc.beans.ChatMsg;

public class ChatReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new message for the open chat is shown by the ChatActivity it was registered on.
        if(context instanceof ChatActivity){
            ChatActivity activity = (ChatActivity)context;
            ChatMsg chatMsg = (ChatMsg) intent.getSerializableExtra("chatMsg");
            if(chatMsg != null){
                activity.updateUi(chatMsg);
            }
        }

    }
}
