package com.calviren.dc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Takes the push service's message: once it gives the client id, the home screen registers the device.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!TextUtils.isEmpty(intent.getStringExtra("clientid"))){
            context.sendBroadcast(new Intent("com.calviren.dc.action.deviceregist"));
        }
    }
}
