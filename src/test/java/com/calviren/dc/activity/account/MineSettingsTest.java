/*
 * Walks from the "me" tab into settings, then about, then the user agreement, checking the version
 * text along the way, and tests the feedback form. The feedback send button is clickable only
 * while both the advice and the contact fields hold text. Sending shows a toast and closes the
 * form.
 */
package com.calviren.dc.activity.account;

import android.view.View;
import android.widget.EditText;

import com.calviren.dc.R;
import com.calviren.dc.activity.TextActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MineSettingsTest extends MineAppTest {

	@Test
	public void settingsAndAboutShowTheVersionAndTheAgreement() throws Exception {
		me("s1").findViewById(R.id.mine_set).performClick();
		SettingActivity settings = open(nextScreen());
		// The settings row and the about screen both show the app version, here 1.0.
		assertEquals("关于1.0", text(settings.getWindow().getDecorView(), R.id.tv_about));

		settings.findViewById(R.id.mineinfo_about).performClick();
		AboutActivity about = open(nextScreen());
		assertEquals("版本号 1.0", text(about.getWindow().getDecorView(), R.id.tv_ver));
		about.findViewById(R.id.tv_agreement).performClick();
		TextActivity agreement = open(nextScreen());
		assertTrue(text(agreement.getWindow().getDecorView(), R.id.tvText).startsWith("用户协议"));
	}

	@Test
	public void feedbackSendsOnlyWithBothFields() throws Exception {
		me("s1").findViewById(R.id.mine_set).performClick();
		SettingActivity settings = open(nextScreen());
		settings.findViewById(R.id.mineinfo_feedback).performClick();
		FeedbackActivity feedback = open(nextScreen());
		View send = feedback.findViewById(R.id.btnRight);
		// Clickability is checked after each edit: advice alone, then both fields, then advice
		// emptied again, so the button tracks both fields every time.
		assertFalse(send.isClickable());
		((EditText) feedback.findViewById(R.id.et_advice)).setText("More evening teachers");
		assertFalse(send.isClickable());
		((EditText) feedback.findViewById(R.id.et_call)).setText("mei@example.com");
		assertTrue(send.isClickable());
		((EditText) feedback.findViewById(R.id.et_advice)).setText("");
		assertFalse(send.isClickable());

		((EditText) feedback.findViewById(R.id.et_advice)).setText("More evening teachers");
		send.performClick();
		assertEquals("已提交数据给客服", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
	}
}
