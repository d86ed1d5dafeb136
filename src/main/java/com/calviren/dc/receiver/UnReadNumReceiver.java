/*
 * Tells a receiving HomeActivity to refresh its unread count through updateUnRead. Any other
 * context ignores the broadcast.
 */
package com.calviren.dc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calviren.dc.activity.HomeActivity;

public class UnReadNumReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context instanceof HomeActivity){
            HomeActivity activity = (HomeActivity)context;
            activity.updateUnRead();
        }

    }
}
