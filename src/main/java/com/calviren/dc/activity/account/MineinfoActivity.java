/*
 * Shows the signed-in user's profile, which is held in the shared UiCommon.mineInfo. It also lets
 * the user switch to edit mode, change the nickname, note, sex, country and head picture, and save
 * the changes. onCreate fills the views from the shared profile and starts a background load of
 * countries so the country name can be shown. The right button switches Modifystatus between
 * viewing and editing; saving runs UpdateUserInfoTask, which on success writes the values back
 * into mineInfo and closes. A new head picture goes through onActivityResult to cropping, a
 * downsampled JPEG and UpdateHead_IMGTask, whose returned url is used by the next save.
 */
package com.calviren.dc.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.ExActivity;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.Natiionality;
import com.calviren.dc.upyun.CompleteListener;
import com.calviren.dc.utils.MD5Util;
import com.calviren.dc.utils.PhotoUtil;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.AgeWheelDialog;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.MyTextWatcher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MineinfoActivity extends ExActivity implements View.OnClickListener {

	ImageView btnLeft, btnRight, img_head, img_jt1, img_jt2, img_jt3, img_jt4,
			img_jt5;
	TextView tvTitle, tv_score, tv_email, tv_sex, tv_country;
	EditText et_nickname, et_note;
	LinearLayout lin_head;
	View v_length;

	/**
	 * Read by whetherEditable to lock or unlock the fields, and switched by the right button in
	 * onClick.
	 */
	private int Modifystatus = 0;// 0：查看；1：修改==编辑;

	RelativeLayout rel_sex, rel_country;

	private DisplayImageOptions options;

	private PhotoUtil photoUtil;

	/**
	 * Set on every head click from an MD5 of the click time; the camera output file, the saved
	 * JPEG and the upload path all use this same name.
	 */
	private String filename;

	/**
	 * Starts empty. GetNationalitylist sets its code from the profile, and a country picker result
	 * replaces the whole object; its code is what gets saved.
	 */
	private Natiionality nationality = new Natiionality();

	public static final int REQUEST_OF_CONUTRY = 1;

	public static final String NATCODE = "code";

	/**
	 * Set only after a successful head upload; while empty, saving keeps the profile's existing
	 * head path.
	 */
	private String url;

	private int sextype = 0;// 0:女，1：男

	public static final int NICKLENGTH = 100;

	/**
	 * Maps the chosen label back to sextype by comparing it, ignoring case, with the R.string.w
	 * and R.string.m labels; any other label is still shown but leaves sextype unchanged.
	 */
	AgeWheelDialog.AgeSelectListener listener = new AgeWheelDialog.AgeSelectListener() {
		@Override
		public void age_selected(String age_scope) {
			if (getResources().getString(R.string.w).equalsIgnoreCase(age_scope)) {
				sextype = 0;
			} else if (getResources().getString(R.string.m).equalsIgnoreCase(
					age_scope)) {
				sextype = 1;
			}
			tv_sex.setText(age_scope);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mineinfo);

		setImageloaderOption();

		setupView();

		// Must run after setupView, because it writes into the views that setupView binds.
		initdate();
	}

	private void setupView() {
		btnLeft = (ImageView) findViewById(R.id.btnLeft);
		btnRight = (ImageView) findViewById(R.id.btnRight);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		img_head = (ImageView) findViewById(R.id.img_head);
		tv_score = (TextView) findViewById(R.id.tv_score);
		tv_email = (TextView) findViewById(R.id.tv_email);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		et_note = (EditText) findViewById(R.id.et_note);
		tv_country = (TextView) findViewById(R.id.tv_country);
		lin_head = (LinearLayout) findViewById(R.id.lin_head);
		rel_sex = (RelativeLayout) findViewById(R.id.rel_sex);
		rel_country = (RelativeLayout) findViewById(R.id.rel_country);
		v_length = findViewById(R.id.v_length);

		img_jt1 = (ImageView) findViewById(R.id.img_jt1);
		img_jt2 = (ImageView) findViewById(R.id.img_jt2);
		img_jt3 = (ImageView) findViewById(R.id.img_jt3);
		img_jt4 = (ImageView) findViewById(R.id.img_jt4);
		img_jt5 = (ImageView) findViewById(R.id.img_jt5);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		lin_head.setOnClickListener(this);
		rel_sex.setOnClickListener(this);
		rel_country.setOnClickListener(this);

		MyTextWatcher tw1 = new MyTextWatcher(et_nickname, NICKLENGTH);
		et_nickname.addTextChangedListener(tw1);

		MyTextWatcher tw2 = new MyTextWatcher(et_note, Integer.MAX_VALUE);
		et_note.addTextChangedListener(tw2);

	}

	private void initdate() {
		tvTitle.setText(getResources().getString(R.string.mine_info));

		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setImageResource(R.drawable.btn_back);

		btnRight.setVisibility(View.VISIBLE);
		btnRight.setImageResource(R.drawable.icon_edit2);

		// Modifystatus is still 0 here, so the screen opens read-only.
		whetherEditable();

		// With no profile loaded, the fields stay blank and the country list is not fetched; the
		// right button also refuses to enter edit mode.
		if (UiCommon.mineInfo != null) {

			et_nickname
					.setText(UiCommon.mineInfo.getNickname() != null ? UiCommon.mineInfo
							.getNickname() : "");

			tv_score.setText((UiCommon.mineInfo.getLevel() != null ? getResources()
					.getString(R.string.mineinfo_lv)
					+ UiCommon.mineInfo.getLevel()
					: ""));

			if (UiCommon.mineInfo.getLevel() != null
					&& UiCommon.mineInfo.getLevel().length() > 0) {
				LinearLayout.LayoutParams params;
				// The bar is level fifths of 75dp: level 3 gives 3 * px(75) / 5, which is 45dp
				// worth of pixels. Multiplying before dividing keeps integer precision; a
				// non-numeric level makes parseInt throw.
				int width = Integer.parseInt(UiCommon.mineInfo.getLevel())
						* UiCommon.INSTANCE.convertDip2Pixel(75) / 5;
				params = (LinearLayout.LayoutParams) v_length.getLayoutParams();
				params.width = width;
				params.height = UiCommon.INSTANCE.convertDip2Pixel(10);
				v_length.setLayoutParams(params);
			}

			tv_email.setText(UiCommon.mineInfo.getEmail() != null ? UiCommon.mineInfo
					.getEmail() : "");

			// A sex value other than 0 or 1 leaves the label empty and sextype at its default of
			// 0.
			if (UiCommon.mineInfo.getSex() == 0) {
				tv_sex.setText(getResources().getString(R.string.w));
				sextype = 0;
			} else if (UiCommon.mineInfo.getSex() == 1) {
				tv_sex.setText(getResources().getString(R.string.m));
				sextype = 1;
			}

			if (UiCommon.mineInfo.getRemark() != null
					&& UiCommon.mineInfo.getRemark().length() > 0) {
				et_note.setText(UiCommon.mineInfo.getRemark());
			} else {
				// An empty remark shows the hint text instead.
				et_note.setHint(getResources().getString(R.string.mineinfo_null));
			}

			if (UiCommon.mineInfo.getHeadpicpath() != null
					&& UiCommon.mineInfo.getHeadpicpath().length() > 0) {
				imageLoader.displayImage(UiCommon.mineInfo.getHeadpicpath(),
						img_head, options);
			}

			// Started only when a profile exists, because doStuffWithResult reads and may change
			// mineInfo.
			new GetNationalitylist(MineinfoActivity.this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	// 是否可编辑，0-不能编辑，1-可以编辑
	private void whetherEditable() {
		if (Modifystatus == 0) {
			btnRight.setImageResource(R.drawable.icon_edit2);
			img_jt1.setVisibility(View.INVISIBLE);
			img_jt2.setVisibility(View.INVISIBLE);
			img_jt3.setVisibility(View.INVISIBLE);
			img_jt4.setVisibility(View.INVISIBLE);
			img_jt5.setVisibility(View.INVISIBLE);
			et_nickname.setFocusable(false);
			et_note.setFocusable(false);
			lin_head.setClickable(false);
			rel_sex.setClickable(false);
			rel_country.setClickable(false);

		} else if (Modifystatus == 1) {
			btnRight.setImageResource(R.drawable.icon_save);
			img_jt1.setVisibility(View.VISIBLE);
			img_jt2.setVisibility(View.VISIBLE);
			img_jt3.setVisibility(View.VISIBLE);
			img_jt4.setVisibility(View.VISIBLE);
			img_jt5.setVisibility(View.VISIBLE);
			et_nickname.setEnabled(true);
			et_nickname.setFocusable(true);
			et_nickname.setFocusableInTouchMode(true);
			et_nickname.requestFocus();
			et_nickname.requestFocusFromTouch();

			et_note.setEnabled(true);
			et_note.setFocusable(true);
			et_note.setFocusableInTouchMode(true);
			et_note.requestFocus();
			et_note.requestFocusFromTouch();

			lin_head.setClickable(true);
			rel_sex.setClickable(true);
			rel_country.setClickable(true);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			// Without a loaded profile there is nothing to edit or save.
			if (Modifystatus == 0 && UiCommon.mineInfo != null) {
				Modifystatus = 1;
				whetherEditable();
			} else if (Modifystatus == 1) {

				// Spaces and newlines are stripped before the emptiness test, so a nickname made
				// only of blanks is rejected and the screen stays in edit mode.
				if (TextUtils.isEmpty(et_nickname.getText().toString()
						.replace(" ", "").replace("\n", ""))) {
					UiCommon.INSTANCE.showTip("请填写昵称....");
					break;
				}
				// The screen returns to read-only before the save task starts, so the fields
				// cannot change while their values are being sent.
				Modifystatus = 0;
				whetherEditable();
				new UpdateUserInfoTask(MineinfoActivity.this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case R.id.lin_head:// 头像
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// The timestamp has one-second resolution, so two head clicks within the same second
			// produce the same name.
			filename = MD5Util.MD5(formatter.format(new Date()));

			addHead();
			break;
		case R.id.rel_sex:

			AgeWheelDialog dialog = new AgeWheelDialog(MineinfoActivity.this,
					getResources().getStringArray(R.array.sex_select));
			dialog.setListener(listener);

			String str = "";
			if (sextype == 0) {
				str = getResources().getString(R.string.w);
			} else
				str = getResources().getString(R.string.m);
			dialog.showDialog(str);

			break;
		case R.id.rel_country:

			Bundle aBundle = new Bundle();
			aBundle.putString(NATCODE, nationality.getCode());
			// The current country code is passed under NATCODE; the picker's answer comes back in
			// onActivityResult with resultCode 1.
			UiCommon.INSTANCE.showActivityForResult(15,
					aBundle, REQUEST_OF_CONUTRY);

			break;
		}

	}

	public void addHead() {
		// Created lazily here. onActivityResult relies on this instance to start cropping, so it
		// is only set once a head click has happened.
		if (photoUtil == null) {
			photoUtil = PhotoUtil.getInstance();
		}
		photoUtil.showPhotoDialog(MineinfoActivity.this, filename, true);
	}

	/**
	 * 设置imageloader默认图片属性
	 */
	private void setImageloaderOption() {
		// The default head drawable covers the loading, empty-URI and failure cases; RGB_565 uses
		// two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()

				.showStubImage(R.drawable.icon_head_default)
				.showImageForEmptyUri(R.drawable.icon_head_default)
				.showImageOnFail(R.drawable.icon_head_default)
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// 首先选择从拍照选择图片
			if (requestCode == 1) {
				try {
					// 返回系统中的文件路径
					File tempFile = new File(
							UiCommon.INSTANCE.DEFAULT_DATA_TEMP, filename
									+ ".jpg");

					// The crop output file is recreated empty on every pass, so the decode in the
					// request-2 branch reads only the newest crop.
					File file = new File(
							UiCommon.INSTANCE.DEFAULT_DATA_TEMP, "temp");
					if (!file.exists()) {
						file.createNewFile();
					} else {
						file.delete();
						file.createNewFile();
					}

					// Cropping starts only if the camera actually wrote the photo.
					if (tempFile != null && tempFile.exists()) {
						photoUtil.startPhotoZoom(Uri.fromFile(tempFile),
								Uri.fromFile(file));
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else if (requestCode == 2) {
				// cropped image: scale it down, save it and upload it
				try {

					File imagePath = new File(
							UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH);
					if (!imagePath.exists()) {
						imagePath.mkdirs();
					}
					File newFile = new File(
							UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH, filename); // 上传压缩图片

					try {
						newFile.createNewFile();
					} catch (IOException e2) {
						e2.printStackTrace();
					}

					BitmapFactory.Options option = new BitmapFactory.Options();
					// This first pass reads only the dimensions and allocates no pixels.
					option.inJustDecodeBounds = true;
					BitmapFactory
							.decodeFile(
									UiCommon.INSTANCE.DEFAULT_DATA_TEMP + "/"
											+ "temp", option);
					// For widths over 400, be = ceil(width / 300): 640 gives 640/300 + 1 = 3, and
					// 900 gives exactly 3. Widths of 400 or less decode at full size. The decoder
					// rounds inSampleSize down to a power of two, so 3 acts as 2.
					int be = 1;// be=1表示不缩放

					int initWidth = 300;

					if (option.outWidth > 400
							&& option.outWidth % initWidth != 0) {
						be = option.outWidth / initWidth + 1;

					} else if (option.outWidth > 400
							&& option.outWidth % initWidth == 0) {
						be = option.outWidth / initWidth;
					}

					option.inJustDecodeBounds = false;
					option.inSampleSize = be;
					Bitmap bm = BitmapFactory
							.decodeFile(UiCommon.INSTANCE.DEFAULT_DATA_TEMP
									+ "/" + "temp", option);
					// A crop that left nothing decodable keeps the old head.
					if (bm == null) {
						return;
					}

					// Written at JPEG quality 90 to newFile, which is the same path that
					// UpdateHead_IMGTask uploads.
					BufferedOutputStream stream = new BufferedOutputStream(
							new FileOutputStream(newFile));
					try {
						bm.compress(Bitmap.CompressFormat.JPEG, 90, stream);
						stream.flush();
					} finally {
						stream.close();
					}

					// The decoded bitmap is handed over so the head view can show it once the
					// upload succeeds.
					new UpdateHead_IMGTask(MineinfoActivity.this, bm)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else if (requestCode == 3) {
				// image picked from the gallery: crop it
				try {
					// Gallery result: the picked image is cropped into the same temp file that the
					// request-2 branch decodes.
					Uri photoUri = data.getData();
					if (photoUri != null) {

						File imagePath = new File(
								UiCommon.INSTANCE.DEFAULT_DATA_TEMP);
						if (!imagePath.exists()) {
							imagePath.mkdirs();
						}

						File file = new File(
								UiCommon.INSTANCE.DEFAULT_DATA_TEMP, "temp");

						if (!file.exists()) {
							file.createNewFile();
						} else {
							file.delete();
							file.createNewFile();
						}

						photoUtil.startPhotoZoom(photoUri, Uri.fromFile(file));

					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}
		} else if (resultCode == 1) {
			if (requestCode == REQUEST_OF_CONUTRY) {
				nationality = (Natiionality) data
						.getSerializableExtra(NATCODE);
				tv_country.setText(nationality.getName());
			}
		}
	}

	// 上传头像
	class UpdateHead_IMGTask extends LoadingDialog<Void, String> {

		private Bitmap photo;

		public UpdateHead_IMGTask(Activity activity, Bitmap photo) {
			super(activity, false, true);
			this.photo = photo;
		}

		@Override
		public String doInBackground(Void... v) {
			// Uploads the JPEG saved under DEFAULT_DATA_IMAGEPATH/filename; the outcome is taken
			// from the returned string.
			return UiCommon.INSTANCE.uploadFile(MineinfoActivity.this,
					UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH + "/" + filename,
					0, null, completeListener);
		}

		@Override
		public void doStuffWithResult(String str) {

			// A non-empty return is taken as the new head URL; an empty one keeps the old picture
			// and url unchanged.
			if (str.length() > 0) {
				url = str;
				img_head.setImageBitmap(photo);
			} else {
				UiCommon.INSTANCE.showTip("图片未上传成功");
			}

		}
	}

	CompleteListener completeListener = new CompleteListener() {
		@Override
		public void result(boolean isComplete, String result, String error) {

		}
	};

	class UpdateUserInfoTask extends LoadingDialog<Void, AllResponse> {

		public UpdateUserInfoTask(Activity activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Void... v) {

			// Sends the uploaded url if there is one, otherwise the current head path, and an
			// empty string for a blank note.
			return GetApi.updateUserInfo(UiCommon.mineInfo,
					!TextUtils.isEmpty(url) ? url : UiCommon.mineInfo
							.getHeadpicpath(), sextype, nationality.getCode(),
					et_note.getText().length() > 0 ? et_note.getText()
							.toString() : "",
					et_nickname.getText().toString());
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			// Only code 1 counts as success; the head, sex, country and note are then copied into
			// the shared profile.
			if (result.getCode() == 1) {

				UiCommon.mineInfo.setHeadpicpath(!TextUtils.isEmpty(url) ? url
						: UiCommon.mineInfo.getHeadpicpath());
				UiCommon.mineInfo.setSex(sextype);
				UiCommon.mineInfo.setNationality(nationality.getCode());
				UiCommon.mineInfo.setRemark(et_note.getText().toString());

				UiCommon.INSTANCE.showTip(getResources().getString(
						R.string.mineinfo_success));

				// Reports FRESH_CODE to the calling screen before closing.
				setResult(MineActivity.FRESH_CODE);

				finish();

			} else {

				if (result.getMsg() != null && result.getMsg().length() > 0) {
					UiCommon.INSTANCE.showTip(result.getMsg());
				}
			}

		}

	}

	class GetNationalitylist extends LoadingDialog<Void, ArrayList<Natiionality>> {

		public GetNationalitylist(Activity activity) {
			super(activity, false, true);
		}

		@Override
		public ArrayList<Natiionality> doInBackground(Void... v) {
			return UiCommon.INSTANCE.getlistofNat();
		}

		@Override
		public void doStuffWithResult(ArrayList<Natiionality> list) {
			// An empty list leaves the country label blank and nationality without a code.
			if (list.size() > 0) {
				// An empty nationality in the profile is replaced by "CN", which also changes the
				// shared profile object.
				if (UiCommon.mineInfo.getNationality().length() == 0) {
					UiCommon.mineInfo.setNationality("CN");
				}
				nationality.setCode(UiCommon.mineInfo.getNationality());

				// Codes are matched ignoring case, and the first match sets the label.
				for (Natiionality nation : list) {
					if (nation.getCode().equalsIgnoreCase(
							UiCommon.mineInfo.getNationality())) {
						tv_country.setText(nation.getName());
						break;
					}
				}
			}
		}

	}
}
