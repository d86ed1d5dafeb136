/*
 * Runs under Robolectric with native graphics so that views render into bitmaps. It starts the
 * backend, sets up the launch activity, then up to five times saves the current screen as a PNG
 * and sets up the activity that screen started. The chain ends early when no new screen is
 * started.
 */
package com.calviren.dc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calviren.dc.activity.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the backend replacement on 127.0.0.1, then the app's
 * launch screen under Robolectric, follows the screens it routes to, and saves a picture of each
 * under target/screens/. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Backend.start();
		Activity screen = Robolectric.buildActivity(RootActivity.class).setup().get();
		for (int n = 1; screen != null && n <= 5; n++) {
			save(screen, n);
			screen = next();
		}
	}

	private static Activity next() throws Exception {
		// Polls at most 500 times, 20 ms apart, so about ten seconds in sleep alone. Each round
		// idles the main looper so that posted work and background callbacks can start the next
		// activity; null means none came.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				return Robolectric.buildActivity(cls, intent).setup().get();
			}
			Thread.sleep(20);
		}
		return null;
	}

	private static void save(Activity activity, int n) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View view = activity.getWindow().getDecorView();
		// A decor view of zero size, such as one not yet laid out, still gets a 1x1 bitmap, since
		// createBitmap rejects zero dimensions.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen " + n + ": " + activity.getClass().getSimpleName() + " -> " + file);
	}
}
