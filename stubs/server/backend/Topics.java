// Part of the backend replacement (see Backend.java): the calls of one area of the app's HTTP server.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Publishing and editing topics; my favourites, my topics and my replies. */
class Topics {

	private static final String[] REPLY_FIELDS = { "commentid", "topicid", "userid", "commenter", "headpicpath",
			"content", "voice", "duration", "image", "commenttime", "isteacher", "level", "evaluateavgscore",
			"studentscount" };

	static void register(Backend b) {
		b.on("publishTopic", r -> {
			JSONObject user = Square.signedIn(b, r);
			JSONObject theme = b.one("themes", "themeid", r.optString("themeid"));
			if (theme == null) {
				throw new Backend.Fail(14, "主题不存在");
			}
			JSONObject teacher = user.optJSONObject("teacherdata");
			String now = Backend.now();
			JSONObject topic = new JSONObject().put("topicid", newId(b, "topics", "topicid", "tp"))
					.put("themeid", theme.getString("themeid"))
					.put("userid", user.getString("uid")).put("username", user.optString("nickname"))
					.put("headpicpath", user.optString("headpicpath")).put("level", user.optString("level"))
					.put("isteacher", "1".equals(user.optString("type")) ? "1" : "0")
					.put("studentscount", teacher == null ? "" : teacher.optString("studentsnum"))
					.put("evaluateavgscore", teacher == null ? "" : teacher.optString("evaluateavgscore"))
					.put("createtime", now).put("latesttime", now).put("commentcount", "0").put("click", "0")
					.put("istop", "0").put("isgood", "0");
			b.list("topics").put(write(topic, r));
			return null;
		});
		b.on("editTopic", r -> {
			JSONObject user = Square.signedIn(b, r);
			JSONObject topic = b.one("topics", "topicid", r.optString("topicid"));
			if (topic == null) {
				throw new Backend.Fail(15, "话题不存在");
			}
			if (!user.getString("uid").equals(topic.optString("userid"))) {
				throw new Backend.Fail(16, "只能编辑自己的话题");
			}
			write(topic, r);
			return null;
		});
		b.on("favoriteTopicList", r -> {
			String uid = Square.signedIn(b, r).getString("uid");
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray favorites = b.list("favorites");
			for (int i = favorites.length() - 1; i >= 0; i--) {
				JSONObject topic = b.one("topics", "topicid", favorites.getJSONObject(i).optString("topicid"));
				if (uid.equals(favorites.getJSONObject(i).optString("uid")) && topic != null) {
					list.add(withTheme(b, topic));
				}
			}
			return page(list, r);
		});
		b.on("getTopicsByUid", r -> {
			String uid = Square.signedIn(b, r).getString("uid");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject topic : newestFirst(b.list("topics"), "createtime")) {
				if (uid.equals(topic.optString("userid"))) {
					list.add(withTheme(b, topic));
				}
			}
			return page(list, r);
		});
		b.on("getReplyList", r -> {
			String uid = Square.signedIn(b, r).getString("uid");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject comment : newestFirst(b.list("comments"), "commenttime")) {
				JSONObject topic = b.one("topics", "topicid", comment.optString("topicid"));
				if (uid.equals(comment.optString("userid")) && topic != null) {
					JSONObject reply = Backend.copy(comment, REPLY_FIELDS).put("title", topic.optString("title"))
							.put("author", topic.optString("username"))
							.put("authorheadpic", topic.optString("headpicpath"));
					JSONObject linked = b.one("comments", "commentid", comment.optString("linkedcommentid"));
					if (linked != null) {
						reply.put("linkedcomment", Backend.copy(linked, REPLY_FIELDS));
					}
					list.add(reply);
				}
			}
			return new JSONObject().put("list", Backend.page(list, r));
		});
	}

	/** Sets the topic's text, voice and picture from the app's request. */
	private static JSONObject write(JSONObject topic, JSONObject r) throws Exception {
		String image = r.optString("image");
		JSONArray images = new JSONArray();
		if (image.length() > 0) {
			images.put(new JSONObject().put("imageurl", image));
		}
		return topic.put("title", r.optString("title")).put("content", r.optString("content"))
				.put("voiceurl", r.optString("voiceurl")).put("duration", r.optString("duration"))
				.put("havevoice", r.optString("voiceurl").length() > 0 ? "1" : "0")
				.put("haveimage", images.length() > 0 ? "1" : "0").put("imagelist", images);
	}

	/** A listed copy of the topic, with the title of its theme. */
	private static JSONObject withTheme(Backend b, JSONObject topic) throws Exception {
		JSONObject theme = b.one("themes", "themeid", topic.optString("themeid"));
		String name = theme == null ? "" : theme.optString("title");
		return new JSONObject(topic.toString()).put("themename", name).put("themetitle", name);
	}

	/** The request's page of the list, with the list's size. */
	private static JSONObject page(List<JSONObject> list, JSONObject r) throws Exception {
		return new JSONObject().put("count", list.size()).put("list", Backend.page(list, r));
	}

	/** The entries by their time, newest first; of equal times the later stored first. */
	private static List<JSONObject> newestFirst(JSONArray array, String timeKey) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = array.length() - 1; i >= 0; i--) {
			list.add(array.getJSONObject(i));
		}
		list.sort((x, y) -> y.optString(timeKey).compareTo(x.optString(timeKey)));
		return list;
	}

	/** prefix plus the first number from the list's size up that no entry under key has as its id. */
	private static String newId(Backend b, String key, String field, String prefix) throws Exception {
		int n = b.list(key).length() + 1;
		while (b.one(key, field, prefix + n) != null) {
			n++;
		}
		return prefix + n;
	}
}
