/*
 * Builds each request body, sends it through GenApiHashUrl.Http_Post and maps the reply with
 * JsonObjectTools. Each public method except checkUpdate passes its method name and alternating
 * key, value pairs to call. checkUpdate uses post directly and so can return null. Publishing and
 * editing a topic share one field list built by topicFields. The signed-in state is read from
 * UiCommon at the moment each body is built.
 */
package com.calviren.dc.api;

import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.MineInfo;
import com.calviren.dc.beans.Topic;
import com.calviren.dc.utils.JsonObjectTools;
import com.calviren.dc.utils.UiCommon;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

/**
 * The server's calls. Each posts its arguments as one JSON object (with the signed-in user's uid
 * and token and the device id) to apiUrl + "/" + method, and maps the answer to AllResponse.
 * Run them off the UI thread. Titles and contents go Java-escaped, as the screens unescape them.
 */
public final class GetApi {

	/**
	 * No instances: every member is static.
	 */
	private GetApi() {
	}

	/**
	 * Null when no answer arrives, so that the launch screen can offer a retry.
	 */
	private static AllResponse post(String method, Object... keyValues) {
		try {
			JSONObject json = new JSONObject();
			// duid goes into every request, signed in or not; uid and token go in only once
			// UiCommon.user is set.
			json.put("duid", UiCommon.DUID);
			if (UiCommon.user != null) {
				json.put("uid", UiCommon.user.getUid());
				json.put("token", UiCommon.user.getToken());
			}
			// keyValues alternate key and value, so the length must be even and each even slot
			// must be a String. An odd length or a non-String key throws, and the catch turns that
			// into null. A later pair overwrites an earlier one with the same key, including duid,
			// uid and token.
			for (int i = 0; i < keyValues.length; i += 2) {
				// In org.json, putting a null value removes the key, so null arguments are simply
				// left out of the body.
				json.put((String) keyValues[i], keyValues[i + 1]);
			}
			String body = GenApiHashUrl.getInstance().Http_Post("/" + method, json.toString());
			// A null body also gives null, without any mapping.
			return body == null ? null : (AllResponse) JsonObjectTools.mapToObject(body, AllResponse.class);
		} catch (Exception e) {
			// Any exception, whether from building the JSON, the network or the mapping, ends up
			// here as null.
			return null;
		}
	}

	/**
	 * Like post, but a failed call still answers, with code 0, for the screens that read the
	 * result unchecked.
	 */
	private static AllResponse call(String method, Object... keyValues) {
		AllResponse response = post(method, keyValues);
		// The fresh AllResponse has code 0 and null msg and data, so getEData on it returns null.
		return response != null ? response : new AllResponse();
	}

	private static String escape(String text) {
		// escapeJava turns quotes, backslashes, control characters and non-ASCII characters into
		// escapes; for example, a line break becomes a backslash followed by n.
		return StringEscapeUtils.escapeJava(text);
	}

	public static AllResponse checkUpdate() {
		return post("checkUpdate");
	}

	public static AllResponse deviceRegist() {
		return call("deviceRegist");
	}

	public static AllResponse login(String email, String password) {
		return call("login", "email", email, "password", password);
	}

	public static AllResponse forgetPwd(String email) {
		return call("forgetPwd", "email", email);
	}

	public static AllResponse regist(String username, String password, String nickname, String email,
			String headpicpath) {
		return call("regist", "username", username, "password", password, "nickname", nickname, "email",
				email, "headpicpath", headpicpath);
	}

	public static AllResponse isExitThirdAuth(String openid, String accesstoken, String expiresin) {
		return call("isExitThirdAuth", "openid", openid, "accesstoken", accesstoken, "expiresin", expiresin);
	}

	public static AllResponse bindUserAuthInfo(String openid, String accesstoken, String expiresin, String source,
			String email, String password, String headpicpath, String nickname, String useremail, String sex) {
		return call("bindUserAuthInfo", "openid", openid, "accesstoken", accesstoken, "expiresin", expiresin,
				"source", source, "email", email, "password", password, "headpicpath", headpicpath, "nickname",
				nickname, "useremail", useremail, "sex", sex);
	}

	public static AllResponse getMineInfo(String uid, String type) {
		// The argument goes out as userid, so it does not clash with the caller's own uid field
		// that post adds.
		return call("getMineInfo", "userid", uid, "type", type);
	}

	public static AllResponse updateUserInfo(MineInfo mineInfo, String headpicpath, int sex, String nationality,
			String remark, String nickname) {
		// sex is sent as a JSON number; the other values are sent as given.
		return call("updateUserInfo", "userid", mineInfo.getUid(), "headpicpath", headpicpath, "sex", sex,
				"nationality", nationality, "remark", remark, "nickname", nickname);
	}

	public static AllResponse getTeacherListByCategory_v1(String tdid, int sindex, int eindex) {
		// sindex and eindex go out as numbers and pick the page.
		return call("getTeacherListByCategory_v1", "tdid", tdid, "sindex", sindex, "eindex", eindex);
	}

	public static AllResponse getTeacherLoadingList_v1(int sindex, int eindex) {
		return call("getTeacherLoadingList_v1", "sindex", sindex, "eindex", eindex);
	}

	public static AllResponse getTeachingDirectionSort() {
		return call("getTeachingDirectionSort");
	}

	public static AllResponse getVisitorTeachers() {
		return call("getVisitorTeachers");
	}

	public static AllResponse getEvaluateList(String uid, int sindex, int eindex) {
		return call("getEvaluateList", "userid", uid, "sindex", sindex, "eindex", eindex);
	}

	public static AllResponse getAdvertInfo() {
		return call("getAdvertInfo");
	}

	public static AllResponse getThemeList() {
		return call("getThemeList");
	}

	public static AllResponse getTopicList(String themeid, int sindex, int eindex) {
		return call("getTopicList", "themeid", themeid, "sindex", sindex, "eindex", eindex);
	}

	public static AllResponse getTopicsByVisitor() {
		return call("getTopicsByVisitor");
	}

	public static AllResponse getTopicsByUid(int sindex, int eindex) {
		return call("getTopicsByUid", "sindex", sindex, "eindex", eindex);
	}

	public static AllResponse favoriteTopicList(int sindex, int eindex) {
		return call("favoriteTopicList", "sindex", sindex, "eindex", eindex);
	}

	public static AllResponse getReplyList(int sindex, int eindex) {
		return call("getReplyList", "sindex", sindex, "eindex", eindex);
	}

	public static AllResponse getTopicById(String topicid) {
		return call("getTopicById", "topicid", topicid);
	}

	public static AllResponse getTopicComments(String topicid, int sindex, int eindex) {
		return call("getTopicComments", "topicid", topicid, "sindex", sindex, "eindex", eindex);
	}

	public static AllResponse publishComment(String topicid, String linkedcommentid, String content, String voice,
			String duration, String image) {
		return call("publishComment", "topicid", topicid, "linkedcommentid", linkedcommentid, "content",
				escape(content), "voice", voice, "duration", duration, "image", image);
	}

	private static Object[] topicFields(Topic topic) {
		// Only the first image's URL is sent; with no images, the field is an empty string.
		String image = topic.getImagelist() != null && topic.getImagelist().size() > 0
				? topic.getImagelist().get(0).getImageurl() : "";
		// Title and content are escaped like comment content; the other fields go out raw, and a
		// null field drops its key.
		return new Object[] { "topicid", topic.getTopicid(), "themeid", topic.getThemeid(), "title",
				escape(topic.getTitle()), "content", escape(topic.getContent()), "voiceurl", topic.getVoiceurl(),
				"duration", topic.getDuration(), "image", image };
	}

	public static AllResponse publishTopic(Topic topic) {
		// publishTopic and editTopic send the same field list and differ only in the method name.
		return call("publishTopic", topicFields(topic));
	}

	public static AllResponse editTopic(Topic topic) {
		return call("editTopic", topicFields(topic));
	}

	/** Takes the topic out of the user's favourites. */
	public static AllResponse deleteTopic(String topicid) {
		return call("deleteTopic", "topicid", topicid);
	}

	/** Deletes the user's own topic. */
	public static AllResponse deleteTopic2(String topicid) {
		return call("deleteTopic2", "topicid", topicid);
	}

	public static AllResponse addFavoriteTopic(String topicid) {
		return call("addFavoriteTopic", "topicid", topicid);
	}
}
