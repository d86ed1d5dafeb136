// Stand-in for Getui's com.igexin.sdk.PushManager: initialize only hands the app a client id, as the
// push service's own broadcast (action com.igexin.sdk.action.clientid, extra "clientid") to the
// receiver that the app's manifest declares for it.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class PushManager {
	private static PushManager instance;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	/** Like the real SDK, the client id arrives later: once the main thread is free again. */
	public void initialize(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent("com.igexin.sdk.action.clientid");
				intent.setPackage(context.getPackageName());
				intent.putExtra("clientid", "standin-" + context.getPackageName());
				context.sendBroadcast(intent);
			}
		});
	}
}
