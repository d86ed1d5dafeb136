/*
 * Tests the teacher's voice-and-photo screen opened from the "me" tab. It covers adding a photo
 * through the album picker, viewing it, deleting it, and adding nothing for a non-image file or a
 * failed upload. photos() first gives the t1 profile one photo. add() taps the last grid cell,
 * picks "album" in the dialog and returns the chosen file as the picker's result. Native graphics
 * mode lets the JPEG written by jpeg() be decoded as a real bitmap.
 */
package com.calviren.dc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.calviren.dc.R;
import com.calviren.dc.activity.account.MineAppTest;
import com.calviren.dc.beans.MedalInfo;
import com.calviren.dc.utils.UiCommon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineTeacherPhotosTest extends MineAppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The teacher's voice and photos screen, opened from the "me" tab; Lin has one photo. */
	private TeacherYYandPICActivity photos() throws Exception {
		// With this single photo the grid holds 4 items, and 5 after a successful upload.
		user("t1").getJSONObject("teacherdata").put("phtlist",
				new JSONArray().put(new JSONObject().put("credentials", "http://images.cdn.example/p1.jpg")));
		me("t1").findViewById(R.id.lin_picandyuyin).performClick();
		return open(nextScreen());
	}

	/** Taps "add a photo", then "album", and picks the file there. */
	private static void add(TeacherYYandPICActivity screen, File picked) {
		GridView grid = (GridView) screen.findViewById(R.id.gd);
		// The last grid position is the one that starts adding a photo.
		click(grid, grid.getCount() - 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.tvAlbum).performClick();
		IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, album.intent.getAction());
		// The picked file comes back as a RESULT_OK album result carrying its file Uri.
		shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}

	private static void click(GridView grid, int position) {
		// Idles first so the grid has laid out its children before performItemClick uses
		// getChildAt.
		shadowOf(Looper.getMainLooper()).idle();
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	private File jpeg() throws Exception {
		File file = folder.newFile("photo.jpg");
		jpeg(file, 64, 48);
		return file;
	}

	@Test
	public void teacherAddsViewsAndDeletesAPhoto() throws Exception {
		TeacherYYandPICActivity screen = photos();
		GridView grid = (GridView) screen.findViewById(R.id.gd);
		assertEquals(4, grid.getCount());
		File picked = jpeg();
		add(screen, picked);
		waitFor("the uploaded photo", () -> grid.getCount() == 5);
		// The new photo sits at position 3, just before the add cell; stripping IMAGE_HOST from
		// its URL gives the backend path, whose file must be the size of the picked file.
		String url = ((MedalInfo) grid.getAdapter().getItem(3)).getCredentials();
		assertEquals(picked.length(), backend.file(url.substring(UiCommon.IMAGE_HOST.length())).length);

		click(grid, 3);
		Intent view = nextScreen();
		assertEquals(ImageBrowserActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(url, view.getStringExtra("img_url"));
		open(view);

		// The photo's img_cancl button asks for the delete_pic confirmation; confirming removes it
		// and shows delete_pic_success.
		grid.getChildAt(3).findViewById(R.id.img_cancl).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.delete_pic), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, grid.getCount());
		assertEquals(screen.getString(R.string.delete_pic_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notAPictureOrAFailedUploadAddsNothing() throws Exception {
		TeacherYYandPICActivity screen = photos();
		// An empty .txt file is rejected with a toast before any upload.
		add(screen, folder.newFile("notes.txt"));
		assertEquals("图片地址不存在请更换图片", ShadowToast.getTextOfLatestToast());

		// With the backend stopped the upload fails; after the failure toast the backend is
		// restarted and the grid is still at 4.
		Backend.stop();
		add(screen, jpeg());
		waitFor("the upload's failure", () -> "图片未上传成功".equals(ShadowToast.getTextOfLatestToast()));
		Backend.start();
		assertEquals(4, ((GridView) screen.findViewById(R.id.gd)).getCount());
	}
}
