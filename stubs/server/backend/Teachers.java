// Part of the backend replacement (see Backend.java): the calls of one area of the app's HTTP server.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Teachers: direction tags, teacher lists, evaluations. */
class Teachers {

	/** What a teacher row shows (the Teacher bean), taken from the teacher's account. */
	private static final String[] TEACHER_FIELDS = { "uid", "nickname", "headpicpath", "level", "roletype",
			"idlestatus", "onlinestatus", "seniority", "isbusy", "icon", "spelist", "aptlist" };

	static void register(Backend b) {
		b.on("getTeachingDirectionSort", r -> new JSONObject().put("list", sorted(b.list("tags"))));
		b.on("getTeacherLoadingList_v1", r -> page(teachers(b, null), r));
		b.on("getTeacherListByCategory_v1", r -> page(teachers(b, r.optString("tdid")), r));
		b.on("getEvaluateList", r -> {
			List<JSONObject> found = new ArrayList<JSONObject>();
			JSONArray evaluations = b.list("evaluations");
			for (int i = 0; i < evaluations.length(); i++) {
				JSONObject evaluation = evaluations.getJSONObject(i);
				if (evaluation.getString("teacherid").equals(r.optString("userid"))) {
					JSONObject student = b.one("users", "uid", evaluation.getString("userid"));
					found.add(new JSONObject().put("evid", evaluation.get("evid"))
							.put("remark", evaluation.get("remark"))
							.put("evaluatetime", evaluation.get("evaluatetime"))
							.put("nickname", student == null ? "" : student.optString("nickname"))
							.put("headpicpath", student == null ? "" : student.optString("headpicpath")));
				}
			}
			// newest first; the times are "yyyy-MM-dd HH:mm:ss", so they sort as text
			found.sort((x, y) -> y.optString("evaluatetime").compareTo(x.optString("evaluatetime")));
			return page(found, r);
		});
	}

	/** The tags (and each one's children) in displayindex order. */
	private static JSONArray sorted(JSONArray tags) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < tags.length(); i++) {
			JSONObject tag = new JSONObject(tags.getJSONObject(i).toString());
			if (tag.has("children")) {
				tag.put("children", sorted(tag.getJSONArray("children")));
			}
			list.add(tag);
		}
		list.sort((x, y) -> Integer.compare(x.optInt("displayindex"), y.optInt("displayindex")));
		return new JSONArray(list);
	}

	/** The teachers' rows, all of them or those teaching in direction tdid. */
	private static List<JSONObject> teachers(Backend b, String tdid) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray users = b.list("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (!"1".equals(user.optString("type"))) {
				continue;
			}
			if (tdid != null && !contains(user.optJSONArray("tdids"), tdid)) {
				continue;
			}
			JSONObject row = new JSONObject();
			for (String key : TEACHER_FIELDS) {
				row.put(key, user.opt(key));
			}
			rows.add(row);
		}
		return rows;
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (value.equals(array.optString(i))) {
				return true;
			}
		}
		return false;
	}

	/** The request's page of items, as {"list": [...]}. */
	private static JSONObject page(List<JSONObject> items, JSONObject r) throws Exception {
		return new JSONObject().put("list", Backend.page(items, r));
	}
}
