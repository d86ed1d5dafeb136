/*
 * Tests the launch flow of RootActivity. It compares the installed version with the backend's
 * "version" object, shows a forced or optional update dialog, and offers a retry dialog when the
 * backend is down. The flow then leads to the guide, Init2Activity or the home screen. start() and
 * screen() from AppTest report which screen a launch leads to, as a class name relative to the
 * package. Dialogs appear only after the asynchronous version check, so they are awaited through
 * ShadowAlertDialog.
 */
package com.calviren.dc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idles the main looper so work posted by the button's listener runs before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog waitForDialog() {
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void freshInstallChecksForUpdateThenShowsTheGuideOnce() throws Exception {
		Intent guide = start();
		assertEquals(".activity.GuideActivity", screen(guide));

		GuideActivity activity = open(guide);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		// Jumps to the last guide page, where a child with a click listener leaves the guide.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) {
				pager.getChildAt(i).performClick();
			}
		}
		assertEquals(".activity.Init2Activity", screen(nextScreen()));
		assertTrue(activity.isFinishing());

		// A second launch goes straight to Init2Activity, so the guide is shown only once.
		assertEquals(".activity.Init2Activity", screen(start()));
	}

	@Test
	public void newerVersionAsksToUpdateForcedOrNot() throws Exception {
		// Version "9.0" with forceable "1": the dialog's message ends with the new version, and
		// its negative button finishes the root activity.
		backend.data.getJSONObject("version").put("version", "9.0").put("forceable", "1");
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		AlertDialog forced = waitForDialog();
		assertTrue(shadowOf(forced).getMessage().toString().endsWith("9.0"));
		click(forced, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(root.isFinishing());

		backend.data.getJSONObject("version").put("forceable", "0");
		Robolectric.buildActivity(RootActivity.class).setup();
		AlertDialog optional = waitForDialog();
		// A new dialog for the second launch; with forceable "0" its negative button is labelled
		// update_tip3 and the launch continues to the guide.
		assertTrue(optional != forced);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_tip3),
				optional.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(optional, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(".activity.GuideActivity", screen(nextScreen()));
	}

	@Test
	public void versionsCompareByTheirNumbersAndAnAnswerWithoutOneGoesOn() throws Exception {
		// A reply whose version object is empty does not block the launch.
		backend.data.put("version", new JSONObject());
		assertEquals(".activity.GuideActivity", screen(start()));

		// Installed 1.9 against the server's 1.10: a dialog must appear, so 10 is compared with 9
		// as numbers; read as a decimal, 1.10 would be lower than 1.9.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.9";
		backend.data.put("version", new JSONObject().put("version", "1.10"));
		Robolectric.buildActivity(RootActivity.class).setup();
		assertTrue(shadowOf(waitForDialog()).getMessage().toString().endsWith("1.10"));
	}

	@Test
	public void backendDownOffersRetryThatGoesOnOnceItIsUp() throws Exception {
		Backend.stop();
		Robolectric.buildActivity(RootActivity.class).setup();
		// With the backend stopped, the dialog carries the connect_err message; its positive
		// button retries, and after the restart the launch reaches the guide.
		AlertDialog retry = waitForDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connect_err),
				shadowOf(retry).getMessage().toString());
		Backend.start();
		click(retry, DialogInterface.BUTTON_POSITIVE);
		assertEquals(".activity.GuideActivity", screen(nextScreen()));
	}

	@Test
	public void storedUserGoesStraightToTheHomeScreen() throws Exception {
		signIn("t1");
		Intent home = start();
		assertEquals(".activity.HomeActivity", screen(home));
		HomeActivity activity = open(home);
		// Finding tab2 confirms that the home layout was inflated.
		assertTrue(activity.findViewById(R.id.tab2) != null);
		assertEquals(View.VISIBLE, activity.getWindow().getDecorView().getVisibility());
	}
}
