/*
 * Checks the guest square: topics and adverts seeded in backend.data must appear as topic rows and
 * an advert strip. Teacher marks, top marks, voice icons and comment counts are set from each
 * topic's fields. A topic opened as a guest leads to a detail screen with no bottom bar and no
 * collect icon. The helpers topic and advert build small JSON records, which each test adjusts
 * with further puts before the screen starts.
 */
package com.calviren.dc.fragment;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.activity.TopicDetailActivity;
import com.calviren.dc.activity.TouristHomeActivity;
import com.calviren.dc.utils.UiCommon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GuestSquareTest extends AppTest {

	/**
	 * The defaults describe a topic by a non-teacher, not on top, with no comments and no images;
	 * the user string serves as both id and name, and the content repeats the title.
	 */
	private static JSONObject topic(String id, String user, String title) throws Exception {
		return new JSONObject().put("topicid", id).put("userid", user).put("username", user).put("title", title)
				.put("content", title).put("isteacher", "0").put("istop", "0").put("commentcount", "0")
				.put("imagelist", new JSONArray());
	}

	private static JSONObject advert(String topicid) throws Exception {
		return new JSONObject().put("image", "").put("topicid", topicid).put("weburl", "");
	}

	@Test
	public void guestReadsTopicsAndAdvertsAndOpensATopicReadOnly() throws Exception {
		// Two adverts here must give two children in llCircleList; with one advert, the last test
		// expects that strip gone.
		backend.data.put("adverts", new JSONArray().put(advert("g1")).put(advert("g2")));
		backend.data.put("topics", new JSONArray()
				.put(topic("g1", "Mei", "\\u4f60\\u597d").put("commentcount", "2"))
				.put(topic("g2", "Lin", "Tones").put("isteacher", "1").put("level", "3")
						.put("evaluateavgscore", "4.7").put("istop", "1").put("voiceurl", "http://files.cdn.example/v")));
		TouristHomeActivity home = lookAround();
		home.findViewById(R.id.llRight).performClick();
		ViewGroup topics = (ViewGroup) home.findViewById(R.id.llTopicList);
		View adverts = home.findViewById(R.id.relAdvert);
		waitFor("topics and adverts", () -> topics.getChildCount() == 2 && adverts.getVisibility() == View.VISIBLE);
		assertEquals(2, ((ViewGroup) home.findViewById(R.id.llCircleList)).getChildCount());

		View mei = topics.getChildAt(0);
		assertEquals("Mei", text(mei, R.id.tvName));
		assertEquals("你好", text(mei, R.id.tvContent));
		assertEquals(home.getString(R.string.calviren19, "2"), text(mei, R.id.tvCommentNum));
		assertEquals(View.GONE, mei.findViewById(R.id.llTeacher).getVisibility());
		assertEquals(View.GONE, mei.findViewById(R.id.ivRe).getVisibility());
		View lin = topics.getChildAt(1);
		assertEquals(View.VISIBLE, lin.findViewById(R.id.ivHat).getVisibility());
		assertEquals("Lv3", text(lin, R.id.tvLV));
		// An average score of 4.7 must show as 4.5 on the rating bar, not as the exact value.
		assertEquals(4.5f, ((RatingBar) lin.findViewById(R.id.rbScore)).getRating(), 0);
		assertEquals(View.VISIBLE, lin.findViewById(R.id.ivRe).getVisibility());
		assertEquals(View.VISIBLE, lin.findViewById(R.id.ivYuyin).getVisibility());

		mei.performClick();
		Intent intent = nextScreen();
		assertEquals(TopicDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("g1", intent.getStringExtra("topicid"));
		// The topic opens with type 0, and the detail screen then hides its bottom bar and collect
		// icon.
		assertEquals(0, intent.getIntExtra("type", -1));
		TopicDetailActivity detail = open(intent);
		TextView content = (TextView) detail.findViewById(R.id.tvContent);
		waitFor("the topic", () -> content.getText().toString().equals("你好"));
		assertEquals(View.GONE, detail.findViewById(R.id.llBottom).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.ivCollection).getVisibility());
	}

	@Test
	public void aTopicWithATagImageShowsItsTitleUnescaped() throws Exception {
		backend.data.put("topics", new JSONArray().put(topic("g1", "Mei", "\\u4f60\\u597d")
				.put("tagurl", UiCommon.IMAGE_HOST + "placeholder.png")));
		ViewGroup topics = (ViewGroup) lookAround().findViewById(R.id.llTopicList);
		waitFor("the title after the tag image", () -> topics.getChildCount() == 1
				&& " 你好".equals(text(topics.getChildAt(0), R.id.tvContent)));
	}

	@Test
	public void pullingDownReloadsTopicsWithoutDoublingAndOneAdvertHasNoDots() throws Exception {
		backend.data.put("adverts", new JSONArray().put(advert("g1")));
		backend.data.put("topics", new JSONArray().put(topic("g1", "Mei", "Hi")));
		TouristHomeActivity home = lookAround();
		ViewGroup topics = (ViewGroup) home.findViewById(R.id.llTopicList);
		View adverts = home.findViewById(R.id.relAdvert);
		waitFor("the topic and advert", () -> topics.getChildCount() == 1 && adverts.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, home.findViewById(R.id.llCircleList).getVisibility());

		// A second topic is added on the backend after the first load; after the pull the list
		// must hold 2 rows, not 3, so the reload replaces the rows instead of appending.
		backend.data.getJSONArray("topics").put(topic("g2", "Lin", "New"));
		pull(home.findViewById(R.id.pull_refresh_scrollview), 2000);
		waitFor("the new topic", () -> topics.getChildCount() == 2);
		assertEquals("New", text(topics.getChildAt(1), R.id.tvContent));
	}
}
