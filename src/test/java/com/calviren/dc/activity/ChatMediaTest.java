/*
 * Exercises voice, pictures and history in Sam's chat with Liu against the local XMPP server and
 * backend. Holding the talk button records through the shadowed Microphone; the recording is
 * uploaded to the file host and sent with messageType "2" and its duration. Pictures from the
 * gallery or camera go to the image host and are sent with messageType "1". A send that fails
 * leaves an error icon and stored state 2, and a resend ends in state 1.
 */
package com.calviren.dc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calviren.dc.AppTest.Microphone;
import com.calviren.dc.ChatAppTest;
import com.calviren.dc.R;
import com.calviren.dc.api.GenApiHashUrl;
import com.calviren.dc.beans.ChatMsg;
import com.calviren.dc.beans.UploadImage;
import com.calviren.dc.utils.JsonObjectTools;
import com.calviren.dc.utils.MD5Util;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.demo.MediaplayerManager;
import com.calviren.dc.utils.xmpp.XmppConnectionUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uses the Microphone shadow, whose recordings are Microphone.SOUND; these are the bytes later
 * compared with the backend's copy.
 */
@Config(shadows = Microphone.class)
public class ChatMediaTest extends ChatAppTest {

	/**
	 * Bytes Liu uploads as a voice file in the history test; after playback the cached file must
	 * hold exactly these.
	 */
	static final byte[] VOICE = "#!AMR\n voice".getBytes();

	@Before
	public void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void holdingTalkSendsTheRecordingAndSlidingAwayCancelsIt() throws Exception {
		ChatActivity chat = chatWithLiu();
		chat.findViewById(R.id.ivYuyin).performClick();
		View talk = chat.findViewById(R.id.tvSay);
		assertEquals(View.VISIBLE, talk.getVisibility());

		touch(talk, MotionEvent.ACTION_DOWN, 10, 10);
		// Holding for over a second makes a recording whose sent duration is "1".
		Thread.sleep(1100);
		// Sliding 300 pixels up before release cancels the recording, so no row is added.
		touch(talk, MotionEvent.ACTION_MOVE, 10, -300);
		touch(talk, MotionEvent.ACTION_UP, 10, -300);
		assertEquals(0, count(chat));

		touch(talk, MotionEvent.ACTION_DOWN, 10, 10);
		Thread.sleep(1100);
		touch(talk, MotionEvent.ACTION_UP, 10, 10);
		Message got = liuGets("the voice message", m -> "2".equals(m.getProperty("messageType")));
		assertEquals("1", got.getProperty("duration"));
		assertTrue(got.getBody().startsWith(UiCommon.FILE_HOST));
		// Removing the file host prefix from the body leaves the key under which the backend
		// stored the uploaded bytes.
		assertArrayEquals(Microphone.SOUND, backend.file(got.getBody().substring(UiCommon.FILE_HOST.length())));
		View row = row(chat, 0);
		assertEquals("1\"", ((TextView) row.findViewById(R.id.tvSoundLength2)).getText().toString());
		assertEquals(1, stored(LIU).size());
		assertEquals(1, stored(LIU).get(0).getState());
	}

	@Test
	public void voiceRecordedOfflineIsResentFromItsErrorIcon() throws Exception {
		ChatActivity chat = chatWithLiu();
		XMPPConnection online = XmppConnectionUtil.getInstance().getConnection();
		// A second login as Sam replaces the app's session on the server, so the app's own
		// connection drops.
		connect(SAM, SAM + "-token").disconnect();
		waitFor("the app to be offline", () -> !online.isConnected());
		chat.findViewById(R.id.ivYuyin).performClick();
		View talk = chat.findViewById(R.id.tvSay);
		touch(talk, MotionEvent.ACTION_DOWN, 10, 10);
		Thread.sleep(1100);
		touch(talk, MotionEvent.ACTION_UP, 10, 10);
		waitFor("the error icon", () -> row(chat, 0).findViewById(R.id.ivError).getVisibility() == View.VISIBLE);
		waitFor("the failure to be stored", () -> stored(LIU).get(0).getState() == 2);

		// Reconnecting the app's own connection object brings it back online. Clicking the error
		// icon then resends the recording, and its stored state moves from 2 to 1.
		online.connect();
		waitFor("the app to be online", online::isAuthenticated);
		row(chat, 0).findViewById(R.id.ivError).performClick();
		Message got = liuGets("the resent voice", m -> "2".equals(m.getProperty("messageType")));
		assertArrayEquals(Microphone.SOUND, backend.file(got.getBody().substring(UiCommon.FILE_HOST.length())));
		waitFor("the voice to be stored as sent", () -> stored(LIU).get(0).getState() == 1);
	}

	@Test
	public void pictureIsUploadedThenSentAndAFailedUploadShowsTheErrorIcon() throws Exception {
		ChatActivity chat = chatWithLiu();
		File photo = photo();

		// With the backend stopped, the gallery picture cannot upload, so its row shows the error
		// icon and the message is stored with state 2. The backend is restarted before the camera
		// route is tried.
		Backend.stop();
		chat.findViewById(R.id.ivAdd).performClick();
		chat.findViewById(R.id.llSelectPic).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitFor("the failed upload", () -> row(chat, 0).findViewById(R.id.ivError).getVisibility() == View.VISIBLE);
		waitFor("the failure to be stored", () -> stored(LIU).get(0).getState() == 2);
		Backend.start();

		chat.findViewById(R.id.ivAdd).performClick();
		chat.findViewById(R.id.llTakePhoto).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera result carries no data, so the photo is copied first to the EXTRA_OUTPUT file
		// the app asked the camera to write.
		Files.copy(photo.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

		Message got = liuGets("the picture", m -> "1".equals(m.getProperty("messageType")));
		assertTrue(got.getBody().startsWith(UiCommon.IMAGE_HOST));
		ChatMsg sent = stored(LIU).get(0);
		assertEquals(1, sent.getState());
		assertEquals(got.getBody(), sent.getContent());
		assertArrayEquals(Files.readAllBytes(new File(sent.getLocalUrl()).toPath()),
				backend.file(got.getBody().substring(UiCommon.IMAGE_HOST.length())));
		// The failed gallery picture stays in row 0, so the sent picture is row 1, shown with no
		// progress bar or error icon.
		waitFor("the sent picture's row", () -> count(chat) == 2);
		View row = row(chat, 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.relPic2).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.llProgres).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.ivError).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureThatCannotBeReadIsNotSentAndSaysSo() throws Exception {
		ChatActivity chat = chatWithLiu();
		// Nothing is written to this file or to the camera's output, so both routes end in the
		// missing-picture toast.
		File gone = new File(app.getCacheDir(), "gone.jpg");
		chat.findViewById(R.id.llSelectPic).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
		assertEquals("图片地址不存在请更换图片", ShadowToast.getTextOfLatestToast());
		// Resetting means the next assertion can only pass on a toast raised by the camera route.
		ShadowToast.reset();
		chat.findViewById(R.id.llTakePhoto).performClick();
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("图片地址不存在请更换图片", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(chat));
	}

	@Test
	public void historyShowsTwentyThenOlderOnPullPlaysVoiceAndOpensPicture() throws Exception {
		openHome();
		// Twenty-three texts, one voice and one picture make 25 stored messages. The first page
		// shows the newest 20, so m6 is on top. Pulling down loads the other five, which puts m1
		// on top.
		for (int i = 1; i <= 23; i++) {
			liuSends("0", "m" + i, "");
		}
		String voice = upload(1, VOICE);
		liuSends("2", voice, "3");
		liuSends("1", "http://images.cdn.example/lesson.png", "");
		waitFor("Liu's messages to be stored", () -> stored(LIU).size() == 25);

		ChatActivity chat = chatWithLiu();
		waitFor("the first page", () -> count(chat) == 20);
		assertEquals("m6", ((TextView) row(chat, 0).findViewById(R.id.tvContent1)).getText().toString());
		pullDown(chat);
		waitFor("the older messages", () -> count(chat) == 25);
		assertEquals("m1", ((TextView) row(chat, 0).findViewById(R.id.tvContent1)).getText().toString());

		// Played voice is cached in the data directory under the MD5 of its URL. The shadow player
		// gives that path a length of 3000 ms, so a total length of 3000 shows that the cached
		// file is what played.
		String cached = UiCommon.INSTANCE.DEFAULT_DATA_FILE + "/" + MD5Util.MD5(voice);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(3000, 0));
		View voiceRow = row(chat, 23);
		assertEquals(View.VISIBLE, voiceRow.findViewById(R.id.ivYuyinUnRead).getVisibility());
		voiceRow.findViewById(R.id.relSound).performClick();
		waitFor("the voice to play", () -> MediaplayerManager.getInstance(chat).getTotalLength() == 3000);
		assertArrayEquals(VOICE, Files.readAllBytes(new File(cached).toPath()));
		assertEquals(View.GONE, row(chat, 23).findViewById(R.id.ivYuyinUnRead).getVisibility());
		// The stored list is newest first, so index 1 is the voice, now marked read.
		assertEquals(1, stored(LIU).get(1).getIsRead());

		row(chat, 24).findViewById(R.id.ivPic).performClick();
		Intent gallery = nextScreen();
		assertEquals(ImageActivity.class.getName(), gallery.getComponent().getClassName());
		assertArrayEquals(new String[] { "http://images.cdn.example/lesson.png" },
				gallery.getStringArrayExtra("imagelist"));
	}

	/** Scrolls to the oldest message shown and pulls the list down past its header. */
	private static void pullDown(ChatActivity chat) {
		// Selecting position 0 may not yet reach the top, so the wait checks the list cannot
		// scroll further up before the 800-pixel downward pull.
		list(chat).setSelection(0);
		waitFor("the top of the list", () -> !list(chat).canScrollVertically(-1));
		pull(chat.findViewById(R.id.chatmsg_list), 800);
	}

	/** A picture on the phone. */
	private File photo() throws Exception {
		File file = new File(app.getCacheDir(), "photo.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Liu's app uploads a file; the URL where the server serves it. */
	private String upload(int type, byte[] bytes) throws Exception {
		File file = new File(app.getCacheDir(), "upload" + type);
		Files.write(file.toPath(), bytes);
		String[] path = new String[1];
		UiCommon.INSTANCE.uploadFile(app, file.getPath(), type, null,
				(ok, result, error) -> path[0] = ((UploadImage) JsonObjectTools.mapToObject(result, UploadImage.class)).getPath());
		return GenApiHashUrl.apiUrl + "/files/" + path[0];
	}
}
