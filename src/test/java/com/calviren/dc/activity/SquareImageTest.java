/*
 * Robolectric tests of the picture screens reached from the square. A topic's picture and its
 * comments' pictures open together in one paged gallery that counts "i/n". A list of photo URLs
 * handed to Image2Activity pages the same way. A single picture file zooms with a synthetic
 * two-finger pinch and closes on a tap. Each test drives the app through the SquareAppTest
 * helpers, reads the started Intent, opens it and checks views; the pinch and scale helpers build
 * raw MotionEvents and read the ImageView's matrix.
 */
package com.calviren.dc.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calviren.dc.R;
import com.calviren.dc.utils.UiCommon;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SquareImageTest extends SquareAppTest {

	/**
	 * Reads the tv_index label, which these tests expect as the one-based page over the page
	 * count, e.g. "2/3".
	 */
	private static String index(android.app.Activity gallery) {
		return text(gallery, R.id.tv_index);
	}

	@Test
	public void theTopicsAndCommentsPicturesOpenAsOneGalleryCountedIOfN() throws Exception {
		TopicDetailActivity detail = topic("tp1");
		LinearLayout comments = (LinearLayout) detail.findViewById(R.id.llCommentList);
		// Comments load after the screen opens, and the second comment's row must exist before its
		// picture is clicked further down.
		waitFor("the comments", () -> comments.getChildCount() == 2);
		detail.findViewById(R.id.ivPic).performClick();
		Intent intent = nextScreen();
		assertEquals(".activity.ImageActivity", screen(intent));
		String picture = UiCommon.IMAGE_HOST + "placeholder.png";
		// Both entries are the same URL: the gallery gets the topic's picture and the second
		// comment's picture in one array, topic first.
		assertArrayEquals(new String[] { picture, picture }, intent.getStringArrayExtra("imagelist"));
		ImageActivity gallery = open(intent);
		assertEquals("1/2", index(gallery));
		((ViewPager) gallery.findViewById(R.id.viewPager)).setCurrentItem(1);
		assertEquals("2/2", index(gallery));

		// The second comment's picture opens the same two-picture gallery but starts at position
		// 1, so it reads "2/2" at once.
		comments.getChildAt(1).findViewById(R.id.ivPic).performClick();
		ImageActivity second = open(nextScreen());
		assertEquals("2/2", index(second));
		assertEquals(1, ((ViewPager) second.findViewById(R.id.viewPager)).getCurrentItem());
		((ViewPager) second.findViewById(R.id.viewPager)).getChildAt(0).performClick();
		// The click on page 0's own view just above must finish the gallery.
		assertTrue(second.isFinishing());
	}

	@Test
	public void theTeachersPhotosPageWithTheirPlace() throws Exception {
		home("t1");
		Bundle bundle = new Bundle();
		bundle.putStringArray("imagelist", new String[] { "http://images.cdn.example/a.jpg",
				"http://images.cdn.example/b.jpg", "http://images.cdn.example/c.jpg" });
		bundle.putInt("index", 0);
		// The test expects screen code 25 to start Image2Activity with the URL list and starting
		// index 0.
		UiCommon.INSTANCE.showActivity(25, bundle);
		Image2Activity photos = open(nextScreen());
		assertEquals("1/3", index(photos));
		((ViewPager) photos.findViewById(R.id.viewPager)).setCurrentItem(2);
		// setCurrentItem(2) on three pages moves the label to the last one, "3/3".
		assertEquals("3/3", index(photos));
	}

	@Test
	public void onePictureZoomsWithTwoFingersAndATapClosesIt() throws Exception {
		home("t1");
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 200×100 blank PNG in the cache dir gives the browser a local file path to load.
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bundle bundle = new Bundle();
		bundle.putString("img_url", file.getPath());
		bundle.putInt("type", 0);
		UiCommon.INSTANCE.showActivity(19, bundle);
		ImageBrowserActivity browser = open(nextScreen());
		ImageView picture = (ImageView) browser.findViewById(R.id.iv_pic);
		// Runs pending main-thread work so any layout and matrix setup is done before the fitted
		// scale is read.
		shadowOf(Looper.getMainLooper()).idle();
		float fit = scale(picture);
		pinch(picture, 180, 310);
		// A finger gap growing from 180 to 310 px must raise the horizontal scale to more than 1.3
		// times the fitted one.
		assertTrue(scale(picture) > fit * 1.3f);

		long t = SystemClock.uptimeMillis();
		float x = picture.getWidth() / 2f, y = picture.getHeight() / 2f;
		// A single tap at the centre: down, then up 50 ms later, and no second tap.
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Moving the clock past the double-tap timeout lets any handling that waits to rule out a
		// second tap run before the finish is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
		assertTrue(browser.isFinishing());
	}

	/**
	 * Returns the X scale of the view's current image matrix; a picture drawn at twice its pixel
	 * width gives 2.0.
	 */
	private static float scale(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Two fingers moving apart from a gap of `from` to `to` pixels around the view's centre (zoom starts past ~170 px). */
	private static void pinch(View view, float from, float to) {
		// Both fingers sit on the horizontal line through the centre, one on each side of it at
		// the same distance.
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		// props[0] keeps the default id 0, so the two pointers carry ids 0 and 1.
		props[1].id = 1;
		long t = SystemClock.uptimeMillis();
		for (int step = 0; step <= 10; step++) {
			// Eleven steps move the gap linearly; with 180→310, step 0 gives half 90, step 5 gives
			// 122.5 and step 10 gives 155.
			float half = (from + (to - from) * step / 10) / 2;
			MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			coords[0].x = cx - half;
			coords[0].y = cy;
			coords[1].x = cx + half;
			coords[1].y = cy;
			if (step == 0) {
				// Step 0 opens the gesture: the first pointer goes down alone, then pointer index
				// 1 goes down, both at time t.
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
						2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
			} else {
				// Moves at t+20 to t+200 ms carry both pointers at the new gap.
				view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
			}
			if (step == 10) {
				// After the last move, pointer 1 lifts at t+220 and the first at t+240, which
				// closes the gesture.
				view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
						2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
				view.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
			}
		}
	}
}
