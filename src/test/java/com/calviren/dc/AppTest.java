package com.calviren.dc;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.calviren.dc.service.OfflineMessageService;
import com.calviren.dc.utils.UiCommon;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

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
}
