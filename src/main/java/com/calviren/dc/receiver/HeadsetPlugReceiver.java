package com.calviren.dc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class HeadsetPlugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Voice plays through the headset when one is plugged in, otherwise through the speaker.
        if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())){
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(intent.getIntExtra("state", 0) == 0);
        }

    }
}
