/*
 * Shows a list of adverts as a swipeable, auto-advancing image banner. setAdapter stores the list,
 * builds two ImageViews per advert and installs an inner PagerAdapter that maps any page position
 * onto those views. With more than one advert the adapter reports Integer.MAX_VALUE pages, so
 * swiping seems endless. A Handler advances one page every six seconds, re-arms itself while the
 * view is attached, and is restarted on attach. Tapping an image opens a screen for the advert's
 * topic id when one is set.
 */
package com.calviren.dc.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calviren.dc.R;
import com.calviren.dc.beans.AdvertInfo;
import com.calviren.dc.utils.UiCommon;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MyViewPager extends ViewPager
{
	/**
	 * Starts as an empty list so getCount and onAttachedToWindow work before setAdapter is called.
	 */
	private List<AdvertInfo> advertInfos=new ArrayList<AdvertInfo>();
	/**
	 * Two rows of per-advert views, indexed [row][advert]; both rows show the same adverts.
	 */
	private ImageView[][] mImageViews;
	private DisplayImageOptions options2;
	private Context context;
	private ImageLoader imageLoader;
 
	PagerAdapter mPagerAdapter = new PagerAdapter()
	{
		@Override
		public int getCount()
		{
			// With two or more adverts the pager reports a near-endless count, so swiping never
			// reaches an end; one advert gives a single static page and an empty list gives none.
			if (advertInfos != null && (advertInfos.size()) > 1)
			{
				return Integer.MAX_VALUE;
			}
			return advertInfos == null ? 0 : advertInfos.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, 
				Object arg1)
		{
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position,
				Object object)
		{
			
			// Uses the same row and column mapping as instantiateItem, so the view removed is the
			// one that was added for this position.
			if(advertInfos.size()==1){
				((ViewPager) container).removeView(mImageViews[position / advertInfos.size()% 2][0]);	
			}else{
				((ViewPager) container).removeView(mImageViews[position / advertInfos.size()
				                    % 2][position % advertInfos.size()]);
			}
			
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			// Row is (position / size) % 2 and column is position % size, so positions one
			// list-length apart use different rows. With 3 adverts, position 7 gives row (7/3)%2 =
			// 0, column 1, and position 4 gives row 1, column 1. That keeps a neighbouring page
			// for the same advert from reusing a view already in the pager.
			if(advertInfos.size()==1){
				((ViewPager) container).addView(mImageViews[position / advertInfos.size()% 2][0]);
				return mImageViews[position / advertInfos.size()
				                   % 2][0];
			}else{
				((ViewPager) container).addView(mImageViews[position / advertInfos.size()
				                   % 2][position % advertInfos.size()], 0);
			
				return mImageViews[position / advertInfos.size()
				                   % 2][position % advertInfos.size()];
			}
					
		}
	};

	private static final int PHOTO_CHANGE_TIME = 6000;
	private static final int MSG_CHANGE_PHOTO = 1;

	private Handler mHandler = new Handler()
	{

		@Override
		public void dispatchMessage(Message msg)
		{
			
			switch (msg.what)
			{
			case MSG_CHANGE_PHOTO:
				
				// Moves one page forward; with the huge count the pager effectively never runs out
				// of pages.
				int index = getCurrentItem();
				setCurrentItem(index + 1);
			
				// Re-posts itself while the view is attached to a window, so the six-second timer
				// stops once the view is detached; it is started only when there is more than one
				// advert, by setAdapter or on attaching.
				if (getWindowToken() != null)
				{
					mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO,
							PHOTO_CHANGE_TIME);
				}
				
				break;
			}
			super.dispatchMessage(msg);
		}

	};

	public MyViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		 imageLoader = ImageLoader.getInstance(); 
		 // Stub, empty-URI and failure cases all show the same default banner; RGB_565 stores two
		 // bytes per pixel instead of four.
		 options2 = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.default640_180) 
			.showImageForEmptyUri(R.drawable.default640_180) 
			.showImageOnFail(R.drawable.default640_180) 
			.cacheInMemory(true)  
			.cacheOnDisc(true)   
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		
	}

  
	/**
	 * initData must run before the adapter is installed because the adapter hands out views from
	 * mImageViews. Pending ticks are cleared first so replacing the list never leaves two timers
	 * running.
	 */
	public void setAdapter( List<AdvertInfo> advertInfos  )
	{
		this.advertInfos = advertInfos;
		initData();
		setAdapter(mPagerAdapter);
		mHandler.removeMessages(MSG_CHANGE_PHOTO);
		if (advertInfos.size() > 1)
		{
			mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO,
					PHOTO_CHANGE_TIME); 
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Restarts the rotation after reattaching, since the handler stops re-posting while
		// detached; the hasMessages check avoids a second timer.
		if (advertInfos.size() > 1 && !mHandler.hasMessages(MSG_CHANGE_PHOTO))
		{
			mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO,
					PHOTO_CHANGE_TIME);
		}
	}

	private void initData()
	{
		// Rebuilds every view on each call; advert j's image goes into column j of both rows.
		mImageViews = new ImageView[2][];
		mImageViews[0] = new ImageView[advertInfos.size()];
		mImageViews[1] = new ImageView[advertInfos.size()];
		for (int i = 0; i < mImageViews.length; i++)
		{

			for (int j = 0; j < mImageViews[i].length; j++)
			{
				
				ImageView ivPhoto = new ImageView(context);
				ivPhoto.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
       
				// Blank image URLs get the default banner directly instead of going through the
				// loader.
				if (!TextUtils.isEmpty(advertInfos.get(j).getImage()))
				{
					imageLoader.displayImage(advertInfos.get(j).getImage() , ivPhoto, options2);  
					
				}
				else
				{
					ivPhoto.setImageResource(R.drawable.default640_180);
				}
				// Captured per view so each click listener reads its own advert.
				final AdvertInfo tempAdvertInfo=advertInfos.get(j);
				ivPhoto.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Clicks on adverts without a topic id do nothing; otherwise the id is
						// passed in a Bundle under "topicid".
						if(!TextUtils.isEmpty(tempAdvertInfo.getTopicid())){
							Bundle bd=new Bundle();
							bd.putString("topicid",tempAdvertInfo.getTopicid() );
							UiCommon.INSTANCE.showActivity(18, bd);
						}
					}
				});
				mImageViews[i][j] = ivPhoto;
				
				Log.i("TwoActivity_WY",  i+","+j+"\t");
			}
		}
	}
}
