/*
 * Hosts three fragments in R.id.tab_content and switches between them, starting on page 1; it also
 * runs the avatar pick for registration. addHead stores the target file name and opens PhotoUtil's
 * dialog. A camera result (request 1) or gallery result (request 3) goes through startPhotoZoom
 * into DEFAULT_DATA_TEMP/temp. The crop result (request 2) is downscaled, saved as JPEG under
 * DEFAULT_DATA_IMAGEPATH with that name, and shown by registFragment. onActivityResult reads
 * filename and photoUtil, which only addHead sets, so addHead has to run first.
 */
package com.calviren.dc.activity.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.calviren.dc.R;
import com.calviren.dc.activity.ExActivity;
import com.calviren.dc.fragment.InitFragment;
import com.calviren.dc.fragment.LoginFragment;
import com.calviren.dc.fragment.RegistFragment;
import com.calviren.dc.utils.PhotoUtil;
import com.calviren.dc.utils.UiCommon;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 登录前的初始化界面，承载注册、开始、登录三个页面
 */
public class InitActivity extends ExActivity {

	/**
	 * Each fragment is created and added on its first select and is kept afterwards; null means it
	 * has not been added yet.
	 */
	private RegistFragment registFragment;
	private InitFragment initFragment;
	private LoginFragment loginFragment;

	private PhotoUtil photoUtil;
	private String filename;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init);
		select(1);
	}

	/**
	 * 切换页面：0 注册，1 开始页，2 登录
	 */
	public void select(int page) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Every added fragment is hidden first, so only the chosen page is visible after the
		// commit; a page number other than 0, 1 or 2 leaves all of them hidden.
		hideFragments(transaction);
		switch (page) {
		case 0:
			if (registFragment == null) {
				registFragment = new RegistFragment();
				transaction.add(R.id.tab_content, registFragment, RegistFragment.class.getName());
			} else {
				transaction.show(registFragment);
			}
			break;
		case 1:
			if (initFragment == null) {
				initFragment = new InitFragment();
				transaction.add(R.id.tab_content, initFragment, InitFragment.class.getName());
			} else {
				transaction.show(initFragment);
			}
			break;
		case 2:
			if (loginFragment == null) {
				loginFragment = new LoginFragment();
				transaction.add(R.id.tab_content, loginFragment, LoginFragment.class.getName());
			} else {
				transaction.show(loginFragment);
			}
			break;
		}
		transaction.commit();
	}

	private void hideFragments(FragmentTransaction transaction) {
		if (registFragment != null) {
			transaction.hide(registFragment);
		}
		if (initFragment != null) {
			transaction.hide(initFragment);
		}
		if (loginFragment != null) {
			// 离开登录页时关闭重置密码窗口
			loginFragment.closeWindow();
			transaction.hide(loginFragment);
		}
	}

	/**
	 * The same name is used for the camera's output, filename + ".jpg" in DEFAULT_DATA_TEMP, and
	 * for the final avatar file in DEFAULT_DATA_IMAGEPATH.
	 */
	public void addHead(String filename) {
		this.filename = filename;
		if (photoUtil == null) {
			photoUtil = PhotoUtil.getInstance();
		}
		photoUtil.showPhotoDialog(this, filename, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 回调成功
		if (resultCode == RESULT_OK) {
			// 拍照
			if (requestCode == 1) {
				try {
					// The camera wrote its picture to this file; temp is deleted and recreated
					// empty so the crop writes into a fresh file.
					File file = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP, filename + ".jpg");
					File temp = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP, "temp");
					if (!temp.exists()) {
						temp.createNewFile();
					} else {
						temp.delete();
						temp.createNewFile();
					}
					// Only an existing photo is passed on to the crop.
					if (file.exists()) {
						photoUtil.startPhotoZoom(Uri.fromFile(file), Uri.fromFile(temp));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (requestCode == 2) { // 裁剪
				try {
					File file = new File(UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH);
					if (!file.exists()) {
						file.mkdirs();
					}
					File photo = new File(UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH, filename);
					// 仅查询图片原始大小，按宽度算出缩放比例
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(UiCommon.INSTANCE.DEFAULT_DATA_TEMP + "/temp", options);
					// Once the width passes 400 (300 * 4 / 3), the sample size is the width
					// divided by 300, rounded up. For example, 1000 px gives 1000 / 300 + 1 = 4,
					// 900 px gives exactly 3, and 400 px or less keeps 1.
					int size = 300;
					int sWidth = 1;
					if (options.outWidth > size * 4 / 3 && options.outWidth % size != 0) {
						sWidth = options.outWidth / size + 1;
					} else if (options.outWidth > size * 4 / 3 && options.outWidth % size == 0) {
						sWidth = options.outWidth / size;
					}
					// The second pass decodes the pixels, this time at the reduced size.
					options.inJustDecodeBounds = false;
					options.inSampleSize = sWidth;
					Bitmap bitmap = BitmapFactory.decodeFile(UiCommon.INSTANCE.DEFAULT_DATA_TEMP + "/temp", options);
					// RegistFragment 注册时上传 DEFAULT_DATA_IMAGEPATH/filename
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(photo));
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
					bos.flush();
					bos.close();

					registFragment.showHead(bitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (requestCode == 3) { // 从相册获取照片
				try {
					// The gallery returns a content Uri; without one, nothing happens.
					Uri uri = data.getData();
					if (uri != null) {
						File file = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP);
						if (!file.exists()) {
							file.mkdirs();
						}
						File temp = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP, "temp");
						if (!temp.exists()) {
							temp.createNewFile();
						} else {
							temp.delete();
							temp.createNewFile();
						}
						// The crop reads the picked image and writes to temp, which the crop
						// branch then decodes from DEFAULT_DATA_TEMP/temp.
						photoUtil.startPhotoZoom(uri, Uri.fromFile(temp));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
