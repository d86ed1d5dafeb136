package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The square: themes, adverts, topics and their comments, favourites. */
class Square {

	static void register(Backend b) {
		// Themes with the number of topics posted in each today, and the topic that was commented last.
		b.on("getThemeList", r -> {
			String today = now().substring(0, 10);
			JSONArray themes = new JSONArray();
			for (JSONObject theme : all(b, "themes")) {
				int count = 0;
				for (JSONObject topic : where(b, "topics", "themeid", theme.getString("themeid"))) {
					if (topic.optString("createtime").startsWith(today)) {
						count++;
					}
				}
				themes.put(new JSONObject(theme.toString()).put("todaycount", String.valueOf(count)));
			}
			JSONObject newdata = new JSONObject();
			JSONObject last = null;
			for (JSONObject comment : all(b, "comments")) {
				if (last == null || comment.getString("commenttime").compareTo(last.getString("commenttime")) >= 0) {
					last = comment;
				}
			}
			JSONObject topic = last == null ? null : one(b, "topics", "topicid", last.getString("topicid"));
			if (topic != null) {
				newdata.put("topicid", topic.get("topicid")).put("title", topic.get("title"))
						.put("userid", topic.get("userid"));
			}
			return new JSONObject().put("list", themes).put("newdata", newdata);
		});
		b.on("getAdvertInfo", r -> new JSONObject().put("list", b.list("adverts")));
		// Pinned topics first, then the most recently active.
		b.on("getTopicList", r -> {
			List<JSONObject> topics = where(b, "topics", "themeid", r.optString("themeid"));
			topics.sort((x, y) -> {
				int top = y.optString("istop").compareTo(x.optString("istop"));
				return top != 0 ? top : y.optString("latesttime").compareTo(x.optString("latesttime"));
			});
			return new JSONObject().put("list", page(topics, r));
		});
		b.on("getTopicById", r -> {
			JSONObject topic = topic(b, r);
			JSONObject answer = new JSONObject(topic.toString());
			JSONObject theme = one(b, "themes", "themeid", topic.optString("themeid"));
			if (theme != null) {
				answer.put("themetitle", theme.get("title")).put("type", theme.get("type"));
			}
			JSONObject user = Accounts.find(b, "uid", r.optString("uid"));
			boolean favorite = user != null && user.optString("token").equals(r.optString("token"))
					&& favorite(b, user.getString("uid"), topic.getString("topicid")) != null;
			return answer.put("isfavorite", favorite ? "1" : "0");
		});
		// Oldest first; a reply carries the comment it quotes.
		b.on("getTopicComments", r -> {
			List<JSONObject> comments = where(b, "comments", "topicid", r.optString("topicid"));
			comments.sort((x, y) -> x.optString("commenttime").compareTo(y.optString("commenttime")));
			JSONArray list = page(comments, r);
			for (int i = 0; i < list.length(); i++) {
				JSONObject comment = new JSONObject(list.getJSONObject(i).toString());
				JSONObject linked = one(b, "comments", "commentid", comment.optString("linkedcommentid"));
				if (linked != null) {
					comment.put("linkedcomment", linked);
				}
				list.put(i, comment);
			}
			return new JSONObject().put("list", list);
		});
		b.on("publishComment", r -> {
			JSONObject user = signedIn(b, r);
			JSONObject topic = topic(b, r);
			if (r.optString("content").isEmpty() && r.optString("voice").isEmpty() && r.optString("image").isEmpty()) {
				throw new Backend.Fail(12, "评论不能为空");
			}
			int id = 0;
			for (JSONObject comment : all(b, "comments")) {
				id = Math.max(id, Integer.parseInt(comment.getString("commentid").substring(1)));
			}
			JSONObject teacher = user.optJSONObject("teacherdata");
			String time = now();
			JSONObject comment = new JSONObject().put("commentid", "c" + (id + 1)).put("topicid", topic.get("topicid"))
					.put("userid", user.get("uid")).put("commenter", user.opt("nickname"))
					.put("headpicpath", user.opt("headpicpath")).put("content", r.optString("content"))
					.put("voice", r.optString("voice")).put("duration", r.optString("duration", "0"))
					.put("image", r.optString("image")).put("commenttime", time)
					.put("linkedcommentid", r.optString("linkedcommentid"))
					.put("isteacher", "1".equals(user.optString("type")) ? "1" : "0").put("level", user.opt("level"))
					.put("evaluateavgscore", teacher == null ? "" : teacher.optString("evaluateavgscore"))
					.put("studentscount", teacher == null ? "" : teacher.optString("studentsnum"));
			b.list("comments").put(comment);
			topic.put("commentcount", String.valueOf(topic.optInt("commentcount") + 1)).put("latesttime", time);
			return new JSONObject().put("commentid", comment.get("commentid"));
		});
		b.on("addFavoriteTopic", r -> {
			JSONObject user = signedIn(b, r);
			String topicid = topic(b, r).getString("topicid");
			if (favorite(b, user.getString("uid"), topicid) == null) {
				b.list("favorites").put(new JSONObject().put("uid", user.get("uid")).put("topicid", topicid));
			}
			return null;
		});
		// Takes the topic out of the user's favourites.
		b.on("deleteTopic", r -> {
			JSONObject user = signedIn(b, r);
			remove(b, "favorites", favorite(b, user.getString("uid"), r.optString("topicid")));
			return null;
		});
		// Deletes the user's own topic, with its comments and the favourites that point to it.
		b.on("deleteTopic2", r -> {
			JSONObject user = signedIn(b, r);
			JSONObject topic = topic(b, r);
			if (!topic.getString("userid").equals(user.getString("uid"))) {
				throw new Backend.Fail(13, "只能删除自己的话题");
			}
			remove(b, "topics", topic);
			for (String key : new String[] { "comments", "favorites" }) {
				for (JSONObject row : where(b, key, "topicid", topic.getString("topicid"))) {
					remove(b, key, row);
				}
			}
			return null;
		});
	}

	/** The account whose uid and token the request carries. */
	static JSONObject signedIn(Backend b, JSONObject r) throws Exception {
		JSONObject user = Accounts.find(b, "uid", r.optString("uid"));
		if (user == null || !user.optString("token").equals(r.optString("token"))) {
			throw new Backend.Fail(10, "请先登录");
		}
		return user;
	}

	private static JSONObject topic(Backend b, JSONObject r) throws Exception {
		JSONObject topic = one(b, "topics", "topicid", r.optString("topicid"));
		if (topic == null) {
			throw new Backend.Fail(11, "话题不存在");
		}
		return topic;
	}

	private static JSONObject favorite(Backend b, String uid, String topicid) throws Exception {
		for (JSONObject row : where(b, "favorites", "uid", uid)) {
			if (row.optString("topicid").equals(topicid)) {
				return row;
			}
		}
		return null;
	}

	/** Rows sindex (inclusive) to eindex (exclusive). */
	private static JSONArray page(List<JSONObject> rows, JSONObject r) {
		JSONArray page = new JSONArray();
		for (int i = Math.max(0, r.optInt("sindex")); i < Math.min(rows.size(), r.optInt("eindex")); i++) {
			page.put(rows.get(i));
		}
		return page;
	}

	private static List<JSONObject> all(Backend b, String key) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray list = b.list(key);
		for (int i = 0; i < list.length(); i++) {
			rows.add(list.getJSONObject(i));
		}
		return rows;
	}

	private static List<JSONObject> where(Backend b, String key, String field, String value) throws Exception {
		List<JSONObject> rows = all(b, key);
		rows.removeIf(row -> !row.optString(field).equals(value));
		return rows;
	}

	private static JSONObject one(Backend b, String key, String field, String value) throws Exception {
		List<JSONObject> rows = where(b, key, field, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static void remove(Backend b, String key, JSONObject row) throws Exception {
		JSONArray list = b.list(key);
		for (int i = 0; i < list.length(); i++) {
			if (list.get(i) == row) {
				list.remove(i);
				return;
			}
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
