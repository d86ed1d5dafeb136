// Stand-in for Umeng social's com.umeng.socialize.bean.SHARE_MEDIA: the two sign-in platforms the app uses.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, SINA
}
