// Part of the backend replacement (see Backend.java): the calls of one area of the app's HTTP server.
package backend;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Accounts: log in, register, third-party sign-in and binding, profiles, devices. */
class Accounts {

	private static final String[] USER_FIELDS = { "uid", "username", "nickname", "level", "sex", "token", "type",
			"headpicpath", "activetype", "idlestatus" };

	static void register(Backend b) {
		b.on("login", r -> {
			JSONObject user = b.one("users", "email", r.optString("email"));
			if (user == null || !user.getString("password").equals(r.optString("password"))) {
				throw new Backend.Fail(2, "邮箱或密码错误");
			}
			return signIn(user);
		});
		b.on("forgetPwd", r -> {
			if (b.one("users", "email", r.optString("email")) == null) {
				throw new Backend.Fail(3, "该邮箱尚未注册");
			}
			b.list("resetMails").put(r.optString("email"));
			return new Backend.Msg("重置密码的邮件已发送到您的邮箱");
		});
		b.on("regist", r -> {
			if (b.one("users", "email", r.optString("email")) != null) {
				throw new Backend.Fail(4, "该邮箱已注册");
			}
			return signIn(create(b, r.optString("email"), r.optString("password"), r.optString("nickname"),
					r.optString("headpicpath"), "1"));
		});
		b.on("isExitThirdAuth", r -> {
			JSONObject user = b.one("users", "openid", r.optString("openid"));
			if (user == null) {
				throw new Backend.Fail(23001, "该账号尚未绑定");
			}
			return signIn(user);
		});
		b.on("bindUserAuthInfo", r -> {
			JSONObject user = b.one("users", "email", r.optString("email"));
			if (user == null) {
				user = create(b, r.optString("email"), r.optString("password"), r.optString("nickname"),
						r.optString("headpicpath"), r.optString("sex"));
			} else if (!user.getString("password").equals(r.optString("password"))) {
				throw new Backend.Fail(2, "邮箱或密码错误");
			}
			user.put("openid", r.optString("openid")).put("source", r.optString("source"));
			return signIn(user);
		});
		b.on("getMineInfo", r -> {
			JSONObject user = b.one("users", "uid", r.optString("userid"));
			if (user == null) {
				throw new Backend.Fail(5, "用户不存在");
			}
			JSONObject basic = new JSONObject();
			for (String key : new String[] { "uid", "nickname", "headpicpath", "level", "email", "remark",
					"nationality" }) {
				basic.put(key, user.opt(key));
			}
			basic.put("sex", user.optInt("sex")).put("type", user.optInt("type"));
			return new JSONObject().put("basicdata", basic)
					.put("teacherdata", user.has("teacherdata") ? user.get("teacherdata") : new JSONObject());
		});
		b.on("updateUserInfo", r -> {
			JSONObject user = b.one("users", "uid", r.optString("uid"));
			for (String key : new String[] { "headpicpath", "sex", "nationality", "remark", "nickname" }) {
				user.put(key, r.get(key));
			}
			return null;
		});
		b.on("deviceRegist", r -> {
			b.list("devices").put(new JSONObject().put("duid", r.optString("duid")).put("uid", r.optString("uid")));
			return null;
		});
	}

	private static JSONObject create(Backend b, String email, String password, String nickname, String head,
			String sex) throws Exception {
		JSONObject user = new JSONObject().put("uid", "u" + UUID.randomUUID()).put("username", email)
				.put("email", email).put("password", password).put("nickname", nickname).put("headpicpath", head)
				.put("sex", sex).put("level", "0").put("type", "0").put("nationality", "CN")
				.put("token", UUID.randomUUID().toString());
		b.list("users").put(user);
		return user;
	}

	/** The account as the app sees it; its chat account is made on the XMPP server if missing. */
	private static JSONObject signIn(JSONObject user) throws Exception {
		createChatAccounts(Collections.singletonList(user));
		return Backend.copy(user, USER_FIELDS);
	}

	/** Makes each user's chat account (uid, the token as password) on the XMPP server if missing. */
	static void createChatAccounts(List<JSONObject> users) {
		ConnectionConfiguration config = new ConnectionConfiguration(System.getProperty("calviren.xmpp.host", "127.0.0.1"),
				Integer.getInteger("calviren.xmpp.port", 5222), System.getProperty("calviren.xmpp.domain", "localhost"));
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		try {
			connection.connect();
			AccountManager accounts = new AccountManager(connection);
			for (JSONObject user : users) {
				try {
					accounts.createAccount(user.getString("uid"), user.getString("token"));
				} catch (Exception e) {
					// already there
				}
			}
		} catch (Exception e) {
			// no XMPP server running: chat is not used then
		} finally {
			connection.disconnect();
		}
	}
}
