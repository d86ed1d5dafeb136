/*
 * Checks the standalone SquareActivity with t1 signed in. It must load three theme rows into
 * llSquares and show the advert block with its latest comment. A theme row opens the next screen
 * with that theme's themeid, and the right button opens MineActivity. Content arrives
 * asynchronously, so each check polls with waitFor.
 */
package com.calviren.dc.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviren.dc.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class SquareActivityTest extends SquareAppTest {

	@Test
	public void theSquareScreenListsThemesAdvertsAndTheBannerAndItsMeButtonOpensMine() throws Exception {
		home("t1");
		// getActivityInfo throws NameNotFoundException if SquareActivity is not declared in the
		// manifest, so the test fails there before the screen opens.
		RuntimeEnvironment.getApplication().getPackageManager()
				.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), SquareActivity.class), 0);
		SquareActivity square = open(new Intent(RuntimeEnvironment.getApplication(), SquareActivity.class));
		LinearLayout themes = (LinearLayout) square.findViewById(R.id.llSquares);
		// Three child rows are expected; the one at index 1 is the theme with id th2.
		waitFor("the themes", () -> themes.getChildCount() == 3);
		assertEquals("HSK备考", ((TextView) themes.getChildAt(1).findViewById(R.id.tvTitle)).getText().toString());
		waitFor("the adverts", () -> square.findViewById(R.id.relAdvert).getVisibility() == View.VISIBLE);
		assertEquals("新评论：怎么练声调？", ((TextView) square.findViewById(R.id.tvLastComment)).getText().toString());

		themes.getChildAt(1).performClick();
		assertEquals("th2", nextScreen().getStringExtra("themeid"));
		square.findViewById(R.id.btnRight).performClick();
		assertEquals(".activity.account.MineActivity", screen(nextScreen()));
	}
}
