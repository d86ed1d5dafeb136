/*
 * Signs a user in through the Umeng social SDK and hands the result to a listener. login runs the
 * platform's OAuth; on success it builds a UmengUser from the uid, access token and expiry. It
 * then asks the same platform for profile data in getUserInfo, which fills nickname, head picture
 * and sex and posts the user to the listener on the UI thread. Errors and cancellation are
 * ignored, so the listener hears only about successful authorisations. setListener must be called
 * before an authorisation completes.
 */
package com.calviren.dc.utils;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.calviren.dc.beans.UmengUser;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

/**
 * 类说明：友盟第三方登录(QQ、新浪)：授权后获取用户信息，回调UmengListener
 */
public class UmengUtil {
	private Activity activity;
	private UmengListener listener;
	/**
	 * Shared SDK controller for both OAuth and profile requests.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	public interface UmengListener {
		void loginSuccess(UmengUser user);
	}

	public UmengUtil(Activity activity) {
		this.activity = activity;
	}

	public void setListener(UmengListener listener) {
		this.listener = listener;
	}

	public void login(SHARE_MEDIA platform) {
		mController.doOauthVerify(activity, platform, new UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// 授权成功才有uid
				if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
					UmengUser user = new UmengUser();
					user.setOpenid(value.getString("uid"));
					user.setAccesstoken(value.getString("access_token"));
					user.setExpiresin(value.getString("expires_in"));
					// The profile request reuses the platform that was just authorised.
					getUserInfo(platform, user);
				}
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
			}
		});
	}

	/**
	 * Adds nickname, head picture and sex to the user; without them the user is still passed on.
	 */
	private void getUserInfo(SHARE_MEDIA platform, final UmengUser user) {
		mController.getPlatformInfo(activity, platform, new UMDataListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(int status, Map<String, Object> info) {
				// Only a 200 status with data fills the profile fields; otherwise the user goes on
				// with just the OAuth values.
				if (status == 200 && info != null) {
					user.setNickname((String) info.get("screen_name"));
					user.setHeadpicpath((String) info.get("profile_image_url"));
					// QQ gives "男"/"女", Sina 1/0; the app uses "1" male, "0" female
					String gender = String.valueOf(info.get("gender"));
					// Any other value, including a missing gender read as "null", becomes "0".
					user.setSex("男".equals(gender) || "1".equals(gender) ? "1" : "0");
				}
				// The SDK may call back off the UI thread, so the listener is moved onto it.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.loginSuccess(user);
					}
				});
			}
		});
	}
}
