// Stand-in for Getui's com.igexin.sdk.PushManager: initialize only hands the app a client id by broadcast.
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

	/**
	 * Like the real SDK, the client id arrives later (here: once the main thread is free again,
	 * after the calling activity is up), as broadcast <package>.action.deviceregist with extra "clientid".
	 */
	public void initialize(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context.getPackageName() + ".action.deviceregist");
				intent.putExtra("clientid", "standin-" + context.getPackageName());
				context.sendBroadcast(intent);
			}
		});
	}
}
