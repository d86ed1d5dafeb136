/*
 * Every 300 ms from construction, posts a message with code 1365 to the given Handler for the
 * tracked view, carrying its type and a frame index cycling 0 to 3. setView posts code 1638 with
 * arg1 0 for the previous view before switching, setFinish posts it for any view, and stop just
 * clears the view.
 */
package com.calviren.dc.utils;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class MyTimer extends Timer {

	private View currentView;
	/**
	 * Cycles 0, 1, 2, 3, 0 across ticks; type 4 ticks leave it unchanged and send arg1 0.
	 */
	private int index = 0;
	private Handler handler;
	private int type;

	public MyTimer(Handler handler) {
		this.handler = handler;
		schedule(new TimerTask() {

			@Override
			public void run() {
				// A local copy is locked because setView or stop can null the field between ticks.
				View view = currentView;
				if (view != null) {
					synchronized (view) {
						Message message = new Message();
						message.what = 1365;
						message.obj = view;
						message.arg2 = type;
						if (currentView != null) {
							// type 4 gets no animation frame index
							if (message.arg2 != 4) {
								index = index % 4;
								message.arg1 = index;
								index++;
							} 
							MyTimer.this.handler.sendMessage(message);
						}
					}
				}
			}
		}, 0, 300L);
	}

	public synchronized void setView(View view, int type) {
		if (currentView != null) {
			synchronized (currentView) {
				if (currentView != null) {
					Message message = new Message();
					message.what = 1638;
					message.obj = currentView;
					message.arg1 = 0;
					message.arg2 = this.type;
					handler.sendMessage(message);
				}
				currentView = view;
				this.type = type;
			}
		} else {
			currentView = view;
			this.type = type;
		}
	}

	public void stop() {
		currentView = null;
	}

	public synchronized void setFinish(View view, int type) {
		Message message = new Message();
		message.what = 1638;
		message.obj = view;
		message.arg1 = 0;
		message.arg2 = type;
		handler.sendMessage(message);
		// Only the tracked view is cleared, so finishing an older view keeps a newer one ticking.
		if (currentView == view) {
			currentView = null;
		}
	}
}
