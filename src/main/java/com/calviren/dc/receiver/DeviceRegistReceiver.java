/*
 * When a broadcast reaches a HomeActivity, reads the registration flag through a new
 * SharedPreferencesUtils and starts initDeviceRegistTask only if the device is not yet registered.
 * Registered devices and other contexts do nothing.
 */
package com.calviren.dc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calviren.dc.activity.HomeActivity;
import com.calviren.dc.utils.SharedPreferencesUtils;

public class DeviceRegistReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context instanceof HomeActivity){
            HomeActivity activity = (HomeActivity)context;
            SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(activity);
            boolean isRegist = sharedPreferencesUtils.getIS_REGIST();
            if(!isRegist){
                activity.initDeviceRegistTask();
            }

        }

    }
}
