/*
 * Tests of ReleaseAndEditTopicActivity, both publishing a new topic from a theme's list and
 * editing one's own topic from its detail. Microphone replaces the recorder so a recording yields
 * known sound bytes, and native graphics lets real JPEG files be written and decoded. pickPicture
 * answers the camera or album request the screen makes, record holds the record button for real
 * time, and uploaded reads back what reached the backend. Each result is fed back to the screen
 * that asked for it, to check that its list or title updates.
 */
package com.calviren.dc.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calviren.dc.AppTest.Microphone;
import com.calviren.dc.R;
import com.calviren.dc.utils.UiCommon;

import backend.Backend;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Publishing a topic from a theme's list and editing one's own topic from its detail. */
@Config(shadows = Microphone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicsPublishTest extends SquareAppTest {

	@Before
	public void mountStorage() {
		// Runs before each test so that any code checking the external storage state finds it
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The topics of the square's theme in the given row, opened as a tap on the row opens them. */
	private TopicListActivity theme(int row) throws Exception {
		// Waiting for exactly three theme rows makes the row index safe to use.
		HomeActivity home = home("t1");
		home.findViewById(R.id.tab4).performClick();
		waitFor("the themes", () -> home.findViewById(R.id.llSquares) != null
				&& ((ViewGroup) home.findViewById(R.id.llSquares)).getChildCount() == 3);
		((ViewGroup) home.findViewById(R.id.llSquares)).getChildAt(row).performClick();
		return open(nextScreen());
	}

	private static String tip() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Picks a picture through the screen's dialog: the camera takes one, or the album gives one. */
	private static byte[] pickPicture(Activity screen, int choice, File albumFile) throws Exception {
		// iv_pic shows the picture panel; img_add_pic then opens the dialog with the camera and
		// album choices.
		screen.findViewById(R.id.iv_pic).performClick();
		screen.findViewById(R.id.img_add_pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		// For the camera the screen names the output file in EXTRA_OUTPUT and the result carries
		// no data; for the album the result's data carries the file's Uri.
		File file = choice == R.id.tvPhotograph
				? new File(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()) : albumFile;
		// A 64 by 48 JPEG is written only when the file is missing, so a prepared file that is not
		// a picture is passed on as it is.
		if (!file.exists()) {
			jpeg(file, 64, 48);
		}
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
				choice == R.id.tvPhotograph ? null : new Intent().setData(Uri.fromFile(file)));
		// The bytes sent back let the test compare them with the uploaded file.
		return Files.readAllBytes(file.toPath());
	}

	/** Holds the record button for the given seconds. */
	private static void record(Activity screen, int seconds) {
		screen.findViewById(R.id.iv_voice).performClick();
		View button = screen.findViewById(R.id.lin_recording);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The deadline is wall-clock time, because waitFor polls in real time; 3 seconds gives
		// 3100 ms, and the extra 100 ms keeps the hold from falling short.
		long end = System.currentTimeMillis() + seconds * 1000 + 100;
		waitFor("the recording", () -> System.currentTimeMillis() >= end);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private byte[] uploaded(String url) {
		// The backend keeps uploads under the last path segment of their url.
		return backend.file(url.substring(url.lastIndexOf('/') + 1));
	}

	private static boolean listShows(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with a null convertView, so the check sees only that row's
			// own data.
			if (shows(list.getAdapter().getView(i, null, list), text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same walk as collect elsewhere, but it stops at the first visible TextView that contains the
	 * text.
	 */
	private static boolean shows(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void publishATopicWithPictureAndVoiceInATheme() throws Exception {
		// The second theme, th2, holds one topic, and the published topic must be stored under it.
		TopicListActivity themes = theme(1);
		ListView list = (ListView) themes.findViewById(R.id.content_view);
		waitFor("the theme's topics", () -> list.getAdapter().getCount() == 1);
		themes.findViewById(R.id.btnRight).performClick();
		// The list starts the editor for a result; the test opens that intent itself and later
		// returns the result with receiveResult.
		ShadowActivity.IntentForResult asked = shadowOf(themes).getNextStartedActivityForResult();
		ReleaseAndEditTopicActivity release = open(asked.intent);

		((EditText) release.findViewById(R.id.tv_topictitle)).setText("HSK5 怎么准备");
		((EditText) release.findViewById(R.id.tv_topiccontent)).setText("\"听力\"最难");
		byte[] picture = pickPicture(release, R.id.tvPhotograph, null);
		waitFor("the picture", () -> release.findViewById(R.id.img_pic).isShown());
		record(release, 3);
		waitFor("the voice", () -> release.findViewById(R.id.lin_play).isShown());
		String playtime = ((TextView) release.findViewById(R.id.tv_playtime)).getText().toString();
		release.findViewById(R.id.btnRight).performClick();
		// The editor finishes itself once the topic is stored, so isFinishing marks the end of
		// publishing.
		waitFor("the topic to go out", release::isFinishing);
		assertEquals(release.getString(R.string.topic_p9), tip());

		JSONArray topics = backend.data.getJSONArray("topics");
		JSONObject topic = topics.getJSONObject(topics.length() - 1);
		assertEquals("th2", topic.getString("themeid"));
		assertEquals("t1", topic.getString("userid"));
		assertArrayEquals(picture, uploaded(topic.getJSONArray("imagelist").getJSONObject(0).getString("imageurl")));
		assertArrayEquals(Microphone.SOUND, uploaded(topic.getString("voiceurl")));
		// The stored duration is at least the 3 seconds held, and the editor showed it as
		// "00:%02d"; 3 gives "00:03".
		int seconds = Integer.parseInt(topic.getString("duration"));
		assertTrue(seconds >= 3);
		assertEquals(String.format("00:%02d", seconds), playtime);

		// Hands the editor's result code and intent back to the list, which then shows the new
		// topic as a second row.
		shadowOf(themes).receiveResult(asked.intent, shadowOf(release).getResultCode(),
				shadowOf(release).getResultIntent());
		waitFor("the new topic in the list", () -> list.getAdapter().getCount() == 2);
		assertTrue(listShows(list, "HSK5 怎么准备"));
	}

	@Test
	public void editMyTopicFromItsDetail() throws Exception {
		// The stored title is Java-escaped, and the editor must show it unescaped.
		JSONObject stored = find("topics", "topicid", "tp2").put("title", StringEscapeUtils.escapeJava("怎么练声调？"));
		TopicDetailActivity detail = topic("tp2");
		TextView title = (TextView) detail.findViewById(R.id.tvTopicTitle);
		detail.findViewById(R.id.btnRight).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(detail).getNextStartedActivityForResult();
		ReleaseAndEditTopicActivity edit = open(asked.intent);
		EditText titleBox = (EditText) edit.findViewById(R.id.tv_topictitle);
		assertEquals("怎么练声调？", titleBox.getText().toString());
		// tp2's stored voice lasts 12 seconds, shown as "00:12".
		assertEquals("00:12", ((TextView) edit.findViewById(R.id.tv_playtime)).getText().toString());

		titleBox.setText("四个声调怎么练");
		byte[] picture = pickPicture(edit, R.id.tvAlbum, new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg"));
		waitFor("the picture", () -> edit.findViewById(R.id.img_pic).isShown());
		edit.findViewById(R.id.btnRight).performClick();
		waitFor("the change to go out", edit::isFinishing);
		assertEquals(edit.getString(R.string.topic_p8), tip());
		assertEquals(StringEscapeUtils.escapeJava("四个声调怎么练"), stored.getString("title"));
		// No new recording was made, so the voice url stays tp2's existing file.
		assertEquals(UiCommon.FILE_HOST + "voice.wav", stored.getString("voiceurl"));
		assertArrayEquals(picture, uploaded(stored.getJSONArray("imagelist").getJSONObject(0).getString("imageurl")));

		// Once the result is delivered, the detail's title view shows the edited title.
		shadowOf(detail).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("四个声调怎么练", title.getText().toString());
	}

	private ReleaseAndEditTopicActivity newTopicScreen() throws Exception {
		TopicListActivity themes = theme(0);
		themes.findViewById(R.id.btnRight).performClick();
		return open(nextScreen());
	}

	@Test
	public void publishNeedsATitleAndAValidSession() throws Exception {
		// The topic count taken first shows that the refused publish stored nothing.
		int stored = backend.data.getJSONArray("topics").length();
		ReleaseAndEditTopicActivity release = newTopicScreen();
		View publish = release.findViewById(R.id.btnRight);
		((EditText) release.findViewById(R.id.tv_topiccontent)).setText("没有标题");
		// Without a title the button is not clickable, yet performClick still runs its listener,
		// which shows the tip asking for a title.
		assertFalse(publish.isClickable());
		publish.performClick();
		assertEquals("请输入标题", tip());

		// The backend does not know this token, so the publish is refused, the editor stays open
		// and no topic is added.
		UiCommon.user.setToken("old-token");
		((EditText) release.findViewById(R.id.tv_topictitle)).setText("标题");
		assertTrue(publish.isClickable());
		publish.performClick();
		waitFor("the refusal", () -> "请先登录".equals(tip()));
		assertFalse(release.isFinishing());
		assertEquals(stored, backend.data.getJSONArray("topics").length());
	}

	@Test
	public void attachmentsThatFailAreNotAttached() throws Exception {
		ReleaseAndEditTopicActivity release = newTopicScreen();
		File notAPicture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
		Files.write(notAPicture.toPath(), "text".getBytes());
		// A text file picked from the album cannot be read as a picture, so only a tip appears.
		pickPicture(release, R.id.tvAlbum, notAPicture);
		assertEquals("图片地址不存在请更换图片", tip());

		// With the backend stopped, the camera picture's upload fails; it is restarted right
		// after, so later steps can reach it.
		Backend.stop();
		pickPicture(release, R.id.tvPhotograph, null);
		waitFor("the failed upload", () -> "图片未上传成功".equals(tip()));
		Backend.start();
		assertFalse(release.findViewById(R.id.img_pic).isShown());

		// A one-second hold shows the topic_p2 text and no playback row, so the short recording is
		// not attached.
		record(release, 1);
		assertEquals(release.getString(R.string.topic_p2),
				((TextView) release.findViewById(R.id.tv_recordtime)).getText().toString());
		assertFalse(release.findViewById(R.id.lin_play).isShown());
	}
}
