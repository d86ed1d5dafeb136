/*
 * Drives the profile editor that the "me" tab opens, running it against the test backend and
 * checking both the screen and the account the backend stores afterwards. The helper edit opens
 * the editor, waits until the loaded profile is on screen, then taps btnRight once to enter edit
 * mode; the same button later saves. Head pictures come through HeadPicture, which answers the
 * album and crop requests with real JPEGs written to the temporary folder. Native graphics mode
 * gives decoded bitmaps and the wheel's drawing real pixels to check.
 */
package com.calviren.dc.activity.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.calviren.dc.R;
import com.calviren.dc.activity.SelectNationalityActivity;
import com.calviren.dc.widget.wheel.WheelView;
import com.calviren.dc.utils.UiCommon;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineEditProfileTest extends MineAppTest {

	/**
	 * Holds the album and crop files; JUnit makes a fresh folder for each test and deletes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Opens the profile editor from the "me" tab, in edit mode. */
	private MineinfoActivity edit(View me) {
		me.findViewById(R.id.mineinfo).performClick();
		MineinfoActivity edit = open(nextScreen());
		// Waits for the loaded profile, shown here by its nationality, before the first btnRight
		// tap, which switches the editor into edit mode.
		waitFor("the nationality", () -> "China".equals(text(edit.getWindow().getDecorView(), R.id.tv_country)));
		edit.findViewById(R.id.btnRight).performClick();
		return edit;
	}

	@Test
	public void editsHeadSexNationalityNicknameAndNote() throws Exception {
		View me = me("t1");
		Activity home = (Activity) me.getContext();
		MineinfoActivity edit = edit(me);
		// The editor was started for a result from the home screen; that request is kept so the
		// save's result can be handed back to the "me" tab at the end.
		IntentForResult editor = shadowOf(home).getNextStartedActivityForResult();
		assertEquals("女", text(edit.getWindow().getDecorView(), R.id.tv_sex));

		edit.findViewById(R.id.lin_head).performClick();
		// The album answers with a 600 by 600 picture and the crop with one 300 pixels wide, so a
		// 300-wide bitmap in the head view means the cropped file was loaded.
		HeadPicture.choose(edit, R.id.tvAlbum, folder.getRoot());
		ImageView head = (ImageView) edit.findViewById(R.id.img_head);
		waitFor("the uploaded head picture", () -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 300);

		edit.findViewById(R.id.rel_sex).performClick();
		Dialog sex = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		tap((WheelView) sex.findViewById(R.id.wheelview1), -1);
		sex.findViewById(R.id.tvConfirm).performClick();
		// Confirming a changed wheel swaps the sex label; the saved account later stores sex 1 for
		// this choice.
		assertEquals("男", text(edit.getWindow().getDecorView(), R.id.tv_sex));

		edit.findViewById(R.id.rel_country).performClick();
		IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		// The editor passes the current nationality code to the picker, whose first row must then
		// be marked as the selected one.
		assertEquals("CN", pick.intent.getStringExtra("code"));
		SelectNationalityActivity countries = open(pick.intent);
		ListView list = (ListView) countries.findViewById(R.id.list_n);
		waitFor("the countries", () -> list.getChildCount() > 1);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.img).getVisibility());
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The picker's result is not delivered by itself, so its result code and intent are handed
		// to the editor by hand; row 1 here is United States.
		shadowOf(edit).receiveResult(pick.intent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
		assertEquals("United States", text(edit.getWindow().getDecorView(), R.id.tv_country));

		((EditText) edit.findViewById(R.id.et_nickname)).setText("Lin Mei");
		((EditText) edit.findViewById(R.id.et_note)).setText("Tones first");
		edit.findViewById(R.id.btnRight).performClick();
		waitFor("the save", edit::isFinishing);
		assertEquals(edit.getString(R.string.mineinfo_success), ShadowToast.getTextOfLatestToast());
		JSONObject lin = user("t1");
		assertEquals("Lin Mei", lin.getString("nickname"));
		assertEquals("Tones first", lin.getString("remark"));
		assertEquals(1, lin.getInt("sex"));
		assertEquals("US", lin.getString("nationality"));
		String url = lin.getString("headpicpath");
		// The stored address starts with UiCommon.IMAGE_HOST; stripping that prefix gives the
		// backend's file path, and the decoded file must be the 300-wide crop.
		byte[] picture = backend.file(url.substring(UiCommon.IMAGE_HOST.length()));
		assertEquals(300, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());

		// Hands the editor's result to the home screen, as the system would, so the "me" tab
		// reloads and shows the new nickname.
		shadowOf(home).receiveResult(editor.intent, shadowOf(edit).getResultCode(), null);
		waitFor("the changed profile", () -> "Lin Mei".equals(text(me, R.id.tv_name)));
	}

	@Test
	public void failedHeadUploadKeepsTheOldOneAndNicknameIsCheckedBeforeSending() throws Exception {
		MineinfoActivity edit = edit(me("t1"));
		// With the backend down, the head upload fails and a toast reports it; the backend is
		// restarted before the profile is saved.
		Backend.stop();
		edit.findViewById(R.id.lin_head).performClick();
		HeadPicture.choose(edit, R.id.tvAlbum, folder.getRoot());
		waitFor("the upload's failure", () -> "图片未上传成功".equals(ShadowToast.getTextOfLatestToast()));
		Backend.start();

		EditText nickname = (EditText) edit.findViewById(R.id.et_nickname);
		// Typing 120 characters leaves exactly NICKLENGTH in the field, so the field caps the
		// nickname's length.
		nickname.setText(new String(new char[120]).replace('\0', 'x'));
		assertEquals(MineinfoActivity.NICKLENGTH, nickname.length());
		// Spaces and a line break count as no nickname: the save is refused with a toast and the
		// form stays editable.
		nickname.setText(" \n ");
		edit.findViewById(R.id.btnRight).performClick();
		assertEquals("请填写昵称....", ShadowToast.getTextOfLatestToast());
		assertTrue("still editing", nickname.isFocusable());

		nickname.setText("Lin L.");
		edit.findViewById(R.id.btnRight).performClick();
		waitFor("the save", edit::isFinishing);
		assertEquals("Lin L.", user("t1").getString("nickname"));
		// The failed upload left no head address, so the saved account still has an empty one.
		assertEquals("", user("t1").getString("headpicpath"));
	}

	@Test
	public void emptyCropKeepsTheOldHead() throws Exception {
		MineinfoActivity edit = edit(me("t1"));
		edit.findViewById(R.id.lin_head).performClick();
		// A size of 0 leaves the crop file unwritten, so nothing is uploaded and the head address
		// stays empty.
		HeadPicture.choose(edit, R.id.tvAlbum, folder.getRoot(), 0);
		edit.findViewById(R.id.btnRight).performClick();
		waitFor("the save", edit::isFinishing);
		assertEquals("", user("t1").getString("headpicpath"));
	}

	@Test
	public void sexWheelDrawsTheTextOfItsMiddleRow() throws Exception {
		MineinfoActivity edit = edit(me("t1"));
		edit.findViewById(R.id.rel_sex).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WheelView wheel = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheelview1);
		Bitmap drawn = Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888);
		wheel.draw(new Canvas(drawn));
		int textPixels = 0;
		// Scans only the middle fifth of the wheel's height, where its middle row is drawn; for a
		// 100 pixel tall wheel that means rows 40 to 59.
		for (int y = wheel.getHeight() * 2 / 5; y < wheel.getHeight() * 3 / 5; y++) {
			for (int x = 0; x < wheel.getWidth(); x++) {
				// Counts pixels in exactly the colour R.color.a; a single one is enough to show
				// that the middle row's text was drawn.
				textPixels += drawn.getPixel(x, y) == edit.getResources().getColor(R.color.a) ? 1 : 0;
			}
		}
		assertTrue("text pixels in the middle row", textPixels > 0);
	}
}
