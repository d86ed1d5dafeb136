/*
 * When a broadcast reaches a HomeActivity context, asks it to fetch offline messages through
 * getOfflineMessage. Other contexts ignore the broadcast.
 */
package com.calviren.dc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calviren.dc.activity.HomeActivity;

public class ConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context instanceof HomeActivity){
            HomeActivity activity = (HomeActivity)context;
            if(activity != null){
                activity.getOfflineMessage();
            }
        }
    }
}
