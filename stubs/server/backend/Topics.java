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
			JSONObject theme = find(b.list("themes"), "themeid", r.optString("themeid"));
			if (theme == null) {
				throw new Backend.Fail(14, "主题不存在");
			}
			JSONObject teacher = user.optJSONObject("teacherdata");
			String now = Square.now();
			JSONObject topic = new JSONObject().put("topicid", newId(b.list("topics"), "topicid", "tp"))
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
			JSONObject topic = find(b.list("topics"), "topicid", r.optString("topicid"));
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
				JSONObject topic = find(b.list("topics"), "topicid", favorites.getJSONObject(i).optString("topicid"));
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
				JSONObject topic = find(b.list("topics"), "topicid", comment.optString("topicid"));
				if (uid.equals(comment.optString("userid")) && topic != null) {
					JSONObject reply = copy(comment, REPLY_FIELDS).put("title", topic.optString("title"))
							.put("author", topic.optString("username"))
							.put("authorheadpic", topic.optString("headpicpath"));
					JSONObject linked = find(b.list("comments"), "commentid", comment.optString("linkedcommentid"));
					if (linked != null) {
						reply.put("linkedcomment", copy(linked, REPLY_FIELDS));
					}
					list.add(reply);
				}
			}
			return new JSONObject().put("list", page(list, r).get("list"));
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
		JSONObject theme = find(b.list("themes"), "themeid", topic.optString("themeid"));
		String name = theme == null ? "" : theme.optString("title");
		return new JSONObject(topic.toString()).put("themename", name).put("themetitle", name);
	}

	/** Entries sindex (inclusive) to eindex (exclusive) of the list, with the list's size. */
	private static JSONObject page(List<JSONObject> list, JSONObject r) throws Exception {
		JSONArray page = new JSONArray();
		for (int i = Math.max(0, r.optInt("sindex")); i < Math.min(list.size(), r.optInt("eindex")); i++) {
			page.put(list.get(i));
		}
		return new JSONObject().put("count", list.size()).put("list", page);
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

	private static JSONObject copy(JSONObject from, String[] keys) throws Exception {
		JSONObject to = new JSONObject();
		for (String key : keys) {
			to.put(key, from.opt(key));
		}
		return to;
	}

	private static JSONObject find(JSONArray array, String key, String value) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			if (value.length() > 0 && value.equals(array.getJSONObject(i).optString(key))) {
				return array.getJSONObject(i);
			}
		}
		return null;
	}

	/** prefix plus the first number from the list's size up that no entry has as its id. */
	private static String newId(JSONArray array, String key, String prefix) throws Exception {
		int n = array.length() + 1;
		while (find(array, key, prefix + n) != null) {
			n++;
		}
		return prefix + n;
	}
}
