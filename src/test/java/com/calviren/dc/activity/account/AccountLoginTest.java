/*
 * Tests LoginActivity, reached from Init2Activity, through a successful login, a wrong password
 * and the password reset popup. After a login the token is kept in UiCommon.user and the user is
 * stored in the local database. The reset popup's checks are told apart by toast count, since an
 * address that fails the local check shows its tip without waiting for the server.
 */
package com.calviren.dc.activity.account;

import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.activity.Init2Activity;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.utils.UiCommon;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountLoginTest extends AppTest {

	private LoginActivity openLogin() {
		Init2Activity start = Robolectric.buildActivity(Init2Activity.class).setup().get();
		start.findViewById(R.id.tvLogin).performClick();
		Intent login = nextScreen();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		return open(login);
	}

	private static void type(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.edtEmail)).setText(email);
		((EditText) login.findViewById(R.id.edtPassword)).setText(password);
	}

	@Test
	public void logInWithEmailAndPasswordOpensTheHomeScreen() {
		LoginActivity login = openLogin();
		type(login, "lin@example.com", "teach");
		// With this shorter password, the login button stays disabled.
		assertFalse(login.findViewById(R.id.btnLogin).isEnabled());
		type(login, "lin@example.com", "teach123");
		login.findViewById(R.id.btnLogin).performClick();

		Intent home = nextScreen();
		assertEquals(".activity.HomeActivity", home.getComponent().getShortClassName());
		assertEquals("t1-token", UiCommon.user.getToken());
		assertEquals("t1", new DatabaseImpl(login).getUser().getUid());
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		LoginActivity login = openLogin();
		type(login, "lin@example.com", "wrong123");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor("the tip", () -> ShadowToast.getLatestToast() != null);
		assertEquals("邮箱或密码错误", ShadowToast.getTextOfLatestToast());
		// A failed login leaves no user set.
		assertNull(UiCommon.user);
	}

	@Test
	public void forgottenPasswordAsksTheServerToResetIt() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.tvForget).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		EditText email = (EditText) popup.getContentView().findViewById(R.id.edtEmail);

		email.setText("nobody@example");
		popup.getContentView().findViewById(R.id.tvReset).performClick();
		// An address without a full domain is rejected on the screen itself, shown by the single
		// toast so far.
		assertEquals(login.getString(R.string.calviren14), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());

		email.setText("nobody@example.com");
		popup.getContentView().findViewById(R.id.tvReset).performClick();
		// A well-formed but unknown address reaches the server, whose refusal is the second toast,
		// and the popup stays open for another try.
		waitFor("the server's refusal", () -> ShadowToast.shownToastCount() == 2);
		assertEquals("该邮箱尚未注册", ShadowToast.getTextOfLatestToast());
		assertTrue(popup.isShowing());

		email.setText("lin@example.com");
		popup.getContentView().findViewById(R.id.tvReset).performClick();
		waitFor("the popup to close", () -> !popup.isShowing());
		assertEquals("重置密码的邮件已发送到您的邮箱", ShadowToast.getTextOfLatestToast());
		// The backend records each reset request, so exactly one mail, to the known address, was
		// asked for.
		assertEquals("[\"lin@example.com\"]", backend.data.getJSONArray("resetMails").toString());
	}
}
