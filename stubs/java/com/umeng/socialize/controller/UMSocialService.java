// Stand-in for Umeng social's com.umeng.socialize.controller.UMSocialService: signs in the platform's current account (a fixed test identity unless a test sets one with setAccount) and never contacts anything.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class UMSocialService {
	static final UMSocialService INSTANCE = new UMSocialService();

	/** Current account per platform: uid, screen name, gender (as the platform reports it). */
	private static final Map<SHARE_MEDIA, String[]> accounts = new EnumMap<SHARE_MEDIA, String[]>(SHARE_MEDIA.class);
	static {
		accounts.put(SHARE_MEDIA.QQ, new String[] { "qq-test-openid", "QQ测试用户", "男" });
		accounts.put(SHARE_MEDIA.SINA, new String[] { "sina-test-uid", "微博测试用户", "1" });
	}

	private final SocializeConfig config = new SocializeConfig();

	/** For tests: the account that the next sign-in on this platform returns. */
	public static synchronized void setAccount(SHARE_MEDIA platform, String uid, String screenName, String gender) {
		accounts.put(platform, new String[] { uid, screenName, gender });
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void doOauthVerify(Context context, SHARE_MEDIA platform, UMAuthListener listener) {
		String uid = account(platform)[0];
		listener.onStart(platform);
		Bundle value = new Bundle();
		value.putString("uid", uid);
		value.putString("access_token", "token-" + platform.name().toLowerCase() + "-" + uid);
		value.putString("expires_in", "7776000");
		listener.onComplete(value, platform);
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform, UMDataListener listener) {
		String[] account = account(platform);
		listener.onStart();
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("uid", account[0]);
		info.put("screen_name", account[1]);
		info.put("gender", account[2]);
		info.put("profile_image_url", "");
		listener.onComplete(200, info);
	}

	private static synchronized String[] account(SHARE_MEDIA platform) {
		return accounts.get(platform);
	}
}
