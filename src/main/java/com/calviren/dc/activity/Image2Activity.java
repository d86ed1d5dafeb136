/*
 * Full-screen pager over the images passed in the launching Intent, each shown in a zoomable
 * PhotoView. initData reads the "imagelist" array and the optional start "index", then setupView
 * builds every page up front into pageview, which the adapter serves. It also adds a row of
 * indicator dots and an "n/total" counter that the page-change listener keeps in step with the
 * current page. A tap on a photo or the back key closes the activity.
 */
package com.calviren.dc.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.photoview.PhotoView;
import com.calviren.dc.widget.photoview.PhotoViewAttacher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Image2Activity extends ExActivity {
	
	/**
	 * Zero-based current page; it stays 0 when the Intent has no "index" and is overwritten on
	 * every page change.
	 */
	private int index=0;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private LinearLayout llCircleList;
	private String[] imagelist;
	private TextView tv_index;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);
		// initData must run first, because setupView walks imagelist and fills pageview, and both
		// are set there.
		initData();
		setupView();
	}
	private void initData(){
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		if(bundle!=null){
			imagelist=bundle.getStringArray("imagelist");
			if(bundle.containsKey("index")){
				index=bundle.getInt("index");
			}
		}
		// Remote images are cached in memory and on disc and decoded as RGB_565, which uses two
		// bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader = ImageLoader.getInstance();
		
		pageview=new ArrayList<View>();
	}
	private void setupView(){
		ViewPager viewPager=(ViewPager) findViewById(R.id.viewPager);
		tv_index=(TextView) findViewById(R.id.tv_index);
		for (int i = 0; i < imagelist.length; i++) {
			View view=getTopView(imagelist,i);
			pageview.add(view);
		}
		viewPager.setAdapter(mPagerAdapter);  
	    viewPager.setCurrentItem(index);
	    // The counter is one-based, so index 2 of 5 images reads "3/5"; with a single image the
	    // counter is hidden.
	    if(imagelist.length>1){
	    	tv_index.setText((index+1)+"/"+imagelist.length);
	    }else{
	    	tv_index.setVisibility(View.GONE);
	    }
	    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				index=pos;
				if(imagelist.length>1){
					for(int i=0;i<imagelist.length;i++){
						// Dots are found by the "key"+i tags set below; llCircleList is assigned
						// later in setupView, but still before any swipe can fire this listener.
						ImageView ivCircle = (ImageView) llCircleList.findViewWithTag("key" + i);
						if(index==i){
							ivCircle.setImageResource(R.drawable.zhaodier_anniu4);
						}else {
							ivCircle.setImageResource(R.drawable.zhaodier_anniu5);
						}
					}
				}
				tv_index.setText((index+1)+"/"+imagelist.length);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	    llCircleList=(LinearLayout) findViewById(R.id.llCircleList);
	    if(imagelist.length>1){
	    	for(int i=0;i<imagelist.length;i++){
	    		ImageView ivCircle=new ImageView(this);
	    		ivCircle.setTag("key" + i);
	    		// Each dot is an 8dp square with an 8dp gap on its right.
	    		int px=UiCommon.INSTANCE.convertDip2Pixel(8);
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(px, px);
	    		params.setMargins(0, 0, px, 0);
	    		ivCircle.setLayoutParams(params);
	    		if(index==i){
	    			ivCircle.setImageResource(R.drawable.zhaodier_anniu4);
				}else {
					ivCircle.setImageResource(R.drawable.zhaodier_anniu5);
				}
	    		llCircleList.addView(ivCircle);
	    	}
	    }else {
	    	llCircleList.setVisibility(View.GONE);
		}
	}
	private List<View> pageview;
	/**
	 * instantiateItem attaches the stored view and returns that same view as the page key, so
	 * isViewFromObject compares by identity. destroyItem only detaches the view, so it can be
	 * re-added later.
	 */
	PagerAdapter mPagerAdapter=new PagerAdapter() {  
	    @Override  
	    public int getCount() {  
	        return pageview.size();  
	    }  
	    @Override  
	    public boolean isViewFromObject(View arg0, Object arg1) {  
	        return arg0==arg1;  
	    }  
	    @Override  
	    public void destroyItem(View container, int position, Object object) {  
	        ((ViewPager) container).removeView(pageview.get(position));  
	    }  
      
        @Override  
	    public Object instantiateItem(View container, int position) {  
	        ((ViewPager) container).addView(pageview.get(position));  
	        return pageview.get(position);  
	    }  
	}; 
	private View getTopView(String[] imagelist, int pos) {
		View view = LayoutInflater.from(Image2Activity.this).inflate(R.layout.image_item2, null);
		PhotoView ivPic = (PhotoView) view.findViewById(R.id.ivPic);
		// An entry containing "http" anywhere is loaded asynchronously; every other entry is
		// treated as a local file path and decoded here.
		if (imagelist[pos].contains("http")) {
			imageLoader.displayImage(imagelist[pos], ivPic, options);
		} else {
			BitmapFactory.Options bmOptions=new BitmapFactory.Options();
			// This pass fills only outWidth and outHeight and allocates no pixels.
			bmOptions.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(imagelist[pos],bmOptions);
			// Sampled down to about the screen's size, as every page is decoded up front.
			bmOptions.inSampleSize=Math.max(1,Math.max(bmOptions.outWidth/getResources().getDisplayMetrics().widthPixels,
					bmOptions.outHeight/getResources().getDisplayMetrics().heightPixels));
			// For example, a 4000x3000 file on a 1080x1920 screen gives max(4000/1080, 3000/1920)
			// = max(3, 1) = 3; an image smaller than the screen gives 0, which is clamped to 1.
			bmOptions.inJustDecodeBounds=false;
			Bitmap bitmap=BitmapFactory.decodeFile(imagelist[pos],bmOptions);
			ivPic.setImageBitmap(bitmap);
		}
		// A tap closes the viewer with the zoom_exit animation, while the back key below closes it
		// with no animation.
		ivPic.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			
			@Override
			public void onPhotoTap(View view, float x, float y) {
				finish();
				overridePendingTransition(0, R.anim.zoom_exit);
			}
		});
		return view;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode ==KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
