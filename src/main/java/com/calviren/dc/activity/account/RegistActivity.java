/*
 * Handles sign-up: a nickname, email and password are typed, the checkbox ticked and a head image
 * picked before registration starts. Every text or checkbox change goes through watchListener,
 * which rereads all three fields, checks them against the initData patterns and enables the
 * register button. Tapping the head hashes the current time into a file name and opens the photo
 * dialog; camera and gallery results start a crop into a temp file, and the crop result is scaled,
 * saved as JPEG and handed to showHead. RegistTask uploads that image, calls GetApi.regist and on
 * success stores the user and opens screen 1.
 */
package com.calviren.dc.activity.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.ExActivity;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.User;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.upyun.CompleteListener;
import com.calviren.dc.utils.MD5Util;
import com.calviren.dc.utils.PhotoUtil;
import com.calviren.dc.utils.SharedPreferencesUtils;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.CircleImageView;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.MyTextWatcher;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注册
 */
public class RegistActivity extends ExActivity implements View.OnClickListener,
		View.OnFocusChangeListener {

	private LinearLayout llNickname, llEmail, llPassword;
	private LinearLayout llAddHead;
	private CircleImageView ivHead;
	private TextView btnRegist;
	private EditText edtNickname;
	private EditText edtEmail;
	private EditText edtPassword;
	private ImageView ivDel1;
	private ImageView ivDel2;
	private ImageView ivDel3;
	private CheckBox cbx;

	/**
	 * Cached copies of the field texts, refreshed by watchListener on every change and read by
	 * RegistTask off the UI thread; the delete buttons blank them along with their field.
	 */
	private String nickname, email, password;

	private Pattern nickPattern, emailPattern, pwdPattern;

	private PhotoUtil photoUtil;

	/**
	 * Base name for the current pick: the camera shot is looked up as
	 * DEFAULT_DATA_TEMP/filename.jpg and the cropped head is saved as
	 * DEFAULT_DATA_IMAGEPATH/filename.
	 */
	private String filename;
	// the name of the head shown; filename changes on each pick, even one that is cancelled
	private String headname;
	private String url;

	private boolean isSetHead = false;

	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);
		initData();
		setupView();
		addMessageHandler();
	}

	private void initData() {
		// Nickname: 2 to 16 characters, each a space, a CJK ideograph from the two listed ranges,
		// or a word character (letter, digit, underscore); "ab" passes, "a" and "a-b" fail.
		nickPattern = Pattern
				.compile("^[\\x20\\u4E00-\\u9FA5\\uF900-\\uFA2D\\w]{2,16}$");
		emailPattern = Pattern
				.compile("^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
		// Password: 6 to 16 ASCII letters or digits, so "abc123" passes and "abc12!" fails.
		pwdPattern = Pattern.compile("^[A-Za-z0-9]{6,16}$");
	}

	private void setupView() {
		ImageView btnLeft = (ImageView) findViewById(R.id.btnLeft);
		btnLeft.setImageResource(R.drawable.btn_back);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.regist);

		ivHead = (CircleImageView) findViewById(R.id.ivHead);
		llAddHead = (LinearLayout) findViewById(R.id.llAddHead);
		llNickname = (LinearLayout) findViewById(R.id.llNickname);
		edtNickname = (EditText) findViewById(R.id.edtNickname);
		llEmail = (LinearLayout) findViewById(R.id.llEmail);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		llPassword = (LinearLayout) findViewById(R.id.llPassword);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		cbx = (CheckBox) findViewById(R.id.cbx);
		ivDel1 = (ImageView) findViewById(R.id.ivDel1);
		ivDel2 = (ImageView) findViewById(R.id.ivDel2);
		ivDel3 = (ImageView) findViewById(R.id.ivDel3);
		btnRegist = (TextView) findViewById(R.id.btnRegist);

		// Each field has its own watcher but all share watchListener, so a change in any field
		// re-evaluates the whole form.
		MyTextWatcher watcher2 = new MyTextWatcher(edtNickname, 16);
		watcher2.setListener(watchListener);
		edtNickname.addTextChangedListener(watcher2);
		MyTextWatcher watcher1 = new MyTextWatcher(edtEmail, 50);
		watcher1.setListener(watchListener);
		edtEmail.addTextChangedListener(watcher1);
		MyTextWatcher watcher3 = new MyTextWatcher(edtPassword, 16);
		watcher3.setListener(watchListener);
		edtPassword.addTextChangedListener(watcher3);

		findViewById(R.id.tvXieyi).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UiCommon.INSTANCE.showActivity(8, null);
			}
		});
		cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Ticking the box changes no text, so the listener is called by hand to recompute
				// the button state.
				watchListener.afterChanged(null);
			}
		});
		btnRegist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button can be enabled without a head image, so this flag is what keeps a
				// request from going out without one; a tip is shown instead.
				if (isSetHead) {
					// Runs on the thread pool executor instead of the default serial one, so it
					// does not queue behind other AsyncTasks.
					new RegistTask(RegistActivity.this, R.string.loading,
							R.string.load_fail).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					UiCommon.INSTANCE.showTip(RegistActivity.this.getString(R.string.calviren55));
				}
			}
		});
		ivDel1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the cached value too, so RegistTask reads an empty nickname.
				edtNickname.setText("");
				nickname = "";
			}
		});
		ivDel2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edtEmail.setText("");
				email = "";
			}
		});
		ivDel3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edtPassword.setText("");
				password = "";
			}
		});
		edtNickname.setOnFocusChangeListener(this);
		edtEmail.setOnFocusChangeListener(this);
		edtPassword.setOnFocusChangeListener(this);
		ivHead.setOnClickListener(this);
	}

	private void addMessageHandler() {
		// Sets the inherited iHandler; the callback handles no message type and returns false, so
		// the Handler's own handleMessage still runs.
		iHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				default:
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Registration is unlocked only by this call. A new head is uploaded again on the next try.
	 */
	public void showHead(Bitmap bitmap) {
		ivHead.setImageBitmap(bitmap);
		llAddHead.setVisibility(View.GONE);
		isSetHead = true;
		headname = filename;
		url = null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * A new task is built on each register tap; only the url field carries over between tries.
	 */
	class RegistTask extends
			LoadingDialog<Void, AllResponse> {

		public RegistTask(Context activity, int loadingMsg, int failMsg) {
			super(activity, loadingMsg, failMsg, true, false);
		}

		@Override
		public AllResponse doInBackground(Void... params) {
			// url is set here and cleared by showHead, so a later try reuses the upload until
			// another head is shown. The uploaded file is the one the crop branch wrote under
			// DEFAULT_DATA_IMAGEPATH for the head shown.
			if (TextUtils.isEmpty(url)) {
				url = UiCommon.INSTANCE.uploadFile(
						RegistActivity.this,
						UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH + "/" + headname, 0,
						null, completeListener);
			}
			// The request is sent with whatever uploadFile returned; email is passed in two
			// argument positions.
			return GetApi.regist(email, password, nickname,
					email, url);
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			// Code 1 is the only success; any other code shows the server message, and nothing
			// when it is empty.
			if (result.getCode() == 1) { // 成功
				MobclickAgent.onEvent(RegistActivity.this, "Regist");
				User user = result.getEData(User.class);
				SharedPreferencesUtils utils = new SharedPreferencesUtils(
						RegistActivity.this);
				// A success without a user payload does nothing further: no UID is saved and the
				// screen stays open.
				if (user != null) {
					utils.setUID(user.getUid());
					Database db = new DatabaseImpl(RegistActivity.this);
					db.addUser(user);
					UiCommon.user = user;
					// Every open activity is closed before screen 1 opens with isShow true, so
					// back does not return to this form.
					UiCommon.INSTANCE.finishALL();
					Bundle bundle = new Bundle();
					bundle.putBoolean("isShow", true);
					UiCommon.INSTANCE.showActivity(1, bundle);
				}
			} else {
				if (!TextUtils.isEmpty(result.getMsg())) {
					UiCommon.INSTANCE.showTip(result.getMsg());
				}
			}
		}
	}

	/**
	 * Shared by the three text watchers and the checkbox; onChanged does nothing and all work is
	 * in afterChanged.
	 */
	MyTextWatcher.WatchListener watchListener = new MyTextWatcher.WatchListener() {

		@Override
		public void onChanged() {
		}

		@Override
		public void afterChanged(Editable text) {
			// All three fields are reread whatever changed, and the text argument is ignored,
			// which is why the checkbox listener can pass null.
			nickname = edtNickname.getText().toString();
			email = edtEmail.getText().toString();
			password = edtPassword.getText().toString();
			// A delete icon shows only for a non-empty field that has focus, so at most one is
			// visible at a time.
			if (!"".equals(nickname) && edtNickname.isFocused()) {
				ivDel1.setVisibility(View.VISIBLE);
			} else {
				ivDel1.setVisibility(View.GONE);
			}
			if (!"".equals(email) && edtEmail.isFocused()) {
				ivDel2.setVisibility(View.VISIBLE);
			} else {
				ivDel2.setVisibility(View.GONE);
			}
			if (!"".equals(password) && edtPassword.isFocused()) {
				ivDel3.setVisibility(View.VISIBLE);
			} else {
				ivDel3.setVisibility(View.GONE);
			}

			Matcher nickMatcher = nickPattern.matcher(nickname);
			Matcher emailMatcher = emailPattern.matcher(email);
			Matcher pwdMatcher = pwdPattern.matcher(password);
			// The button is enabled only while all three fields fully match their patterns and the
			// agreement box is checked.
			if (!TextUtils.isEmpty(nickname) && nickMatcher.matches() // 用户名
					&& !TextUtils.isEmpty(email) && emailMatcher.matches() // 邮箱
					&& !TextUtils.isEmpty(password) && pwdMatcher.matches() // 密码
					&& cbx.isChecked()
			) {
				btnRegist.setEnabled(true);
			} else {
				btnRegist.setEnabled(false);
			}
		}
	};

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		String str = "";
		Matcher matcher;
		switch (v.getId()) {
		case R.id.edtNickname:
			str = edtNickname.getText().toString();
			if (!hasFocus) {
				matcher = nickPattern.matcher(str);
				if (TextUtils.isEmpty(str) || !matcher.matches()) {
					llNickname
							.setBackgroundResource(R.drawable.rectangle_x);
				}
			} else {
				llNickname.setBackgroundResource(R.color.a_1);
			}
			// Focus moving on or off the nickname field also resets the email and password
			// backgrounds to a_1 whatever they hold; the email case resets only password.
			llEmail.setBackgroundResource(R.color.a_1);
			llPassword.setBackgroundResource(R.color.a_1);
			// Repeats the delete-icon rule from watchListener, since a focus change alone fires no
			// text change.
			if (!"".equals(str) && edtNickname.isFocused()) {
				ivDel1.setVisibility(View.VISIBLE);
			} else {
				ivDel1.setVisibility(View.GONE);
			}
			break;
		case R.id.edtEmail:
			str = edtEmail.getText().toString();
			if (!hasFocus) {
				matcher = emailPattern.matcher(str);
				if (TextUtils.isEmpty(str) || !matcher.matches()) {
					llEmail.setBackgroundResource(R.drawable.rectangle_x);
				}
			} else {
				llEmail.setBackgroundResource(R.color.a_1);
			}
			llPassword.setBackgroundResource(R.color.a_1);
			if (!"".equals(str) && edtEmail.isFocused()) {
				ivDel2.setVisibility(View.VISIBLE);
			} else {
				ivDel2.setVisibility(View.GONE);
			}
			break;
		case R.id.edtPassword:
			str = edtPassword.getText().toString();
			if (!hasFocus) {
				matcher = pwdPattern.matcher(str);
				if (TextUtils.isEmpty(str) || !matcher.matches()) {
					llPassword.setBackgroundResource(R.drawable.rectangle_x);
				}
			} else {
				llPassword.setBackgroundResource(R.color.a_1);
			}
			if (!"".equals(str) && edtPassword.isFocused()) {
				ivDel3.setVisibility(View.VISIBLE);
			} else {
				ivDel3.setVisibility(View.GONE);
			}
			break;
		default:
			break;

		}
	}

	/**
	 * The name is stored before the dialog opens because onActivityResult reads filename when the
	 * camera or crop result comes back; photoUtil is fetched once and reused by those branches.
	 */
	public void addHead(String filename) {
		this.filename = filename;
		if (photoUtil == null) {
			photoUtil = PhotoUtil.getInstance();
		}
		photoUtil.showPhotoDialog(this, filename, true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivHead:
			// The name comes from a timestamp down to the second, on a 24-hour clock.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
			// Two taps within the same second produce the same name.
			filename = MD5Util.MD5(df.format(new Date()));// new
															// Date()为获取当前系统时间
			addHead(filename);
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 回调成功
		if (resultCode == RESULT_OK) {
			// 拍照
			if (requestCode == 1) {
				try {
					File file = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP, filename
							+ ".jpg");
					// The temp file, which is the crop output, is deleted and recreated so no
					// bytes from an earlier crop remain in it.
					File temp = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP, "temp");
					if (!temp.exists()) {
						temp.createNewFile();
					} else {
						temp.delete();
						temp.createNewFile();
					}
					if (file != null && file.exists()) {
						photoUtil.startPhotoZoom(Uri.fromFile(file),
								Uri.fromFile(temp));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (requestCode == 2) { // 裁剪
				try {
					// The image directory must exist before the empty output file is created in
					// it.
					File file = new File(UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH);
					if (!file.exists()) {
						file.mkdirs();
					}
					File photo = new File(UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH,
							filename);
					try {
						photo.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;// 仅查询图片原始大小
					// With inJustDecodeBounds set, this decode only fills outWidth and outHeight
					// and returns no bitmap.
					BitmapFactory.decodeFile(
							UiCommon.INSTANCE.DEFAULT_DATA_TEMP
									+ "/temp", options);
					// 计算缩放比例，表示长或宽的最大像素值，超出则压缩
					int size = 300;
					int sWidth = 1;
					// Only width is measured: with size 300 the threshold is 400, so width 1000
					// gives 1000/300+1 = 4, width 900 gives 900/300 = 3, and width 400 or less
					// keeps 1.
					if (options.outWidth > size * 4 / 3
							&& options.outWidth % size != 0) {
						sWidth = options.outWidth / size + 1;
					} else if (options.outWidth > size * 4 / 3
							&& options.outWidth % size == 0) {
						sWidth = options.outWidth / size;
					}
					// 设置压缩比例并解码图片为bitmap
					options.inJustDecodeBounds = false;// 解码
					options.inSampleSize = sWidth;
					Bitmap bitmap = BitmapFactory.decodeFile(
							UiCommon.INSTANCE.DEFAULT_DATA_TEMP
									+ "/temp", options);
					// A crop that left nothing decodable sets no head.
					if (bitmap == null) {
						return;
					}
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(photo));

					try {
						// JPEG at quality 90 into DEFAULT_DATA_IMAGEPATH/filename; the stream is
						// closed in finally even if flushing fails.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
						bos.flush();
					} finally {
						bos.close();
					}

					// The head is shown only after the file is written, since RegistTask uploads
					// the file under the name showHead records.
					showHead(bitmap);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (requestCode == 3) { // 从相册获取照片
				try {
					// Gallery result: the picked URI goes straight to cropping into the same temp
					// file; a null URI does nothing.
					Uri uri = data.getData();
					if (uri != null) {
						File file = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP);
						if (!file.exists()) {
							file.mkdirs();
						}
						File temp = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP,
								"temp");
						if (!temp.exists()) {
							temp.createNewFile();
						} else {
							temp.delete();
							temp.createNewFile();
						}
						photoUtil
								.startPhotoZoom(uri, Uri.fromFile(temp));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	CompleteListener completeListener = new CompleteListener() {
		@Override
		public void result(boolean isComplete, String result, String error) {
		}
	};
}
