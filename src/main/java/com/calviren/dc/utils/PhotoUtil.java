/*
 * Shows a bottom sheet offering camera or album, then starts the chosen picker on the Activity
 * given to showPhotoDialog, which gets the result in onActivityResult. The single shared instance
 * keeps that Activity, the file name and the flag from the latest showPhotoDialog. onClick and
 * startPhotoZoom act on whatever call came last, so showPhotoDialog must run before either.
 */
package com.calviren.dc.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.calviren.dc.R;

import java.io.File;

/**
 * 拍照/相册选图。结果回到调用的Activity：拍照requestCode 1，裁剪2，相册3
 */
public class PhotoUtil implements View.OnClickListener {

	private static PhotoUtil instance;

	/**
	 * The static instance holds this reference until the next showPhotoDialog replaces it.
	 */
	private Activity activity;// 裁剪时使用
	private Dialog dialog;
	/**
	 * With flag false the name is used as given. With flag true ".jpg" is appended, e.g. "head"
	 * becomes head.jpg.
	 */
	private String filename;
	private boolean flag;// true: 头像，拍照保存为filename.jpg，之后裁剪

	private PhotoUtil() {
	}

	public static PhotoUtil getInstance() {
		if (instance == null)
			instance = new PhotoUtil();
		return instance;
	}

	public void showPhotoDialog(Activity activity, String filename, boolean flag) {
		this.activity = activity;
		this.filename = filename;
		this.flag = flag;
		// A new Dialog is made on every call. Only the latest one is dismissed by onClick.
		dialog = new Dialog(activity, R.style.myDialogTheme);
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_changepic, null);
		TextView tvCancl = (TextView) layout.findViewById(R.id.tvCancl);
		tvCancl.getPaint().setFakeBoldText(true);
		tvCancl.setOnClickListener(this);
		layout.findViewById(R.id.tvAlbum).setOnClickListener(this);
		layout.findViewById(R.id.tvPhotograph).setOnClickListener(this);
		dialog.setContentView(layout);
		Window win = dialog.getWindow();
		// Bottom gravity plus full width make the dialog show as a sheet along the bottom of the
		// screen.
		win.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		win.setAttributes(lp);
		win.setWindowAnimations(R.style.dialoganimstyle);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Every button dismisses first, so cancel needs no case of its own and falls to default.
		dialog.dismiss();
		switch (v.getId()) {
		case R.id.tvPhotograph:// 拍照
			File dir = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The picture goes into the temp directory under this name. The caller gets no path
			// back here and must build the same path to find it after requestCode 1.
			File file = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP, flag ? filename + ".jpg" : filename);
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			activity.startActivityForResult(camera, 1);
			break;
		case R.id.tvAlbum:// 相册
			Intent album = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			album.setType("image/*");
			// The picked image comes back as a Uri in the result Intent's data, not as a file.
			activity.startActivityForResult(album, 3);
			break;
		default:
			break;
		}
	}

	/**
	 * 裁剪成正方形头像，写入output，requestCode 2
	 */
	public void startPhotoZoom(Uri source, Uri output) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.putExtra("crop", "true");
		// An aspect of 1:1 with a 300×300 output gives a square image.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("scale", true);
		// return-data false makes the cropper write to output instead of returning a bitmap inside
		// the result Intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, 2);
	}

}
