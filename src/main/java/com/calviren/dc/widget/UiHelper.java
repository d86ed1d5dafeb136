package com.calviren.dc.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers and unregisters the app's own broadcast receivers. The app's receivers act only when
 * onReceive is handed the screen they were registered on (context instanceof HomeActivity, ...), as
 * Android does; each is registered through a forwarder that hands it that screen, whatever context
 * the host passes.
 */
public class UiHelper {

	private static final Map<BroadcastReceiver, BroadcastReceiver> forwarders = new HashMap<BroadcastReceiver, BroadcastReceiver>();

	public static void RegistBroadCast(final Context context, final BroadcastReceiver receiver, String action) {
		IntentFilter filter = new IntentFilter(action);
		BroadcastReceiver forwarder = new BroadcastReceiver() {
			@Override
			public void onReceive(Context host, Intent intent) {
				receiver.onReceive(context, intent);
			}
		};
		synchronized (forwarders) {
			forwarders.put(receiver, forwarder);
		}
		if (Build.VERSION.SDK_INT >= 33) {
			// Android 13 and later want the export flag; these actions only come from the app.
			context.registerReceiver(forwarder, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(forwarder, filter);
		}
	}

	/**
	 * A receiver that was never created or registered is ignored.
	 */
	public static void UnRegistBroadCast(Context context, BroadcastReceiver receiver) {
		BroadcastReceiver forwarder;
		synchronized (forwarders) {
			forwarder = receiver == null ? null : forwarders.remove(receiver);
		}
		if (forwarder == null) {
			return;
		}
		try {
			context.unregisterReceiver(forwarder);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
