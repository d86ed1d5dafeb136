/*
 * Runs the email/password login screen, the forgot-password popup and QQ/Sina third-party login.
 * Both field watchers share one listener that copies the text into the email and password fields,
 * toggles the clear icons and enables the login button only when both values match their patterns.
 * The login button runs LoginTask, which reads those fields. Third-party login runs
 * isExitThirdAuth after the Umeng callback. Every successful response stores the user, then closes
 * all activities through UiCommon and opens screen 1.
 */
package com.calviren.dc.activity.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.ExActivity;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.UmengUser;
import com.calviren.dc.beans.User;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.utils.SharedPreferencesUtils;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.UmengUtil;
import com.calviren.dc.utils.UmengUtil.UmengListener;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.MyTextWatcher;
import com.calviren.dc.widget.MyTextWatcher.WatchListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 登录页面
 */
public class LoginActivity extends ExActivity implements OnFocusChangeListener, OnClickListener {
	private LinearLayout llEmail,llPassword,llHeader;
	private ImageView ivDel1,ivDel2;
	private EditText edtEmail,edtPassword,edtResetEmail;
	private TextView btnLogin;
	private String email,password;
	private Pattern emailPattern,pwdPattern;
	/**
	 * Read from the "type" extra in initData. 0 shows the back arrow on the left; any other value
	 * shows the close button on the right. onKeyDown adds the slide-out exit only for exactly 1.
	 */
	private int type=0;	//区分打开页面
	private PopupWindow forgetPwdWindow;
	private UmengUtil umengUtil;
	/**
	 * Set to "01" (QQ) or "02" (Sina) in onClick before the Umeng login starts. isExitThirdAuth
	 * reads it later to pass on when code 23001 is returned.
	 */
	private String source;
	//友盟获取对象
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	/**
	 * Shared by the email and password watchers, so every edit to either field revalidates both.
	 */
	MyTextWatcher.WatchListener watchListener=new WatchListener() {
		
		@Override
		public void onChanged() {
			
		}

		@Override
		public void afterChanged(Editable e) {
			// These fields are the only input LoginTask sends, so they must track the EditTexts.
			email=edtEmail.getText().toString();
			password=edtPassword.getText().toString();
			
			// A clear icon shows only for a non-empty field that has focus. Example: text typed in
			// the email box while the password box holds text shows ivDel1 and hides ivDel2.
			if(!"".equals(email) && edtEmail.isFocused()){
				ivDel1.setVisibility(View.VISIBLE);
			 }else{
				 ivDel1.setVisibility(View.GONE);
			 }
			 if(!"".equals(password)&& edtPassword.isFocused()){
				 ivDel2.setVisibility(View.VISIBLE);
			 }else{
				 ivDel2.setVisibility(View.GONE);
			 }
			Matcher emailMatcher = emailPattern.matcher(email);
			Matcher pwdMatcher =pwdPattern.matcher(password);
			if(!TextUtils.isEmpty(email) && emailMatcher.matches() && !TextUtils.isEmpty(password) && pwdMatcher.matches()){
				btnLogin.setEnabled(true);
			}else{
				btnLogin.setEnabled(false);
			}
		}
	};
	UmengListener umengListener=new UmengListener() {
		
		@Override
		public void loginSuccess(UmengUser user) {
			// Umeng has returned the third-party account; the server is asked whether it is
			// already bound to a user.
			new isExitThirdAuth(LoginActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initData();
		setupView();
	}
	
	private void initData(){
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		if(bundle!=null){
			// getInt returns 0 when the key is absent, so a bundle without "type" behaves like the
			// default.
			type=bundle.getInt("type");
		}
	
		emailPattern=Pattern.compile("^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
		// The password must be 6 to 16 ASCII letters or digits, with no symbols allowed.
		pwdPattern=Pattern.compile("^[A-Za-z0-9]{6,16}$");
		// The listener must be set before any third-party login starts, or the success callback
		// has nowhere to go.
		umengUtil=new UmengUtil(this);
		umengUtil.setListener(umengListener);
	}
	
	public void setupView(){
		ImageView btnLeft=(ImageView)findViewById(R.id.btnLeft);
		btnLeft.setImageResource(R.drawable.btn_back);
		btnLeft.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageView btnRight=(ImageView)findViewById(R.id.btnRight);
		btnRight.setImageResource(R.drawable.but_delete);
		btnRight.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// Uses the same slide animation as the back-key path in onKeyDown for type 1.
				overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
			}
		});
		if(type==0){
			btnLeft.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.INVISIBLE);
		}else{
			btnLeft.setVisibility(View.INVISIBLE);
			btnRight.setVisibility(View.VISIBLE);
		}
		
		TextView tvTitle=(TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.login);
		llEmail=(LinearLayout)findViewById(R.id.llEmail);
		edtEmail=(EditText)findViewById(R.id.edtEmail);
		llPassword=(LinearLayout)findViewById(R.id.llPassword);
		edtPassword=(EditText)findViewById(R.id.edtPassword);
		ivDel1=(ImageView)findViewById(R.id.ivDel1);
		ivDel2=(ImageView)findViewById(R.id.ivDel2);
		btnLogin=(TextView)findViewById(R.id.btnLogin);
		llHeader=(LinearLayout)findViewById(R.id.llHeader);
		
		TextView tvForget=(TextView)findViewById(R.id.tvForget);
		tvForget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);	//下划线
		
		// The password watcher's 16 matches the upper bound of pwdPattern.
		MyTextWatcher emailWatcher=new MyTextWatcher(edtEmail,50);
		emailWatcher.setListener(watchListener);
		edtEmail.addTextChangedListener(emailWatcher);
		MyTextWatcher passwordWatcher=new MyTextWatcher(edtPassword,16);
		passwordWatcher.setListener(watchListener);
		edtPassword.addTextChangedListener(passwordWatcher);
		
		ivDel1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edtEmail.setText("");
				// setText("") fires the watcher, which also clears the field. The field is set
				// again here to empty directly.
				email="";
			}
		});
		ivDel2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edtPassword.setText("");
				password="";
			}
		});
		
		btnLogin.setOnClickListener(this);
		tvForget.setOnClickListener(this);
		findViewById(R.id.tvRegist).setOnClickListener(this);
		findViewById(R.id.ivQQ).setOnClickListener(this);
		findViewById(R.id.ivSina).setOnClickListener(this);
		edtEmail.setOnFocusChangeListener(this);
		edtPassword.setOnFocusChangeListener(this);
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onPause(){
		super.onPause();
	}
	class LoginTask extends LoadingDialog<Void, AllResponse>{
	
		
		/**
		 * The dialogMsg and errorMsg string resources are passed through, along with two flags, to
		 * LoadingDialog.
		 */
		public LoginTask(Context context, int dialogMsg,int errorMsg) {
			super(context, dialogMsg, errorMsg,true, false);
		}
		@Override
		public AllResponse doInBackground(Void... params) {
			// Runs off the UI thread and uses the email and password last captured by the watcher.
			return GetApi.login(email, password);
		}

		@Override
		public void doStuffWithResult(AllResponse response) {
			// Code 1 means success. Any other code shows the server message, if there is one, and
			// the screen stays open.
			if(response.getCode()==1){
				SharedPreferencesUtils preferences=new SharedPreferencesUtils(LoginActivity.this);
				User user=response.getEData(User.class);
				// A success response without a user body does nothing visible.
				if(user!=null){
					preferences.setUID(user.getUid());
					Database database=new DatabaseImpl(LoginActivity.this);
					database.addUser(user);
					UiCommon.user=user;
					// All tracked activities are closed before screen 1 opens, so this login
					// screen is not left in the back stack.
					UiCommon.INSTANCE.finishALL();
					UiCommon.INSTANCE.showActivity(1, null);
				}
			}else{
				if(!TextUtils.isEmpty(response.getMsg())){
					UiCommon.INSTANCE.showTip(response.getMsg());
				}
			}
		}
	}
	
	public void closeWindow(){
		if (forgetPwdWindow != null) {
			forgetPwdWindow.dismiss();
		}
	}
	/**
	 * Builds the popup on the first call only. Later calls reuse the same window and EditText, so
	 * text typed before is still there.
	 */
	public void showPopupWindow(View parentView){
		if (forgetPwdWindow == null) {
			LinearLayout layout=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.forget_pwd, null);
			edtResetEmail=(EditText)layout.findViewById(R.id.edtEmail);
			layout.findViewById(R.id.tvCancl).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					forgetPwdWindow.dismiss();
				}
			});
			layout.findViewById(R.id.tvReset).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String temp=edtResetEmail.getText().toString();
					Matcher emailMatcher=emailPattern.matcher(temp);
					// The reset email is checked with the same pattern as the login field. An
					// invalid address shows a tip, and no request is sent.
					if(emailMatcher.matches()){
						new ResetPwdTask(LoginActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp);
					} else {
						UiCommon.INSTANCE.showTip(getString(R.string.calviren14));
					}
				}
			});
			forgetPwdWindow=new PopupWindow(this);
			forgetPwdWindow.setBackgroundDrawable(new BitmapDrawable());
			forgetPwdWindow.setWidth(LayoutParams.MATCH_PARENT);
			// The height is fixed at 175dp converted to pixels, and the layout is drawn inside
			// that height.
			forgetPwdWindow.setHeight(UiCommon.INSTANCE.convertDip2Pixel(175));
			forgetPwdWindow.setFocusable(true);
			forgetPwdWindow.setContentView(layout);
			forgetPwdWindow.setAnimationStyle(R.style.dialoganimstyle);
			forgetPwdWindow.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss() {
				}
			});
		}
		// Shown below the header view, offset 15dp down.
		forgetPwdWindow.showAsDropDown(parentView,0,UiCommon.INSTANCE.convertDip2Pixel(15));
	}
	class ResetPwdTask extends LoadingDialog<String, AllResponse>{
		

		public ResetPwdTask(Context context) {
			super(context, false, true);
		}

		@Override
		public AllResponse doInBackground(String... params) {
			String email=params[0];
			return GetApi.forgetPwd(email);
		}

		@Override
		public void doStuffWithResult(AllResponse response) {
			// The popup closes only on success, so after a failure the user can correct the
			// address and retry.
			if(response.getCode()==1){
				if(forgetPwdWindow!=null){
					forgetPwdWindow.dismiss();
				}
				UiCommon.INSTANCE.showTip(response.getMsg());
			}else{
				if(!TextUtils.isEmpty(response.getMsg())){
					UiCommon.INSTANCE.showTip(response.getMsg());
				}
			}
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.edtEmail:
			// The current text is read here rather than from the email field, so the check also
			// works before any edit has fired the watcher.
			String temp=edtEmail.getText().toString();
			Matcher emailMatcher=emailPattern.matcher(temp);
			if(hasFocus){
				llEmail.setBackgroundResource(R.color.a_1);
			}else{
				// Losing focus with empty or invalid text marks the row with rectangle_x. Valid
				// text leaves the background unchanged.
				if(TextUtils.isEmpty(temp) || !emailMatcher.matches()){
					llEmail.setBackgroundResource(R.drawable.rectangle_x);
				}
			}
			// Every focus change on the email box resets the password row's background.
			llPassword.setBackgroundResource(R.color.a_1);
			if(!"".equals(temp) && edtEmail.isFocused()){
				ivDel1.setVisibility(View.VISIBLE);
			 }else{
				 ivDel1.setVisibility(View.GONE);
			 }
			break;
		case R.id.edtPassword:
			String temp2=edtPassword.getText().toString();
			Matcher pwdMatcher=pwdPattern.matcher(temp2);
			if(hasFocus){
				llPassword.setBackgroundResource(R.color.a_1);
			} else {
				if(TextUtils.isEmpty(temp2) || !pwdMatcher.matches()){
					llPassword.setBackgroundResource(R.drawable.rectangle_x);
				}
			}
			if(!"".equals(temp2)&&edtPassword.isFocused()){
				 ivDel2.setVisibility(View.VISIBLE);
			 }else{
				 ivDel2.setVisibility(View.GONE);
			 }
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
			// Clicks are possible only while the watcher has enabled the button, so the task
			// starts with values that passed both patterns.
			new LoginTask(this, R.string.loading,R.string.load_fail).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case R.id.tvForget:
			showPopupWindow(llHeader);
			break;
		case R.id.tvRegist:
			UiCommon.INSTANCE.showActivity(3, null);
			break;
		case R.id.ivSina:
			source="02";
			umengUtil.login(SHARE_MEDIA.SINA);
			break;
		case R.id.ivQQ:
			source="01";
			umengUtil.login(SHARE_MEDIA.QQ);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends the third-party openid, access token and expiry to the server. Success logs the user
	 * in, code 23001 opens screen 31, and any other code shows a tip.
	 */
	class isExitThirdAuth extends LoadingDialog<UmengUser, AllResponse>{
		
		private UmengUser user;
		
		public isExitThirdAuth(Context context) {
			super(context, false, true);
		}
		@Override
		public AllResponse doInBackground(UmengUser... params) {
			// The account is kept in a field because doStuffWithResult needs it for the 23001
			// branch.
			user=params[0];
			return GetApi.isExitThirdAuth(user.getOpenid(), user.getAccesstoken(), user.getExpiresin());
		}
		@Override
		public void doStuffWithResult(AllResponse response) {
			if(response.getCode()==1){
				SharedPreferencesUtils preferences=new SharedPreferencesUtils(LoginActivity.this);
				User user=response.getEData(User.class);
				// Unlike LoginTask, this also requires a non-empty uid before logging in.
				if(user!=null && !TextUtils.isEmpty(user.getUid())){
					preferences.setUID(user.getUid());
					Database database=new DatabaseImpl(LoginActivity.this);
					database.addUser(user);
					UiCommon.user=user;
					UiCommon.INSTANCE.finishALL();
					UiCommon.INSTANCE.showActivity(1, null);
				}
			}else if(response.getCode()==23001){
				// The local User above exists only inside the first branch, so the user put here
				// is the UmengUser field from doInBackground.
				Bundle bundle=new Bundle();
				bundle.putString("source", source);
				bundle.putSerializable("user", user);
				UiCommon.INSTANCE.showActivity(31, bundle);
			}else{
				if(!TextUtils.isEmpty(response.getMsg())){
					UiCommon.INSTANCE.showTip(response.getMsg());
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When UiCommon.processBackKey() returns true, the key is reported as consumed and nothing
		// else happens.
		boolean result=true;
		if(keyCode== KeyEvent.KEYCODE_BACK){
			if(!UiCommon.INSTANCE.processBackKey()){
				if (type==1){
					finish();
					overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
					// Returns false after finishing, so the default back handling does not run a
					// second time.
					result=false;
				}else{
					result = super.onKeyDown(keyCode, event);
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);  

		/**把 SSO 授权结果交给友盟处理 */  
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;  
		if(ssoHandler != null){  
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);  
			Log.d("", "#### ssoHandler.authorizeCallBack");
		}  
	}  
}
