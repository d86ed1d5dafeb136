package com.calviren.dc;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calviren.dc.activity.HomeActivity;
import com.calviren.dc.activity.Init2Activity;
import com.calviren.dc.activity.RootActivity;
import com.calviren.dc.activity.TouristHomeActivity;
import com.calviren.dc.beans.User;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.service.OfflineMessageService;
import com.calviren.dc.utils.SharedPreferencesUtils;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.wheel.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens against the backend replacement, the way the app joins them: a screen
 * that the app starts is started here from the intent the app made.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start();
		UiCommon.user = null;
		UiCommon.mineInfo = null;
		UiCommon.currentChatid = "";
	}

	@After
	public void closeScreens() {
		UiCommon.INSTANCE.finishALL();
	}

	/** Runs the main looper until cond holds, letting background tasks finish. */
	protected static void waitFor(String what, java.util.function.BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the app to start a screen and returns its intent. */
	protected static Intent nextScreen() {
		final Intent[] next = new Intent[1];
		waitFor("a screen to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the screen that an intent names, as Android would, with the app's service bindable. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OfflineMessageService.class),
				Robolectric.setupService(OfflineMessageService.class).onBind(null));
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the app and returns the intent of the screen it routes to. */
	protected static Intent start() {
		Robolectric.buildActivity(RootActivity.class).setup();
		return nextScreen();
	}

	/** The first stored row of backend.data's key whose field holds value, or null. */
	protected JSONObject find(String key, String field, String value) throws Exception {
		JSONArray rows = backend.data.getJSONArray(key);
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).optString(field).equals(value)) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	/** The stored account with this uid. */
	protected JSONObject user(String uid) throws Exception {
		return find("users", "uid", uid);
	}

	/** The app keeps the stored account uid as signed in before, as a log-in keeps it. */
	protected void signIn(String uid) throws Exception {
		new SharedPreferencesUtils(RuntimeEnvironment.getApplication()).setIS_Guide(true);
		JSONObject account = user(uid);
		User user = new User();
		user.setUid(uid);
		user.setToken(account.getString("token"));
		user.setNickname(account.getString("nickname"));
		user.setType(account.getString("type"));
		user.setLevel(account.getString("level"));
		user.setHeadpicpath(account.getString("headpicpath"));
		new DatabaseImpl(RuntimeEnvironment.getApplication()).addUser(user);
	}

	/** Starts the app as uid, signed in before, and returns the home screen it routes to. */
	protected HomeActivity home(String uid) throws Exception {
		signIn(uid);
		return open(start());
	}

	/** The guest home, reached as a new user does: start, then "look around". */
	protected static TouristHomeActivity lookAround() {
		new SharedPreferencesUtils(RuntimeEnvironment.getApplication()).setIS_Guide(true);
		Init2Activity init = open(start());
		init.findViewById(R.id.tvLook).performClick();
		Intent guest = nextScreen();
		assertEquals(TouristHomeActivity.class.getName(), guest.getComponent().getClassName());
		assertTrue(init.isFinishing());
		return open(guest);
	}

	/** The short name of the screen an intent starts, as ".activity.HomeActivity". */
	protected static String screen(Intent intent) {
		return intent.getComponent().getShortClassName();
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The drawable resource an image view shows. */
	protected static int drawn(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** A finger drag over the view: positive dy pulls down, negative pulls up. */
	protected static void pull(View view, float dy) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/** A finger tap on the wheel, rows above (negative) or below its middle row. */
	public static void tap(WheelView wheel, int rows) {
		float y = wheel.getHeight() / 2f + rows * wheel.getHeight() / 5f;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
	}

	/** Writes a small JPEG of one colour, as a camera or an album leaves a picture. */
	public static void jpeg(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 80, 40));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** The device's microphone: a recording leaves this sound in the recorder's file once stopped. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		public static final byte[] SOUND = "#!AMR\n sound".getBytes();

		@Implementation
		@Override
		protected void stop() {
			super.stop();
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(SOUND);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
