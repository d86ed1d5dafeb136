/*
 * Robolectric tests of the profile screen, driven by user records from the inherited test base.
 * Each test edits a user's JSON through user(...) before building the screen with me(...) or by
 * opening HomeActivity. It then clicks widgets and checks visibility, the next started Intent and
 * the screens opened from it. The voice tests replace ShadowMediaPlayer's media-info provider so
 * every data source reports a fixed length. They then move the main looper's clock to drive the
 * countdown and the end of playback. Downloads finish off the main thread, so waitFor polls for
 * file sizes, drawables and texts rather than asserting at once.
 */
package com.calviren.dc.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.HomeActivity;
import com.calviren.dc.activity.Image2Activity;
import com.calviren.dc.activity.account.MineAppTest;
import com.calviren.dc.activity.account.MineinfoActivity;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.utils.MD5Util;
import com.calviren.dc.utils.UiCommon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MineProfileTest extends MineAppTest {

	@Test
	public void teacherSeesProfileAndOpensHeadPictureAndPhotos() throws Exception {
		// A non-empty head picture URL is what lets the head tap open a viewer; the student test
		// shows that an empty path opens nothing.
		JSONObject lin = user("t1").put("headpicpath", "http://images.cdn.example/lin.jpg");
		// An empty voiceintroduce together with two photos is expected to show the record prompt
		// (img_yuyin) and the photo row, and to hide the has-voice row.
		lin.getJSONObject("teacherdata").put("voiceintroduce", "").put("phtlist", new JSONArray()
				.put(new JSONObject().put("credentials", "http://images.cdn.example/p1.jpg"))
				.put(new JSONObject().put("credentials", "http://images.cdn.example/p2.jpg")));
		View me = me("t1");
		// RatingBar holds a float, so the rating is compared with the record's score within 0.01
		// rather than exactly.
		assertEquals(lin.getJSONObject("teacherdata").getDouble("evaluateavgscore"),
				((RatingBar) me.findViewById(R.id.rb_score)).getRating(), 0.01);
		assertEquals(View.VISIBLE, me.findViewById(R.id.lin_picandyuyin).getVisibility());
		assertEquals(View.VISIBLE, me.findViewById(R.id.img_yuyin).getVisibility());
		assertEquals(View.GONE, me.findViewById(R.id.lin_hasyuyin).getVisibility());
		assertEquals(View.VISIBLE, me.findViewById(R.id.lin_pic).getVisibility());

		me.findViewById(R.id.ivHead).performClick();
		// The head viewer gets the picture URL and type 1; open(head) then starts that screen to
		// check it comes up.
		Intent head = nextScreen();
		assertEquals("http://images.cdn.example/lin.jpg", head.getStringExtra("img_url"));
		assertEquals(1, head.getIntExtra("type", 0));
		open(head);

		me.findViewById(R.id.lin_pic).performClick();
		Intent photos = nextScreen();
		// The photo list keeps the order of phtlist.
		assertArrayEquals(new String[] { "http://images.cdn.example/p1.jpg", "http://images.cdn.example/p2.jpg" },
				photos.getStringArrayExtra("imagelist"));
		Image2Activity gallery = open(photos);
		// The gallery starts on the first of the two photos, so its index reads 1/2.
		assertEquals("1/2", ((TextView) gallery.findViewById(R.id.tv_index)).getText().toString());
	}

	@Test
	public void teacherPlaysTheVoiceIntroduction() throws Exception {
		byte[] voice = "a voice introduction".getBytes("UTF-8");
		// served returns a URL from which the backend hands out exactly these bytes, so the
		// download can be checked by length.
		String url = served(voice);
		user("t1").getJSONObject("teacherdata").put("voiceintroduce", url).put("voiceduration", 7);
		// the device's decoder: any file plays for 7 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 0));
		View me = me("t1");
		// With a voice present, the has-voice row replaces the record prompt, which is now gone.
		assertEquals(View.GONE, me.findViewById(R.id.img_yuyin).getVisibility());
		me.findViewById(R.id.lin_hasyuyin).performClick();
		Dialog player = ShadowDialog.getLatestDialog();
		// Before playing, the dialog shows the 7 seconds as minutes:seconds, 00:07.
		assertEquals("00:07", ((TextView) player.findViewById(R.id.tvtime)).getText().toString());

		ImageView play = (ImageView) player.findViewById(R.id.img_play);
		play.performClick();
		// The download lands in DEFAULT_DATA_FILE under the MD5 of the URL. Its length reaching
		// the served byte count means the file is complete.
		File local = new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE, MD5Util.MD5(url));
		waitFor("the download", () -> local.length() == voice.length);
		// While playing, the button shows the stop drawable.
		assertEquals(R.drawable.detail_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// After 3000 ms of a 7 s clip, the countdown reads 7 − 3 = 4 seconds, 00:04.
		waitFor("the countdown", () -> "00:04".equals(((TextView) player.findViewById(R.id.tvtime)).getText().toString()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		// Another 5000 ms makes 8 s in all, past the 7 s end, so the button returns to the play
		// drawable.
		waitFor("the end", () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.detail_play);

		player.findViewById(R.id.tvdowmn).performClick();
		// tvdowmn closes the player dialog.
		assertFalse(player.isShowing());
	}

	@Test
	public void storedTeacherSeesHisFirstPhotoAndPlaysHisVoiceIntroduction() throws Exception {
		// the device's decoder: any file plays for 0.3 s; played keeps what it was given
		List<DataSource> played = new CopyOnWriteArrayList<DataSource>();
		// Recording every data source handed to the player lets the test check which file was
		// played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
		View me = me("t2");
		me.findViewById(R.id.lin_pic).performClick();
		ViewGroup photos = (ViewGroup) open(nextScreen()).findViewById(R.id.viewPager);
		ImageView first = (ImageView) photos.getChildAt(0).findViewById(R.id.ivPic);
		// The wait ends only once a real bitmap 120 pixels wide is decoded into the first page,
		// not a placeholder drawable.
		waitFor("the first photo", () -> first.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth() == 120);

		me.findViewById(R.id.lin_hasyuyin).performClick();
		ImageView play = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.img_play);
		play.performClick();
		String url = user("t2").getJSONObject("teacherdata").getString("voiceintroduce");
		File local = new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE, MD5Util.MD5(url));
		// The player must receive the local file's path, not the URL, so playback starts only
		// after the download.
		waitFor("the downloaded clip to play", () -> played.contains(DataSource.toDataSource(local.getPath())));
		// The downloaded bytes must equal the backend's voice.wav byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/backend/voice.wav")), Files.readAllBytes(local.toPath()));
		// 500 ms passes the 300 ms clip, so playback ends and the button shows play again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitFor("the end", () -> drawn(play) == R.drawable.detail_play);
	}

	@Test
	public void aFailedDownloadIsFetchedAgainAndOneStoppedWhileDownloadingDoesNotPlay() throws Exception {
		byte[] voice = "a voice introduction".getBytes("UTF-8");
		String url = served(voice);
		user("t1").getJSONObject("teacherdata").put("voiceintroduce", url).put("voiceduration", 7);
		List<DataSource> played = new CopyOnWriteArrayList<DataSource>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
		me("t1").findViewById(R.id.lin_hasyuyin).performClick();
		ImageView play = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.img_play);
		// With the backend stopped, the first tap's download fails; the one-second sleep gives it
		// time to fail before the server returns.
		Backend.stop();
		play.performClick();
		Thread.sleep(1000);
		Backend.start();
		// Three more taps follow the failure. The test expects the file to be fetched again, but
		// the tapping leaves playback stopped, so nothing is handed to the player.
		play.performClick();
		play.performClick();
		play.performClick();
		File local = new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE, MD5Util.MD5(url));
		waitFor("the download", () -> local.length() == voice.length);
		// The sleep and the 500 ms idle give a finished download time to reach the main thread and
		// any clip time to end before the checks.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// No data source reached the player, and the button rests on play.
		assertTrue(played.isEmpty());
		assertEquals(R.drawable.detail_play, drawn(play));
	}

	@Test
	public void studentSeesNoTeacherRowsAndNoHeadPictureToOpen() throws Exception {
		View me = me("s1");
		assertEquals(View.GONE, me.findViewById(R.id.lin_score).getVisibility());
		assertEquals(View.GONE, me.findViewById(R.id.lin_picandyuyin).getVisibility());
		// The student's head picture path is empty, which is why the head tap must start no
		// activity.
		assertEquals("", user("s1").getString("headpicpath"));
		me.findViewById(R.id.ivHead).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void studentWhoseProfileComesBackWithoutTeacherDataSeesItAfterSaving() throws Exception {
		// JSONObject.NULL makes the profile answer carry teacherdata as JSON null rather than
		// leaving the key out.
		user("s1").put("teacherdata", JSONObject.NULL);
		View me = me("s1");
		me.findViewById(R.id.mineinfo).performClick();
		MineinfoActivity edit = open(nextScreen());
		// The editor was started for a result; keeping that request lets the test hand the
		// editor's result back to the profile's activity by hand.
		IntentForResult editor = shadowOf((Activity) me.getContext()).getNextStartedActivityForResult();
		// btnRight is clicked once before typing and once after; the save is checked only after
		// the second click.
		edit.findViewById(R.id.btnRight).performClick();
		((EditText) edit.findViewById(R.id.et_nickname)).setText("Mia Li");
		edit.findViewById(R.id.btnRight).performClick();
		waitFor("the save", edit::isFinishing);
		// Robolectric does not deliver results between activities on its own, so the editor's
		// result code is passed back here. The profile must then show the new nickname.
		shadowOf((Activity) me.getContext()).receiveResult(editor.intent, shadowOf(edit).getResultCode(), null);
		waitFor("the changed profile", () -> "Mia Li".equals(text(me, R.id.tv_name)));
	}

	@Test
	public void headTapWhileMyProfileIsNotLoadedDoesNothing() throws Exception {
		signIn("s1");
		// Changing the uid after sign-in makes the server lookup for the signed-in user fail.
		user("s1").put("uid", "s1-gone");
		HomeActivity home = open(start());
		home.findViewById(R.id.tab5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment is found by its class name used as the tag.
		View me = home.getSupportFragmentManager().findFragmentByTag(MineFragment.class.getName()).getView();
		// The wait is for the server's refusal text to appear as the latest toast.
		waitFor("the refusal", () -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		me.findViewById(R.id.ivHead).performClick();
		// With no profile loaded, the head tap starts nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void logsOutOnlyAfterConfirming() throws Exception {
		View me = me("s1");
		me.findViewById(R.id.mine_goout).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(me.getContext().getString(R.string.mine_logoutmessage), shadowOf(ask).getMessage().toString());
		// The negative button only closes the dialog; the stored user is still s1.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertEquals("s1", new DatabaseImpl(me.getContext()).getUser().getUid());

		me.findViewById(R.id.mine_goout).performClick();
		// Confirming clears the stored user, opens Init2Activity and finishes the current
		// activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(new DatabaseImpl(me.getContext()).getUser());
		assertEquals(".activity.Init2Activity", screen(nextScreen()));
		assertTrue(((Activity) me.getContext()).isFinishing());

		// A fresh start also lands on Init2Activity, because no user is stored any more.
		assertEquals(".activity.Init2Activity", screen(start()));
	}
}
