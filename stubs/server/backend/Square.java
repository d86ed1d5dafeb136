// Part of the backend replacement (see Backend.java): the calls of one area of the app's HTTP server.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/** The square: themes, adverts, topics and their comments, favourites. */
class Square {

	static void register(Backend b) {
		// Themes with the number of topics posted in each today, and the topic that was commented last.
		b.on("getThemeList", r -> {
			String today = Backend.now().substring(0, 10);
			JSONArray themes = new JSONArray();
			for (JSONObject theme : b.where("themes", null, null)) {
				int count = 0;
				for (JSONObject topic : b.where("topics", "themeid", theme.getString("themeid"))) {
					if (topic.optString("createtime").startsWith(today)) {
						count++;
					}
				}
				themes.put(new JSONObject(theme.toString()).put("todaycount", String.valueOf(count)));
			}
			JSONObject newdata = new JSONObject();
			JSONObject last = null;
			for (JSONObject comment : b.where("comments", null, null)) {
				if (last == null || comment.getString("commenttime").compareTo(last.getString("commenttime")) >= 0) {
					last = comment;
				}
			}
			JSONObject topic = last == null ? null : b.one("topics", "topicid", last.getString("topicid"));
			if (topic != null) {
				newdata.put("topicid", topic.get("topicid")).put("title", topic.get("title"))
						.put("userid", topic.get("userid"));
			}
			return new JSONObject().put("list", themes).put("newdata", newdata);
		});
		b.on("getAdvertInfo", r -> new JSONObject().put("list", b.list("adverts")));
		// Pinned topics first, then the most recently active.
		b.on("getTopicList", r -> {
			List<JSONObject> topics = b.where("topics", "themeid", r.optString("themeid"));
			topics.sort((x, y) -> {
				int top = y.optString("istop").compareTo(x.optString("istop"));
				return top != 0 ? top : y.optString("latesttime").compareTo(x.optString("latesttime"));
			});
			return new JSONObject().put("list", Backend.page(topics, r));
		});
		b.on("getTopicById", r -> {
			JSONObject topic = topic(b, r);
			JSONObject answer = new JSONObject(topic.toString());
			JSONObject theme = b.one("themes", "themeid", topic.optString("themeid"));
			if (theme != null) {
				answer.put("themetitle", theme.get("title")).put("type", theme.get("type"));
			}
			JSONObject user = b.one("users", "uid", r.optString("uid"));
			boolean favorite = user != null && user.optString("token").equals(r.optString("token"))
					&& favorite(b, user.getString("uid"), topic.getString("topicid")) != null;
			return answer.put("isfavorite", favorite ? "1" : "0");
		});
		// Oldest first; a reply carries the comment it quotes.
		b.on("getTopicComments", r -> {
			List<JSONObject> comments = b.where("comments", "topicid", r.optString("topicid"));
			comments.sort((x, y) -> x.optString("commenttime").compareTo(y.optString("commenttime")));
			JSONArray list = Backend.page(comments, r);
			for (int i = 0; i < list.length(); i++) {
				JSONObject comment = new JSONObject(list.getJSONObject(i).toString());
				JSONObject linked = b.one("comments", "commentid", comment.optString("linkedcommentid"));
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
			for (JSONObject comment : b.where("comments", null, null)) {
				id = Math.max(id, Integer.parseInt(comment.getString("commentid").substring(1)));
			}
			JSONObject teacher = user.optJSONObject("teacherdata");
			String time = Backend.now();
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
			b.remove("favorites", favorite(b, user.getString("uid"), r.optString("topicid")));
			return null;
		});
		// Deletes the user's own topic, with its comments and the favourites that point to it.
		b.on("deleteTopic2", r -> {
			JSONObject user = signedIn(b, r);
			JSONObject topic = topic(b, r);
			if (!topic.getString("userid").equals(user.getString("uid"))) {
				throw new Backend.Fail(13, "只能删除自己的话题");
			}
			b.remove("topics", topic);
			for (String key : new String[] { "comments", "favorites" }) {
				for (JSONObject row : b.where(key, "topicid", topic.getString("topicid"))) {
					b.remove(key, row);
				}
			}
			return null;
		});
	}

	/** The account whose uid and token the request carries. */
	static JSONObject signedIn(Backend b, JSONObject r) throws Exception {
		JSONObject user = b.one("users", "uid", r.optString("uid"));
		if (user == null || !user.optString("token").equals(r.optString("token"))) {
			throw new Backend.Fail(10, "请先登录");
		}
		return user;
	}

	private static JSONObject topic(Backend b, JSONObject r) throws Exception {
		JSONObject topic = b.one("topics", "topicid", r.optString("topicid"));
		if (topic == null) {
			throw new Backend.Fail(11, "话题不存在");
		}
		return topic;
	}

	private static JSONObject favorite(Backend b, String uid, String topicid) throws Exception {
		for (JSONObject row : b.where("favorites", "uid", uid)) {
			if (row.optString("topicid").equals(topicid)) {
				return row;
			}
		}
		return null;
	}
}
