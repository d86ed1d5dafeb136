/*
 * Tests comments on a topic detail screen opened through SquareAppTest.topic. Text, reply, voice
 * and picture comments are each checked both in the backend's "comments" array and as new rows in
 * llCommentList. The array starts with 3 comments, 2 of which show under tp1, so one new comment
 * gives 4 entries and 3 rows. Recording reads the private recorder by reflection, because the
 * shadowed MediaRecorder writes no file. The last test checks that starting a recording stops the
 * topic's voice from playing once its download completes.
 */
package com.calviren.dc.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calviren.dc.R;
import com.calviren.dc.utils.MD5Util;
import com.calviren.dc.utils.UiCommon;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SquareCommentTest extends SquareAppTest {

	private JSONObject lastComment() throws Exception {
		// Comments are appended, so the last entry is the newest.
		JSONArray comments = backend.data.getJSONArray("comments");
		return comments.getJSONObject(comments.length() - 1);
	}

	private void waitForComments(int count) {
		waitFor(count + " comments", () -> backend.data.optJSONArray("comments").length() == count);
	}

	@Test
	public void aTextCommentIsSentAndShownButAnEmptyOneSendsNothing() throws Exception {
		TopicDetailActivity detail = topic("tp1");
		EditText edit = (EditText) detail.findViewById(R.id.edtComment);
		// Sending with an empty box does nothing: after 300 ms the backend still holds 3 comments.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		Thread.sleep(300);
		assertEquals(3, backend.data.getJSONArray("comments").length());
		edit.setText("说得好");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitForComments(4);
		JSONObject comment = lastComment();
		// The backend stores the content Java-escaped, so it is unescaped before the comparison.
		assertEquals("说得好", StringEscapeUtils.unescapeJava(comment.getString("content")));
		assertEquals("t1", comment.getString("userid"));
		assertEquals("", comment.getString("linkedcommentid"));
		// tp1's commentcount goes from 2 to 3 with the new comment.
		assertEquals("3", find("topics", "topicid", "tp1").getString("commentcount"));

		LinearLayout comments = (LinearLayout) detail.findViewById(R.id.llCommentList);
		waitFor("the new row", () -> comments.getChildCount() == 3);
		assertEquals("说得好", text(comments.getChildAt(2), R.id.tvContent));
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void aReplyQuotesTheCommentItAnswers() throws Exception {
		TopicDetailActivity detail = topic("tp1");
		LinearLayout comments = (LinearLayout) detail.findViewById(R.id.llCommentList);
		waitFor("the comments", () -> comments.getChildCount() == 2);
		// Tapping a comment turns the next one into a reply: the hint names that comment's author
		// and the picture button is hidden.
		comments.getChildAt(0).performClick();
		EditText edit = (EditText) detail.findViewById(R.id.edtComment);
		assertEquals("回复Lin：", edit.getHint().toString());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.ivRight).getVisibility());
		edit.setText("谢谢");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitForComments(4);
		// The reply is linked to c1, the tapped comment; its row quotes that comment, and the hint
		// resets after sending.
		assertEquals("c1", lastComment().getString("linkedcommentid"));
		waitFor("the new row", () -> comments.getChildCount() == 3);
		assertEquals("欢迎！  ----Lin", text(comments.getChildAt(2), R.id.tvQuoteContent));
		assertEquals("写评论…", edit.getHint().toString());
	}

	@Test
	public void aVoiceCommentIsRecordedUploadedAndSentWithItsLength() throws Exception {
		// External storage must be mounted, or recording does not go ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TopicDetailActivity detail = topic("tp1");
		detail.findViewById(R.id.ivLeft).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.llRecord).getVisibility());
		View record = detail.findViewById(R.id.lin_playing);
		long t = SystemClock.uptimeMillis();
		// Pressing the record button down starts a recording; the up event 3100 ms later ends it,
		// and the duration shows as 00:03.
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// the shadowed MediaRecorder writes nothing: the test writes the clip it would record
		byte[] clip = "#!AMR\n clip".getBytes("UTF-8");
		Files.write(new File(shadowOf(recorder(detail)).getOutputPath()).toPath(), clip);
		Thread.sleep(3100);
		record.dispatchTouchEvent(MotionEvent.obtain(t, t + 3100, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("00:03", text(detail.getWindow().getDecorView(), R.id.tv_playtime));

		detail.findViewById(R.id.tvSend).performClick();
		waitForComments(4);
		JSONObject comment = lastComment();
		// The duration is sent in whole seconds, 3 here, and the voice URL under FILE_HOST holds
		// exactly the clip's bytes.
		assertEquals("3", comment.getString("duration"));
		assertTrue(comment.getString("voice").startsWith(UiCommon.FILE_HOST));
		assertArrayEquals(clip, backend.file(comment.getString("voice").substring(UiCommon.FILE_HOST.length())));
		LinearLayout comments = (LinearLayout) detail.findViewById(R.id.llCommentList);
		waitFor("the new row", () -> comments.getChildCount() == 3);
		assertEquals("3''", text(comments.getChildAt(2), R.id.tvYuyinLength));
		// The new row shows the length as 3'', and sending closes the record panel.
		assertEquals(View.GONE, detail.findViewById(R.id.llRecord).getVisibility());
	}

	@Test
	public void aPictureFromTheAlbumOrTheCameraIsUploadedAndSent() throws Exception {
		TopicDetailActivity detail = topic("tp1");
		// A real 40x30 PNG in the cache directory is the picture the album and the camera hand
		// back.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent album = choose(detail, R.id.tvAlbum);
		assertEquals(Intent.ACTION_PICK, album.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The shadow content resolver serves the PNG for this content Uri, as a gallery provider
		// would.
		shadowOf(detail.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(picture);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		shadowOf(detail).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));
		waitForComments(4);
		assertTrue(lastComment().getString("image").startsWith(UiCommon.IMAGE_HOST));

		Intent camera = choose(detail, R.id.tvPhotograph);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera path: the app names an EXTRA_OUTPUT file, the test copies the PNG there, and
		// the result comes back RESULT_OK with no data, as a camera returns it.
		Files.copy(picture.toPath(), new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath());
		shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
		waitForComments(5);
		String image = lastComment().getString("image");
		assertTrue(backend.file(image.substring(UiCommon.IMAGE_HOST.length())).length > 0);
		LinearLayout comments = (LinearLayout) detail.findViewById(R.id.llCommentList);
		waitFor("the new rows", () -> comments.getChildCount() == 4);
		// The two picture comments are rows 2 and 3, and the later one shows its picture in ivPic.
		assertEquals(View.VISIBLE, comments.getChildAt(3).findViewById(R.id.ivPic).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPickedFileThatIsNoPictureIsToldAndNotSent() throws Exception {
		TopicDetailActivity detail = topic("tp1");
		Intent album = choose(detail, R.id.tvAlbum);
		Uri uri = Uri.parse("content://media/external/images/media/8");
		// 64 bytes of zeros do not decode as an image, so the app shows its load-failure toast and
		// the count stays at 3.
		shadowOf(detail.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(new byte[64]));
		shadowOf(detail).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));
		waitFor("the tip", () -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, backend.data.getJSONArray("comments").length());
	}

	@Test
	public void recordingStopsTheTopicsVoiceStillDownloadingSoItNeverPlays() throws Exception {
		// The topic's voice is cached in DEFAULT_DATA_FILE under the MD5 of its URL; deleting that
		// file forces a download.
		File local = new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE, MD5Util.MD5(find("topics", "topicid", "tp2").getString("voiceurl")));
		local.delete();
		boolean[] played = { false };
		// The provider is consulted when a player is given a data source, so the flag records any
		// attempt to play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played[0] = true;
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
		TopicDetailActivity detail = topic("tp2");
		// Tapping relYuyin starts the topic voice, which must download first; the record button is
		// then pressed while the download is still running.
		detail.findViewById(R.id.relYuyin).performClick();
		detail.findViewById(R.id.ivLeft).performClick();
		long t = SystemClock.uptimeMillis();
		detail.findViewById(R.id.lin_playing).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The download is complete when the local file matches the stub voice file's length.
		waitFor("the download", () -> local.length() == new File("stubs/server/backend/voice.wav").length());
		Thread.sleep(300);
		// After the download, 500 ms of main-looper time passes without any player being given the
		// voice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(played[0]);
	}

	/** Taps the picture button, then the dialog's choice; returns the screen it asks for. */
	private static Intent choose(TopicDetailActivity detail, int choice) {
		// ivRight opens the picture dialog, whose album or camera choice starts an activity for a
		// result.
		detail.findViewById(R.id.ivRight).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(choice).performClick();
		return shadowOf(detail).getNextStartedActivityForResult().intent;
	}

	private static MediaRecorder recorder(TopicDetailActivity detail) throws Exception {
		// Reads the screen's recordUtil field, then that object's recorder field; renaming either
		// field breaks this lookup.
		Field util = TopicDetailActivity.class.getDeclaredField("recordUtil");
		util.setAccessible(true);
		Object recordUtil = util.get(detail);
		Field recorder = recordUtil.getClass().getDeclaredField("recorder");
		recorder.setAccessible(true);
		return (MediaRecorder) recorder.get(recordUtil);
	}
}
