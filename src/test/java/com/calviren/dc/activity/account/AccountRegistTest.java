/*
 * Tests RegistActivity: the agreement box, the head picture rule, the server's refusal of a used
 * address and a completed registration. A completed one opens HomeActivity with isShow set, and
 * the new user's uid, nickname and uploaded head must all match the backend's record. The last
 * checks wait for the chat connection to log in as the new user.
 */
package com.calviren.dc.activity.account;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.activity.HomeActivity;
import com.calviren.dc.activity.Init2Activity;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.xmpp.XmppConnectionUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountRegistTest extends AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void registerWithAHeadPictureFromTheAlbum() throws Exception {
		Init2Activity start = Robolectric.buildActivity(Init2Activity.class).setup().get();
		start.findViewById(R.id.tvRegist).performClick();
		RegistActivity regist = open(nextScreen());
		((EditText) regist.findViewById(R.id.edtNickname)).setText("Mei 小梅");
		((EditText) regist.findViewById(R.id.edtEmail)).setText("lin@example.com");
		((EditText) regist.findViewById(R.id.edtPassword)).setText("mei12345");
		View button = regist.findViewById(R.id.btnRegist);
		assertTrue(button.isEnabled());
		button.performClick();
		// Without a head picture, registering stops at once with the calviren55 tip.
		assertEquals(regist.getString(R.string.calviren55), ShadowToast.getTextOfLatestToast());

		regist.findViewById(R.id.ivHead).performClick();
		HeadPicture.choose(regist, R.id.tvAlbum, folder.getRoot());
		// llAddHead is hidden once a picture is chosen.
		assertEquals(View.GONE, regist.findViewById(R.id.llAddHead).getVisibility());

		button.performClick();
		waitFor("the server's refusal", () -> "该邮箱已注册".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) regist.findViewById(R.id.edtEmail)).setText("mei@example.com");
		button.performClick();

		Intent home = nextScreen();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// isShow makes the home screen open with the calviren59 dialog checked below.
		assertTrue(home.getBooleanExtra("isShow", false));
		JSONObject user = find("users", "email", "mei@example.com");
		assertEquals(user.getString("uid"), UiCommon.user.getUid());
		assertEquals("Mei 小梅", user.getString("nickname"));
		String head = user.getString("headpicpath");
		assertTrue(head, head.startsWith(UiCommon.IMAGE_HOST));
		byte[] picture = backend.file(head.substring(UiCommon.IMAGE_HOST.length()));
		assertEquals(300, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());

		open(home);
		assertEquals(regist.getString(R.string.calviren59),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		XmppConnectionUtil chat = XmppConnectionUtil.getInstance();
		// The chat connection's user must begin with the new uid and "@".
		waitFor("the new user's chat login", () -> chat.getConnection() != null
				&& chat.getConnection().getUser().startsWith(UiCommon.user.getUid() + "@"));
	}

	@Test
	public void registerNeedsTheAgreementAndUploadsTheHeadShownOnRetry() throws Exception {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		View button = regist.findViewById(R.id.btnRegist), head = regist.findViewById(R.id.ivHead);
		CheckBox agree = (CheckBox) regist.findViewById(R.id.cbx);
		head.performClick();
		// With 0 as the last argument no picture is taken, so llAddHead stays visible.
		HeadPicture.choose(regist, R.id.tvAlbum, folder.getRoot(), 0);
		assertEquals(View.VISIBLE, regist.findViewById(R.id.llAddHead).getVisibility());
		((EditText) regist.findViewById(R.id.edtNickname)).setText("Mei");
		((EditText) regist.findViewById(R.id.edtEmail)).setText("lin@example.com");
		((EditText) regist.findViewById(R.id.edtPassword)).setText("mei12345");
		agree.setChecked(false);
		// Unchecking the agreement disables the register button.
		assertFalse(button.isEnabled());
		agree.setChecked(true);
		head.performClick();
		HeadPicture.choose(regist, R.id.tvAlbum, folder.getRoot());
		button.performClick();
		waitFor("the server's refusal", () -> "该邮箱已注册".equals(ShadowToast.getTextOfLatestToast()));

		head.performClick();
		HeadPicture.choose(regist, R.id.tvAlbum, folder.getRoot(), 200);
		// The one-second sleep gives the 200 px pick time to be handled before the chooser is
		// opened and dismissed without a choice. The stored width of 200 shows that the picture on
		// screen at the retry is the one uploaded, not the earlier one.
		Thread.sleep(1000);
		head.performClick();
		ShadowDialog.getLatestDialog().dismiss();
		((EditText) regist.findViewById(R.id.edtEmail)).setText("mei@example.com");
		button.performClick();
		nextScreen();
		String url = find("users", "email", "mei@example.com").getString("headpicpath");
		byte[] picture = backend.file(url.substring(UiCommon.IMAGE_HOST.length()));
		assertEquals(200, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
	}
}
