/*
 * Shows a single image in a zoomable PhotoView, taken from the Intent's "img_url" and decoded
 * according to "type". A tap on the photo or the back key closes it with the zoom_exit animation.
 */
package com.calviren.dc.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.calviren.dc.R;
import com.calviren.dc.utils.CameraUtil;
import com.calviren.dc.widget.photoview.PhotoView;
import com.calviren.dc.widget.photoview.PhotoViewAttacher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageBrowserActivity extends ExActivity {
	
	private String img_url="";
	private int type=0;
	private PhotoView iv_pic;
	
	private DisplayImageOptions options;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagebrowser);
		// setupView must run before initData, which sets the bitmap and the tap listener on
		// iv_pic.
		setupView();
		initData();
	}
	private void initData(){
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader = ImageLoader.getInstance();
		
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		if(bundle!=null){
			if(bundle.containsKey("img_url")){
				img_url=bundle.getString("img_url");
			}
			if(bundle.containsKey("type")){
				type=bundle.getInt("type");
			}
		}
		// Type 0 treats img_url as a local path scaled by CameraUtil.fitSizeImg, and type 1 loads
		// it through the image loader. Any other type leaves the view empty, and without an
		// "img_url" extra the empty default is used.
		if(type==0){
			Bitmap bitmap=CameraUtil.fitSizeImg(img_url);
			iv_pic.setImageBitmap(bitmap);
		}else if(type==1){
			imageLoader.displayImage(img_url, iv_pic, options);
		}
		iv_pic.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			
			@Override
			public void onPhotoTap(View view, float x, float y) {
				finish();
				overridePendingTransition(0, R.anim.zoom_exit);
			}
		});
	}
	private void setupView(){
		iv_pic=(PhotoView) findViewById(R.id.iv_pic);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if (keyCode ==KeyEvent.KEYCODE_BACK) {
				finish();
				overridePendingTransition(0, R.anim.zoom_exit);
				return true;
		}
		 return super.onKeyDown(keyCode, event);
	}
}
