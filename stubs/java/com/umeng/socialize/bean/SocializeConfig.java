// Stand-in for Umeng social's com.umeng.socialize.bean.SocializeConfig: only getSsoHandler.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	/**
	 * The stand-in never hands sign-in to another app, so no activity result belongs to it: null.
	 */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
