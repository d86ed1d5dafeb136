/*
 * Tests the fragment host InitActivity, which moves between a chooser, a login fragment and a
 * registration fragment. page idles the main looper so pending fragment transactions commit, then
 * finds the fragment by its class name and checks that it is visible. The login test checks both
 * the in-memory user and the copy stored in the local database. The registration tests pick head
 * pictures through HeadPicture and check which image reached the backend, and at what width.
 */
package com.calviren.dc.activity.account;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.fragment.InitFragment;
import com.calviren.dc.fragment.LoginFragment;
import com.calviren.dc.fragment.RegistFragment;
import com.calviren.dc.utils.UiCommon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fragment host InitActivity: nothing in the app opens it, so it is started as a screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountInitTest extends AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static View page(InitActivity host, Class<? extends Fragment> cls) {
		// Fragment changes are committed on the main looper, so idling it first makes the lookup
		// see the latest page.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment fragment = host.getSupportFragmentManager().findFragmentByTag(cls.getName());
		assertTrue(cls.getSimpleName() + " shown", fragment.isVisible());
		return fragment.getView();
	}

	private static void type(View page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	@Test
	public void chooseLoginThenLogIn() {
		InitActivity host = Robolectric.buildActivity(InitActivity.class).setup().get();
		page(host, InitFragment.class).findViewById(R.id.llLogin).performClick();
		// btnLeft goes back to the chooser, so login is picked a second time to show the choice
		// still works after a return.
		page(host, LoginFragment.class).findViewById(R.id.btnLeft).performClick();
		page(host, InitFragment.class).findViewById(R.id.llLogin).performClick();
		View login = page(host, LoginFragment.class);
		type(login, R.id.edtEmail, "lin@example.com");
		type(login, R.id.edtPassword, "teach123");
		login.findViewById(R.id.btnLogin).performClick();

		assertEquals(".activity.HomeActivity", nextScreen().getComponent().getShortClassName());
		assertEquals("t1", UiCommon.user.getUid());
		// The token must be kept in the local database as well as in UiCommon.user.
		assertEquals("t1-token", new DatabaseImpl(host).getUser().getToken());
		assertTrue(host.isFinishing());
	}

	@Test
	public void chooseRegisterThenRegisterWithACameraPicture() throws Exception {
		InitActivity host = Robolectric.buildActivity(InitActivity.class).setup().get();
		page(host, InitFragment.class).findViewById(R.id.llRegist).performClick();
		View regist = page(host, RegistFragment.class);
		type(regist, R.id.edtNickname, "Kai");
		type(regist, R.id.edtEmail, "kai@example.com");
		type(regist, R.id.edtPassword, "kai12345");
		// Without a head picture, registering stops with the calviren55 tip.
		regist.findViewById(R.id.btnRegist).performClick();
		assertEquals(host.getString(R.string.calviren55), ShadowToast.getTextOfLatestToast());

		regist.findViewById(R.id.ivHead).performClick();
		HeadPicture.choose(host, R.id.tvPhotograph, folder.getRoot());
		regist.findViewById(R.id.btnRegist).performClick();

		Intent complete = nextScreen();
		assertEquals(CompleteActivity.class.getName(), complete.getComponent().getClassName());
		assertTrue(host.isFinishing());
		assertEquals("kai@example.com", new DatabaseImpl(host).getUser().getUsername());
		CompleteActivity done = open(complete);
		done.findViewById(R.id.tvComplete).performClick();
		assertEquals(".activity.HomeActivity", nextScreen().getComponent().getShortClassName());
		assertTrue(done.isFinishing());
	}

	@Test
	public void aNewPictureAfterAFailedRegistrationIsUploadedAgain() throws Exception {
		InitActivity host = Robolectric.buildActivity(InitActivity.class).setup().get();
		page(host, InitFragment.class).findViewById(R.id.llRegist).performClick();
		View regist = page(host, RegistFragment.class);
		type(regist, R.id.edtNickname, "Kai");
		// This address is already registered, so the first try is refused; the wait ends once the
		// progress dialog is hidden.
		type(regist, R.id.edtEmail, "lin@example.com");
		type(regist, R.id.edtPassword, "kai12345");
		regist.findViewById(R.id.ivHead).performClick();
		// The first pick comes from the camera with a different last argument; the album pick
		// after the refusal must be the one uploaded, which the 300 px width of the stored image
		// confirms.
		HeadPicture.choose(host, R.id.tvPhotograph, folder.getRoot(), 200);
		regist.findViewById(R.id.btnRegist).performClick();
		waitFor("the refusal", () -> !ShadowDialog.getLatestDialog().isShowing());

		regist.findViewById(R.id.ivHead).performClick();
		HeadPicture.choose(host, R.id.tvAlbum, folder.getRoot());
		type(regist, R.id.edtEmail, "kai@example.com");
		regist.findViewById(R.id.btnRegist).performClick();
		nextScreen();
		String head = find("users", "email", "kai@example.com").getString("headpicpath");
		byte[] picture = backend.file(head.substring(UiCommon.IMAGE_HOST.length()));
		assertEquals(300, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
	}
}
