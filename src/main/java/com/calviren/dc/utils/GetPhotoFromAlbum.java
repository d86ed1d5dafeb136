/*
 * Starts the camera or the gallery picker for a request code, then turns the returned result into
 * a local image path. ChooseWay must come first: for the camera it creates the output file and
 * keeps it in a static field that GetPhoto reads when the result arrives. For the album, the
 * returned Uri is resolved through the media store. If that gives no readable path, the content is
 * copied into the temp directory.
 */
package com.calviren.dc.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.calviren.dc.listener.PhotoCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照(12323)或相册(12321)取图，结果由GetPhoto转成本地路径
 */
public class GetPhotoFromAlbum {

	private static final int CAMERA = 12323;
	private static final int ALBUM = 12321;

	/**
	 * Static, so only the latest camera request is remembered across the two calls.
	 */
	private static File cameraFile;// 拍照输出文件

	public static void ChooseWay(Activity activity, int requestCode) {
		// Any other request code starts nothing.
		if (requestCode == CAMERA) {
			File dir = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// A millisecond timestamp names each capture, so repeated shots do not overwrite each
			// other.
			cameraFile = new File(dir, System.currentTimeMillis() + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
			activity.startActivityForResult(intent, requestCode);
		} else if (requestCode == ALBUM) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			activity.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * flag: 调用方都传false，这里不做裁剪
	 */
	public static void GetPhoto(Activity activity, int requestCode, Intent data, boolean flag, PhotoCallBack callBack) {
		String path = null;
		if (requestCode == CAMERA) {
			// The camera's result Intent is not read. Whether the file exists shows whether a
			// picture was taken.
			if (cameraFile != null && cameraFile.exists()) {
				path = cameraFile.getAbsolutePath();
			}
		} else if (requestCode == ALBUM && data != null && data.getData() != null) {
			path = getPath(activity, data.getData());
		}
		if (path != null) {
			callBack.Success(path);
		} else {
			callBack.Failed("图片获取失败");
		}
	}

	// 相册Uri转本地路径；取不到文件路径时复制到临时目录
	private static String getPath(Activity activity, Uri uri) {
		// file Uris already carry the path, so no query is needed.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The DATA column can be missing or point to a file this app can't read. Either way the
		// content is copied instead.
		if (path != null && new File(path).canRead()) {
			return path;
		}
		try {
			File dir = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, System.currentTimeMillis() + ".jpg");
			// openInputStream opens any Uri the resolver can serve, so the copy works where the
			// column lookup failed.
			InputStream in = activity.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed copy returns null, so GetPhoto reports callBack.Failed.
			return null;
		}
	}

}
