// Part of the backend replacement (see Backend.java): the calls of one area of the app's HTTP server.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/** Guest mode: the recommended teachers and the topics shown to visitors. */
class Guest {

	private static final String[] TEACHER_FIELDS = { "uid", "nickname", "background", "level", "school",
			"studentsnum", "seniority", "remark", "tag", "headpicpath" };

	static void register(Backend b) {
		b.on("getVisitorTeachers", r -> {
			JSONArray users = b.list("users");
			JSONArray teachers = new JSONArray();
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.getJSONObject(i);
				if (!"1".equals(user.optString("type"))) {
					continue;
				}
				JSONObject data = user.optJSONObject("teacherdata");
				JSONObject teacher = new JSONObject();
				for (String key : TEACHER_FIELDS) {
					// a teacher's own field first, else the one in its teacher data
					teacher.put(key, user.has(key) || data == null ? user.opt(key) : data.opt(key));
				}
				teachers.put(teacher);
			}
			return new JSONObject().put("list", teachers);
		});
		b.on("getTopicsByVisitor", r -> new JSONObject().put("list", b.list("topics")));
	}
}
