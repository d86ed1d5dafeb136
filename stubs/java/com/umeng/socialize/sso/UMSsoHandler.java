// Stand-in for Umeng social's com.umeng.socialize.sso.UMSsoHandler: the type the app forwards activity results to.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {

	public abstract void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
