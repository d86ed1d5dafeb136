/*
 * Shows a one-time guide of five full-screen images in a ViewPager, with a row of dot indicators
 * that tracks the selected page. onCreate calls setupView, which builds the page views first and
 * then attaches the adapter, because the adapter reads that list. The dots are created once and
 * found again by their "key"+j tags whenever a page is selected, and the shared index field
 * decides which dot is drawn as current. Tapping the last image stores the guide flag in
 * preferences, hands off to UiCommon.showActivity and closes this screen.
 */
package com.calviren.dc.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calviren.dc.R;
import com.calviren.dc.utils.SharedPreferencesUtils;
import com.calviren.dc.utils.UiCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导界面
 * 
 */
public class GuideActivity extends ExActivity {
	/**
	 * Page images in display order; the array length sets the page count, the dot count and which
	 * page is clickable (the last one).
	 */
	private Integer[] imagelist = { R.drawable.guide1, R.drawable.guide2,
			R.drawable.guide3, R.drawable.guide4 , R.drawable.guide5};
	/**
	 * One prebuilt ImageView per image, filled by initImageList; getCount reads it, so it must
	 * exist before the adapter is set.
	 */
	private List<View> pageview;
	/**
	 * Selected page; it starts at 0, so dot 0 is highlighted when the dots are first created.
	 */
	private int index;
	LinearLayout llCircleList;

	PagerAdapter mPagerAdapter = new PagerAdapter() {

		@Override
		public int getCount() {
			return pageview.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageview.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageview.get(position));
			// The page view itself is the key, which is why isViewFromObject can compare by
			// identity.
			return pageview.get(position);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		setupView();
	}

	private void setupView() {
		ViewPager viewPager = (ViewPager) this.findViewById(R.id.viewPager);
		// Must run before setAdapter, because the adapter's getCount dereferences pageview.
		initImageList();
		viewPager.setAdapter(mPagerAdapter);
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				index = arg0;
				// Recolours every dot, e.g. selecting page 2 gives dot_cur to the view tagged key2
				// and the plain dot to all the others.
				if (imagelist.length > 1) {
					for (int j = 0; j < imagelist.length; j++) {
						// These tags are the ones assigned in the creation loop below.
						ImageView ivCircle = (ImageView)llCircleList.findViewWithTag("key"+j) ;
						if(index==j){//表示当前页
							ivCircle.setImageResource(R.drawable.dot_cur);
						}else{
							ivCircle.setImageResource(R.drawable.dot);
						}
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// The page listener above reads this field, so it is assigned here in the same setup pass.
		llCircleList = (LinearLayout)findViewById(R.id.llCircleList) ;
		// With a single image no dots are built and the indicator row is hidden.
		if (imagelist.length > 1) {
			for (int j = 0; j < imagelist.length; j++) {
				ImageView ivCircle = new ImageView(this);
				ivCircle.setTag("key"+j) ;
				// Each dot is an 8dp square followed by an 8dp right margin.
				int length = UiCommon.INSTANCE.convertDip2Pixel(8) ;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(length, length) ;
				layoutParams.setMargins(0, 0, length, 0) ;
				ivCircle.setLayoutParams(layoutParams) ;
				if(index==j){//第一次初始化
					ivCircle.setImageResource(R.drawable.dot_cur);
				}else{
					ivCircle.setImageResource(R.drawable.dot);
				}
				llCircleList.addView(ivCircle);
			}
		} else {
			llCircleList.setVisibility(View.GONE) ;
		}
	}

	private void initImageList() {
		pageview = new ArrayList<View>();
		for (int i = 0; i < imagelist.length; i++) {
			ImageView ivPhoto = new ImageView(this);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			ivPhoto.setLayoutParams(lp2);
			ivPhoto.setImageResource(imagelist[i]);
			ivPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
			// Only the final page gets a click handler.
			if (i == imagelist.length - 1) {
				ivPhoto.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferencesUtils sp = new SharedPreferencesUtils(GuideActivity.this);
						// Records that the guide has been seen before handing off and finishing.
						sp.setIS_Guide(true);
						UiCommon.INSTANCE.showActivity(29, null);
						finish();
					}
				});
			}
			pageview.add(ivPhoto);
		}
	}

}
