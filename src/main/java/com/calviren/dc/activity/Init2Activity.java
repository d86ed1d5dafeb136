/*
 * Entry screen offering registration, login, browsing without an account, and QQ or Sina login
 * through UmengUtil. A successful social login starts isExitThirdAuth, which calls
 * GetApi.isExitThirdAuth with the account's openid, token and expiry. Code 1 stores the returned
 * user and restarts on screen 1. Code 23001 forwards the social user and its source to screen 31.
 * Any other code shows the returned message.
 */
package com.calviren.dc.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.UmengUser;
import com.calviren.dc.beans.User;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.utils.SharedPreferencesUtils;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.UmengUtil;
import com.calviren.dc.widget.LoadingDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

public class Init2Activity extends ExActivity implements View.OnClickListener{
	private UmengUtil umengUtil;
	/**
	 * Set just before each social login ("01" for QQ, "02" for Sina) so the result handler can
	 * pass it on.
	 */
	private String source;
	
	/**
	 * The activity results of social sign-in are routed to this service's SSO handlers in
	 * onActivityResult.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init2);
		initData();
		setupView();
	}
	private void initData(){
		umengUtil=new UmengUtil(this);
		umengUtil.setListener(umengListener);
	}
	private void setupView(){
		TextView tvLook=(TextView) findViewById(R.id.tvLook);
		tvLook.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		findViewById(R.id.tvRegist).setOnClickListener(this);
		findViewById(R.id.tvLogin).setOnClickListener(this);
		tvLook.setOnClickListener(this);
		findViewById(R.id.ivQQ).setOnClickListener(this);
		findViewById(R.id.ivSina).setOnClickListener(this);
	}
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.tvRegist://注册
			UiCommon.INSTANCE.showActivity(3, null);
			break;
		case R.id.tvLogin://登录
			UiCommon.INSTANCE.showActivity(2, null);
			break;
		case R.id.tvLook://随便看看
			UiCommon.INSTANCE.showActivity(30, null);
			// Only the browse option closes this screen; register and login leave it on the back
			// stack.
			finish();
			break;
		case R.id.ivSina://新浪
			source="02";
			umengUtil.login(SHARE_MEDIA.SINA);
			break;
		case R.id.ivQQ://QQ
			source="01";
			umengUtil.login(SHARE_MEDIA.QQ);
			break;
		}
	}
	UmengUtil.UmengListener umengListener=new UmengUtil.UmengListener() {
		
		@Override
		public void loginSuccess(UmengUser user) {
			// executeOnExecutor with the thread pool keeps this check from queuing behind other
			// AsyncTasks on the default serial executor.
			new isExitThirdAuth(Init2Activity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user);
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results whose request code has no SSO handler are ignored; the others are passed on so
		// the social SDK can finish authorization.
		UMSsoHandler ssoHandler =  mController.getConfig().getSsoHandler(requestCode);
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);            
			Log.d("",  "#### ssoHandler.authorizeCallBack");       
		}
	}
	class isExitThirdAuth extends LoadingDialog<UmengUser, AllResponse> {
		private UmengUser user;
		public isExitThirdAuth(Context activity) {
			super(activity, false, true);
		}
		@Override
		public AllResponse doInBackground(UmengUser... params) {
			// Kept in a field so doStuffWithResult can forward it to screen 31.
			user=params[0];
			return GetApi.isExitThirdAuth(user.getOpenid(), user.getAccesstoken(), user.getExpiresin());
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			// Code 1 with a non-empty uid stores the uid in preferences, saves the user to the
			// database and in UiCommon.user, then finishes all activities before opening screen 1.
			// A code-1 result without a user or uid does nothing.
			if(result.getCode()==1){
				SharedPreferencesUtils utils=new SharedPreferencesUtils(Init2Activity.this);
				User user=result.getEData(User.class);
				if(user!=null&&!TextUtils.isEmpty(user.getUid())){
					utils.setUID(user.getUid());
					Database db=new DatabaseImpl(Init2Activity.this);
					db.addUser(user);
					UiCommon.user=user;
					UiCommon.INSTANCE.finishALL();
					UiCommon.INSTANCE.showActivity(1, null);
				}
			}else if(result.getCode()==23001){
				Bundle bundle=new Bundle();
				bundle.putString("source", source);
				bundle.putSerializable("user", user);
				UiCommon.INSTANCE.showActivity(31, bundle);
			}else {
				// For other codes, a tip is shown only when the message is non-empty.
				if(!TextUtils.isEmpty(result.getMsg())){
					UiCommon.INSTANCE.showTip(result.getMsg());
				}
			}
		}
		
	}
}
