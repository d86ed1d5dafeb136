/*
 * Forwards a delivery-receipt broadcast to the chat screen. It acts only when its context is a
 * ChatActivity and both the packetid and chatid extras are present; the activity then updates that
 * message.
 */
package com.calviren.dc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calviren.dc.activity.ChatActivity;

public class ChatReceiptReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A delivery receipt marks the sent message with this packetid in chat chatid.
        if(context instanceof ChatActivity){
            ChatActivity activity = (ChatActivity)context;
            String packetid = intent.getStringExtra("packetid");
            String chatid = intent.getStringExtra("chatid");
            if(packetid != null && chatid != null){
                activity.updateReceipt(packetid, chatid);
            }
        }

    }
}
