package com.calviren.dc.activity.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.calviren.dc.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.calviren.dc.AppTest.jpeg;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the camera, the album and the crop screen for a screen that asks for a head picture:
 * each answers the request the app made, with a real small JPEG.
 */
final class HeadPicture {

	private HeadPicture() {
	}

	/** The request the screen made; also taken off the app's list of started screens. */
	private static IntentForResult next(Activity screen) {
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** Picks "from album" or "take a photo" (by id) in the photo dialog; answers with a picture. */
	static void choose(Activity screen, int how, File dir) throws Exception {
		choose(screen, how, dir, 300);
	}

	/** As above; the crop leaves a picture size pixels wide, or an empty file when size is 0. */
	static void choose(Activity screen, int how, File dir, int size) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(how).performClick();
		IntentForResult asked = next(screen);
		if (how == R.id.tvAlbum) {
			assertEquals(3, asked.requestCode);
			File picked = new File(dir, "album.jpg");
			jpeg(picked, 600, 600);
			shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		} else {
			assertEquals(1, asked.requestCode);
			jpeg(new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 600, 600);
			shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
		}
		IntentForResult crop = next(screen);
		assertEquals(2, crop.requestCode);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		if (size > 0) {
			jpeg(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), size, size);
		}
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
	}
}
