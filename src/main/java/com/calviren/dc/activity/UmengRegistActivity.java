/*
 * Lets a user who signed in through a third-party account bind it to an email and password.
 * initData takes the source and the UmengUser from the intent extras. Text watchers, the agreement
 * checkbox and focus changes all lead into matchEnable or onFocusChange, which keep the delete
 * icons, the error backgrounds and the register button in line with the input. matchEnable also
 * copies the field text into email and password, and the bindUserAuthInfo task sends those along
 * with the third-party user's details. On success the task stores the returned User, closes all
 * screens through UiCommon and opens screen 1.
 */
package com.calviren.dc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.MyTextWatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 联合登录绑定多炼帐号的界面
 * 
 */
public class UmengRegistActivity extends ExActivity implements View.OnClickListener,
		View.OnFocusChangeListener {
	private PopupWindow forgetPwdWindow;
	private EditText edtEmail, edtPassword, edtResetEmail;
	/**
	 * Holds the text last read from the two fields by matchEnable, or emptied by the delete icons;
	 * these are the credentials the bind task sends.
	 */
	private String email, password;
	private TextView btnRegist;
	private Pattern emailPattern, pwdPattern;
	private LinearLayout llEmail, llPassword;
	private RelativeLayout llHeader;
	private CheckBox cbx;
	private ImageView ivDel1, ivDel2;
	/**
	 * The third-party platform name from the "source" extra, passed unchanged to the bind call; it
	 * stays null if the activity was started without extras.
	 */
	private String source;
	/**
	 * The third-party account from the "user" extra; doInBackground reads its fields, so the
	 * activity must be started with this extra.
	 */
	private UmengUser user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.umeng_regist);
		// initData must run first, because every validation callback set up in setupView uses the
		// patterns compiled there.
		initData();
		setupView();
	}

	private void initData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			source = bundle.getString("source");
			user = (UmengUser) bundle.getSerializable("user");
		}
		emailPattern = Pattern
				.compile("^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
		// Accepts 6 to 16 ASCII letters or digits: "abc123" passes, while "abc12" (too short) and
		// "abc_123" (underscore) fail.
		pwdPattern = Pattern.compile("^[A-Za-z0-9]{6,16}$");
	}

	public void setupView() {
		ImageView btnLeft = (ImageView) findViewById(R.id.btnLeft);
		btnLeft.setImageResource(R.drawable.jiantou_left);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.calviren70);// 注册

		llEmail = (LinearLayout) findViewById(R.id.llEmail);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		llPassword = (LinearLayout) findViewById(R.id.llPassword);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		ivDel1 = (ImageView) findViewById(R.id.ivDel1);
		ivDel2 = (ImageView) findViewById(R.id.ivDel2);
		btnRegist = (TextView) findViewById(R.id.btnRegist);// 注册button
		llHeader = (RelativeLayout) findViewById(R.id.llHeader);
		cbx = (CheckBox) findViewById(R.id.cbx);
		// Ticking or unticking the agreement box runs validation again, since the register button
		// depends on it.
		cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				matchEnable();
			}
		});
		findViewById(R.id.tvXieyi).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// AboutActivity opens the same screen number from its agreement link.
				UiCommon.INSTANCE.showActivity(8, null);
			}
		});
		// The 16 passed for the password equals the upper bound of pwdPattern, and both watchers
		// share watchListener.
		final MyTextWatcher emailWatcher = new MyTextWatcher(edtEmail, 50);
		emailWatcher.setListener(watchListener);
		edtEmail.addTextChangedListener(emailWatcher);
		final MyTextWatcher passwordWatcher = new MyTextWatcher(edtPassword, 16);
		passwordWatcher.setListener(watchListener);
		edtPassword.addTextChangedListener(passwordWatcher);
		ivDel1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// setText also fires the watcher, which runs matchEnable again and so disables the
				// register button.
				edtEmail.setText("");
				email = "";
			}
		});
		ivDel2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				edtPassword.setText("");
				password = "";
			}
		});

		btnRegist.setOnClickListener(this);
		edtEmail.setOnFocusChangeListener(this);
		edtPassword.setOnFocusChangeListener(this);

	}

	/**
	 * Only afterChanged does any work, so each edit to either field revalidates the whole form.
	 */
	MyTextWatcher.WatchListener watchListener = new MyTextWatcher.WatchListener() {

		@Override
		public void onChanged() {
		}

		@Override
		public void afterChanged(Editable s) {
			matchEnable();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Reads both fields again into email and password, so the values the bind task sends are the
	 * ones last validated here; each delete icon shows only while its field is focused and not
	 * empty.
	 */
	private void matchEnable() {
		email = edtEmail.getText().toString();
		password = edtPassword.getText().toString();
		if (!"".equals(email) && edtEmail.isFocused()) {
			ivDel1.setVisibility(View.VISIBLE);
		} else {
			ivDel1.setVisibility(View.GONE);
		}
		if (!"".equals(password) && edtPassword.isFocused()) {
			ivDel2.setVisibility(View.VISIBLE);
		} else {
			ivDel2.setVisibility(View.GONE);
		}
		Matcher matcher = emailPattern.matcher(email);
		Matcher matcher2 = pwdPattern.matcher(password);
		// The button is enabled only when the email and the password are valid and the agreement
		// box is checked.
		if ((!TextUtils.isEmpty(email) && matcher.matches())
				&& ((!TextUtils.isEmpty(password) && matcher2.matches()) && cbx
						.isChecked())) {
			btnRegist.setEnabled(true);
		} else {
			btnRegist.setEnabled(false);
		}
	}

	/**
	 * Gives a field's container the error drawable when the field loses focus while empty or
	 * invalid, and restores the normal colour when it gains focus; any focus change on the email
	 * field also resets the password container's colour.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.edtEmail:
			String email = edtEmail.getText().toString();
			Matcher matcher = emailPattern.matcher(email);
			if (hasFocus) {
				llEmail.setBackgroundResource(R.color.a_1);
			} else {
				if (TextUtils.isEmpty(email) || !matcher.matches()) {
					llEmail.setBackgroundResource(R.drawable.rectangle_x);
				}
			}
			llPassword.setBackgroundResource(R.color.a_1);
			// The delete icon follows focus here too, because matchEnable runs only on text or
			// checkbox changes.
			if (!"".equals(email) && edtEmail.isFocused()) {
				ivDel1.setVisibility(View.VISIBLE);
			} else {
				ivDel1.setVisibility(View.GONE);
			}
			break;
		case R.id.edtPassword:
			String password = edtPassword.getText().toString();
			Matcher matcher2 = pwdPattern.matcher(password);
			if (hasFocus) {
				llPassword.setBackgroundResource(R.color.a_1);
			} else {
				if (TextUtils.isEmpty(password) || !matcher2.matches()) {
					llPassword.setBackgroundResource(R.drawable.rectangle_x);
				}
			}
			if (!"".equals(password) && edtPassword.isFocused()) {
				ivDel2.setVisibility(View.VISIBLE);
			} else {
				ivDel2.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btnRegist:// 注册

			// Each tap starts a new task, and THREAD_POOL_EXECUTOR runs it on AsyncTask's shared
			// parallel pool instead of the default serial executor.
			new bindUserAuthInfo(this, R.string.loading, R.string.load_fail)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;

		}
	}

	/**
	 * Sends the third-party identity, together with the email and password, to
	 * GetApi.bindUserAuthInfo off the main thread, then acts on the response in doStuffWithResult.
	 */
	class bindUserAuthInfo extends LoadingDialog<Void, AllResponse> {

		public bindUserAuthInfo(Context context, int loadingMsg, int failMsg) {
			super(context, loadingMsg, failMsg, true, false);
		}

		@Override
		public AllResponse doInBackground(Void... params) {
			return GetApi.bindUserAuthInfo(user.getOpenid(),
					user.getAccesstoken(), user.getExpiresin(), source, email,
					password, user.getHeadpicpath(), user.getNickname(),
					user.getEmail(), user.getSex());
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			// Code 1 means success, but if the response carries no User nothing happens and the
			// screen stays open; any other code shows the server message when there is one.
			if (result.getCode() == 1) {
				SharedPreferencesUtils utils = new SharedPreferencesUtils(
						UmengRegistActivity.this);
				User user = result.getEData(User.class);
				if (user != null) {
					// The UID goes to shared preferences, and the full User goes to the local
					// database and UiCommon.user, before any screen is closed.
					utils.setUID(user.getUid());
					Database db = new DatabaseImpl(UmengRegistActivity.this);
					db.addUser(user);
					UiCommon.user = user;
					// finishALL runs before showActivity, so the new screen is the only one left;
					// CompleteActivity opens the same screen number.
					UiCommon.INSTANCE.finishALL();
					UiCommon.INSTANCE.showActivity(1, null);
				}
			} else {
				if (!TextUtils.isEmpty(result.getMsg())) {
					UiCommon.INSTANCE.showTip(result.getMsg());
				}
			}
		}

	}
}
