package com.calviren.dc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calviren.dc.activity.ChatActivity;

public class ImageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a ChatActivity context reacts, by refreshing its UI through refreshProgress.
        if(context instanceof ChatActivity){
            ChatActivity activity = (ChatActivity)context;
            activity.refreshProgress();
        }

    }
}
