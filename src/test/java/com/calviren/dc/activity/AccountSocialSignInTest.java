/*
 * Drives sign-in through a social account stubbed with UMSocialService.setAccount. A QQ or Sina
 * identity the backend does not know is sent to the bind screen with a source code and the social
 * user. Binding it to an email account stores the openid on the backend user and lands on the home
 * screen. A known openid goes straight home. Enabling of the bind button and the server's text for
 * a wrong password are checked as well.
 */
package com.calviren.dc.activity;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.activity.account.LoginActivity;
import com.calviren.dc.beans.UmengUser;
import com.calviren.dc.utils.UiCommon;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountSocialSignInTest extends AppTest {

	/**
	 * Fills both fields and clicks register but checks nothing itself, so each caller asserts on
	 * the screen or toast that follows.
	 */
	private static void bind(UmengRegistActivity bind, String email, String password) {
		((EditText) bind.findViewById(R.id.edtEmail)).setText(email);
		((EditText) bind.findViewById(R.id.edtPassword)).setText(password);
		bind.findViewById(R.id.btnRegist).performClick();
	}

	@Test
	public void newQqAccountIsBoundToAnEmailAccountThenSignsInDirectly() throws Exception {
		UMSocialService.setAccount(SHARE_MEDIA.QQ, "qq-1001", "小明", "男");
		Init2Activity start = Robolectric.buildActivity(Init2Activity.class).setup().get();
		start.findViewById(R.id.ivQQ).performClick();
		Intent next = nextScreen();
		assertEquals(".activity.UmengRegistActivity", screen(next));
		// The QQ route is tagged "01"; the Sina route in the wrong-password test is tagged "02".
		assertEquals("01", next.getStringExtra("source"));
		assertEquals("qq-1001", ((UmengUser) next.getSerializableExtra("user")).getOpenid());

		bind(open(next), "ming@example.com", "ming123");
		assertEquals(".activity.HomeActivity", screen(nextScreen()));
		JSONObject user = find("users", "email", "ming@example.com");
		assertEquals("qq-1001", user.getString("openid"));
		// The stubbed gender "男" is stored on the backend user as sex "1".
		assertEquals("1", user.getString("sex"));
		assertEquals(user.getString("uid"), UiCommon.user.getUid());

		// Clearing the signed-in user makes the second QQ click prove that the stored openid alone
		// signs in, with no bind screen in between.
		UiCommon.user = null;
		Robolectric.buildActivity(Init2Activity.class).setup().get().findViewById(R.id.ivQQ).performClick();
		assertEquals(".activity.HomeActivity", screen(nextScreen()));
		assertEquals(user.getString("uid"), UiCommon.user.getUid());
	}

	@Test
	public void bindNeedsAValidPasswordAndTheAgreement() {
		UMSocialService.setAccount(SHARE_MEDIA.QQ, "qq-1001", "小明", "男");
		Robolectric.buildActivity(Init2Activity.class).setup().get().findViewById(R.id.ivQQ).performClick();
		UmengRegistActivity bind = open(nextScreen());
		CheckBox agree = (CheckBox) bind.findViewById(R.id.cbx);
		((EditText) bind.findViewById(R.id.edtEmail)).setText("ming@example.com");
		// Unticked first, so each step isolates one condition. An email alone keeps the button
		// disabled, and so do email and password without the agreement. Ticking the box then
		// enables it.
		agree.setChecked(false);
		assertFalse(bind.findViewById(R.id.btnRegist).isEnabled());
		((EditText) bind.findViewById(R.id.edtPassword)).setText("ming123");
		assertFalse(bind.findViewById(R.id.btnRegist).isEnabled());
		agree.setChecked(true);
		assertTrue(bind.findViewById(R.id.btnRegist).isEnabled());
	}

	@Test
	public void bindingToAnAccountWithTheWrongPasswordShowsTheServersMessage() {
		UMSocialService.setAccount(SHARE_MEDIA.SINA, "sina-2002", "微博用户", "0");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.ivSina).performClick();
		Intent next = nextScreen();
		assertEquals("02", next.getStringExtra("source"));

		bind(open(next), "lin@example.com", "wrong123");
		// The toast is polled for rather than read at once because it comes after the bind request
		// finishes. UiCommon.user staying null shows that nobody was signed in.
		waitFor("the tip", () -> ShadowToast.getLatestToast() != null);
		assertEquals("邮箱或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(UiCommon.user);
	}

	@Test
	public void knownSinaAccountSignsInFromTheLoginScreen() throws Exception {
		UMSocialService.setAccount(SHARE_MEDIA.SINA, "sina-2002", "微博用户", "0");
		// Giving fixture user t1 this Sina openid makes the account known, so the login screen
		// signs in without binding.
		user("t1").put("openid", "sina-2002");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.ivSina).performClick();
		assertEquals(".activity.HomeActivity", screen(nextScreen()));
		assertEquals("t1", UiCommon.user.getUid());
	}
}
