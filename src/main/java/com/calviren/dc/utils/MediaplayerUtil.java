/*
 * Plays one of two short sounds bundled in the app's assets through a single shared MediaPlayer.
 * getInstance creates the one instance on first use, and the constructor sets the player to the
 * music stream and registers the instance for prepared and completion callbacks. play stops any
 * running sound, resets the player, loads the chosen asset and prepares it, leaving onPrepared to
 * start playback. destory stops a playing sound but keeps the player for reuse.
 */
package com.calviren.dc.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Vibrator;

import java.io.IOException;

public class MediaplayerUtil implements OnPreparedListener, OnCompletionListener {
	private Vibrator vibrator;
	/**
	 * play's index selects from this array: 0 is the sent sound, 1 the received sound; any other
	 * index throws outside the caught exceptions.
	 */
	private String[] alarmSet = { "message-sent.mp3", "message-received.mp3"};
	private MediaPlayer player;
	private static MediaplayerUtil instance;
	private PlayerListener listener;
	private SharedPreferencesUtils utils;

	/**
	 * The preferences helper is built from UiCommon's current activity, so the first getInstance
	 * call depends on one being available.
	 */
	private MediaplayerUtil() {
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		utils = new SharedPreferencesUtils(UiCommon.INSTANCE.getCurrActivity());
	}

	public static MediaplayerUtil getInstance() {
		if (instance == null)
			instance = new MediaplayerUtil();
		return instance;
	}

	public interface PlayerListener {
		void stop();

		void play();
	}

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	public void play(Context mContext, int index) throws IllegalStateException,
			IOException {
		if (player != null) {
			try {
				if (player.isPlaying()) {// to stop play
					player.stop();
				}
				AssetManager assetManager = mContext.getAssets();
				AssetFileDescriptor fileDescriptor = assetManager
						.openFd(alarmSet[index]);
				// reset returns the player to idle, which setDataSource needs after earlier
				// playback.
				player.reset();
				player.setDataSource(fileDescriptor.getFileDescriptor(),
						fileDescriptor.getStartOffset(),
						fileDescriptor.getLength());
				fileDescriptor.close();
				player.prepare();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (player != null)
			player.start();
	}

	public void destory() {
		if (player != null && player.isPlaying()) {
			player.stop();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}
}
