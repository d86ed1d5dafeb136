// Stand-in for Umeng social's com.umeng.socialize.controller.UMServiceFactory.
package com.umeng.socialize.controller;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor) {
		return UMSocialService.INSTANCE;
	}
}
