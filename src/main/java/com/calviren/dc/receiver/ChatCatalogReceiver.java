/*
 * Forwards a broadcast ChatCatalog to HomeActivity.updataUi, but only when the receiving context
 * is a HomeActivity. The object is read from the serializable extra "chatCatalog", and a missing
 * or null extra is ignored.
 */
package com.calviren.dc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calviren.dc.activity.HomeActivity;
import com.calviren.dc.beans.ChatCatalog;

public class ChatCatalogReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context instanceof HomeActivity){
            HomeActivity activity = (HomeActivity)context;
            ChatCatalog chatCatalog = (ChatCatalog) intent.getSerializableExtra("chatCatalog");
            if(chatCatalog != null){
                activity.updataUi(chatCatalog);
            }
        }

    }
}
