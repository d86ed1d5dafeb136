/*
 * Checks that the register screen's agreement link opens the text screen. That screen must show
 * the agreement title and exactly the shipped prolicy.txt asset, decoded as UTF-8, and its back
 * button must finish it.
 */
package com.calviren.dc.activity;

import android.content.Intent;
import android.widget.TextView;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.activity.account.RegistActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AccountAgreementTest extends AppTest {

	@Test
	public void registerScreenOpensTheUserAgreement() throws Exception {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		regist.findViewById(R.id.tvXieyi).performClick();
		Intent text = nextScreen();
		assertEquals(TextActivity.class.getName(), text.getComponent().getClassName());

		TextActivity agreement = open(text);
		assertEquals(agreement.getString(R.string.calviren11),
				((TextView) agreement.findViewById(R.id.tvTitle)).getText().toString());
		// The path is relative to the working directory, so this line reads the asset from the
		// module's source tree. Any change to the asset is then compared character for character
		// with what the screen shows.
		String shipped = new String(Files.readAllBytes(Paths.get("src/main/assets/prolicy.txt")), StandardCharsets.UTF_8);
		assertEquals(shipped, ((TextView) agreement.findViewById(R.id.tvText)).getText().toString());
		agreement.findViewById(R.id.btnLeft).performClick();
		assertTrue(agreement.isFinishing());
	}
}
